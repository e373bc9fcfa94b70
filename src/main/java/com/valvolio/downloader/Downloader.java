package com.valvolio.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valvolio.java.BackgroudTask.BackgroudCallbacks;
import com.valvolio.java.BackgroudTask.BackgroudTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.clss.downloader.FileDownloaderProvider;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Downloads one URL with several threads. Each thread fetches its own byte range (HTTP Range) into
 * the temporary file; the ranges and the bytes each thread has done are kept in the task's thread
 * rows (DownloadThread) and saved while the download runs, so a paused or broken download resumes
 * where its threads stopped. A server that sends no ranges gets one plain stream, which starts over
 * on resume. A finished file is moved from the temporary folder to its final path.
 */
public class Downloader {

	private static final int BUFFER = 8192;
	private static final int TIMEOUT = 20000;
	/** How often progress is saved and the download list redrawn (ms). */
	private static final long UPDATE_INTERVAL = 1000;
	/** How long a task that replaces a running one of the same download waits for it (ms). */
	private static final long STOP_WAIT = 30000;

	private static final int RESULT_DONE = 0;
	private static final int RESULT_PAUSED = 1;
	private static final int RESULT_FAILED = 2;
	private static final int RESULT_DELETED = 3;

	/** The task object last made for each download id, until it has ended. */
	private static final Map<String, DownloadProgressTask> sLatest = new HashMap<String, DownloadProgressTask>();
	/** The task whose work is running, for each download id. */
	private static final Map<String, DownloadProgressTask> sRunning = new HashMap<String, DownloadProgressTask>();

	private final Context mContext;
	private int mThreadCount = 1;

	public Downloader(Context context) {
		mContext = context;
	}

	/**
	 * The number of threads of a task that has no thread rows yet.
	 */
	public void setThreadCount(int count) {
		mThreadCount = count < 1 ? 1 : count;
	}

	/**
	 * The task made last for the download id, while it has not ended; null when none.
	 */
	public static DownloadProgressTask getTask(String mainId) {
		synchronized (sLatest) {
			return sLatest.get(mainId);
		}
	}

	/**
	 * True while the work of a task of the download id runs.
	 */
	public static boolean isRunning(String mainId) {
		synchronized (sRunning) {
			return sRunning.containsKey(mainId);
		}
	}

	/**
	 * One download task. Its BackgroudTask runs the download on a worker thread; pausing is
	 * CancelByUser on that task.
	 */
	public class DownloadProgressTask {

		private final Context mCtx;
		private final String mMainId;
		private final String mUrl;
		private final boolean mIsContinue;
		private final String mTempFilePath;
		private final String mFinalFilePath;
		private final BackgroudTask mTask;
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private final List<HttpURLConnection> mConnections = new ArrayList<HttpURLConnection>();
		private final CountDownLatch mDone = new CountDownLatch(1);

		/** Set to make the workers stop. */
		private volatile boolean mHalt;
		/** Set when a newer task of the same download took over. */
		private volatile boolean mReplaced;
		private volatile IOException mError;
		private long mLastUpdate;

		public DownloadProgressTask(Context context, String mainId, String url, long contentLength,
				String fileName, boolean isContinue, String tempFilePath, String finalFilePath) {
			mCtx = context;
			mMainId = mainId;
			mUrl = url;
			mIsContinue = isContinue;
			mTempFilePath = tempFilePath;
			mFinalFilePath = finalFilePath;
			mTask = new BackgroudTask(new BackgroudCallbacks() {
				@Override
				public void onStart(BackgroudTask task) {
				}

				@Override
				public void doWork(BackgroudTask task) {
					run();
				}

				@Override
				public void onEnd(BackgroudTask task) {
				}

				@Override
				public void onCancel(BackgroudTask task) {
					updateAllView();
				}
			}, false);
			synchronized (sLatest) {
				sLatest.put(mainId, this);
			}
		}

		public BackgroudTask getBackgroudTask() {
			return mTask;
		}

		/**
		 * Redraws the download list if it is the page shown.
		 */
		public void updateAllView() {
			final FileLister lister = FileLister.getInstance();
			if (lister == null)
				return;
			lister.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (lister.getCurrentProvider() instanceof FileDownloaderProvider)
						lister.refresh();
				}
			});
		}

		private DownloadMain getMain() {
			Map<String, DownloadMain> map = DownloaderService.getUnFinishedMap();
			return map == null ? null : map.get(mMainId);
		}

		/**
		 * True when the download was removed from the list.
		 */
		private boolean isDeleted() {
			return getMain() == null;
		}

		private boolean isStopWanted() {
			return mHalt || mTask.isCancelByUser() || isDeleted();
		}

		private void run() {
			DownloadMain main = getMain();
			if (main == null) {
				mDone.countDown();
				postEnd(RESULT_DELETED);
				return;
			}
			DownloadProgressTask old;
			synchronized (sRunning) {
				old = sRunning.put(mMainId, this);
			}
			if (old != null && old != this)
				old.stopForReplace();
			main.setCurState(DownloadMain.STATE_DOWNLOADING);
			updateAllView();
			int result;
			try {
				result = download(main);
			} catch (IOException e) {
				e.printStackTrace();
				result = RESULT_FAILED;
			}
			if (!mReplaced) {
				if (result == RESULT_DONE && !moveToFinalPath(main))
					result = RESULT_FAILED;
				if (result == RESULT_DELETED) {
					new File(mTempFilePath).delete();
				} else if (result == RESULT_PAUSED || result == RESULT_FAILED) {
					main.setCurState(result == RESULT_PAUSED ? DownloadMain.STATE_PAUSED
							: DownloadMain.STATE_FAILED);
					save(main, getThreads(main));
				}
			}
			synchronized (sRunning) {
				if (sRunning.get(mMainId) == this)
					sRunning.remove(mMainId);
			}
			mDone.countDown();
			postEnd(result);
		}

		/**
		 * Stops this task for a newer one of the same download and waits until it has stopped.
		 */
		private void stopForReplace() {
			mReplaced = true;
			halt();
			try {
				mDone.await(STOP_WAIT, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		private void halt() {
			mHalt = true;
			synchronized (mConnections) {
				for (HttpURLConnection conn : mConnections)
					conn.disconnect();
			}
		}

		private HttpURLConnection open(long from, long to) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setRequestProperty("Range", "bytes=" + from + "-" + (to >= 0 ? String.valueOf(to) : ""));
			synchronized (mConnections) {
				mConnections.add(conn);
			}
			return conn;
		}

		private void close(HttpURLConnection conn) {
			synchronized (mConnections) {
				mConnections.remove(conn);
			}
			conn.disconnect();
		}

		/**
		 * Asks the server for the length and for range support, then downloads by ranges or as
		 * one stream.
		 */
		private int download(DownloadMain main) throws IOException {
			File temp = new File(mTempFilePath);
			if (temp.getParentFile() != null)
				temp.getParentFile().mkdirs();
			HttpURLConnection probe = open(0, -1);
			int code = probe.getResponseCode();
			long total = -1;
			if (code == HttpURLConnection.HTTP_PARTIAL)
				total = parseTotal(probe.getHeaderField("Content-Range"));
			else if (code == HttpURLConnection.HTTP_OK)
				total = parseLong(probe.getHeaderField("Content-Length"));
			else {
				close(probe);
				throw new IOException("HTTP " + code + " for " + mUrl);
			}
			if (code == HttpURLConnection.HTTP_PARTIAL && total > 0) {
				close(probe);
				return downloadRanges(main, temp, total);
			}
			return downloadStream(main, temp, probe, total);
		}

		private int downloadRanges(DownloadMain main, File temp, long total) throws IOException {
			List<DownloadThread> threads = getThreads(main);
			boolean resume = mIsContinue && temp.isFile() && main.getTotalSize() == total
					&& rangesValid(threads, total);
			if (!resume) {
				splitRanges(threads, total);
				temp.delete();
				RandomAccessFile raf = new RandomAccessFile(temp, "rw");
				try {
					raf.setLength(total);
				} finally {
					raf.close();
				}
			}
			synchronized (main) {
				long done = 0;
				for (DownloadThread t : threads)
					done += t.getFinished_Bytes();
				main.setTotalSize(total);
				main.setFinishSize(done);
			}
			save(main, threads);
			List<Thread> workers = new ArrayList<Thread>();
			for (DownloadThread t : threads) {
				if (remaining(t) > 0) {
					Thread worker = new RangeWorker(main, t, temp);
					worker.setDaemon(true);
					workers.add(worker);
					worker.start();
				}
			}
			while (true) {
				boolean alive = false;
				for (Thread worker : workers)
					alive |= worker.isAlive();
				if (!alive)
					break;
				if (!mHalt && (mError != null || isStopWanted()))
					halt();
				saveIfDue(main, threads);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// CancelByUser interrupts the task's thread
					halt();
				}
			}
			save(main, threads);
			if (isDeleted())
				return RESULT_DELETED;
			if (mError != null && !mTask.isCancelByUser())
				return RESULT_FAILED;
			for (DownloadThread t : threads) {
				if (remaining(t) > 0)
					return mTask.isCancelByUser() || mReplaced ? RESULT_PAUSED : RESULT_FAILED;
			}
			return RESULT_DONE;
		}

		/**
		 * A server without ranges: the whole body into the temporary file, from the start.
		 */
		private int downloadStream(DownloadMain main, File temp, HttpURLConnection conn, long total)
				throws IOException {
			List<DownloadThread> threads = getThreads(main);
			DownloadThread first = threads.get(0);
			synchronized (main) {
				for (DownloadThread t : threads) {
					t.setStart_tag(0);
					t.setEnd_tag(0);
					t.setFinished_Bytes(0);
				}
				first.setEnd_tag(total > 0 ? total - 1 : 0);
				main.setTotalSize(total > 0 ? total : 0);
				main.setFinishSize(0);
			}
			InputStream in = null;
			OutputStream out = null;
			long written = 0;
			try {
				in = conn.getInputStream();
				out = new FileOutputStream(temp);
				byte[] buf = new byte[BUFFER];
				int n;
				while (!isStopWanted() && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					written += n;
					addProgress(main, first, n);
					saveIfDue(main, threads);
				}
			} catch (IOException e) {
				if (!isStopWanted())
					throw e;
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
					}
				if (out != null)
					out.close();
				close(conn);
			}
			if (isDeleted())
				return RESULT_DELETED;
			if (isStopWanted())
				return RESULT_PAUSED;
			if (total > 0 && written != total)
				return RESULT_FAILED;
			synchronized (main) {
				main.setTotalSize(written);
				first.setEnd_tag(written > 0 ? written - 1 : 0);
			}
			return RESULT_DONE;
		}

		/**
		 * The thread rows of the task; a task without rows gets mThreadCount new ones.
		 */
		private List<DownloadThread> getThreads(DownloadMain main) {
			Map<String, List<DownloadThread>> map = DownloaderService.getThreadMap();
			List<DownloadThread> threads = map == null ? null : map.get(mMainId);
			if (threads == null || threads.isEmpty()) {
				threads = new ArrayList<DownloadThread>();
				for (int i = 0; i < mThreadCount; i++) {
					DownloadThread t = new DownloadThread();
					t.setIdFlag(mMainId);
					threads.add(t);
				}
				main.setThreadNum(threads.size());
				// The task row exists already, so only the thread rows are added.
				if (DownloaderService.helper != null)
					DownloaderService.helper.insertFileAndThreadList(main, threads);
				if (map != null)
					map.put(mMainId, threads);
			}
			return threads;
		}

		private void addProgress(DownloadMain main, DownloadThread t, int n) {
			synchronized (main) {
				t.setFinished_Bytes(t.getFinished_Bytes() + n);
				main.setFinishSize(main.getFinishSize() + n);
			}
		}

		private void saveIfDue(DownloadMain main, List<DownloadThread> threads) {
			long now = System.currentTimeMillis();
			if (now - mLastUpdate < UPDATE_INTERVAL)
				return;
			mLastUpdate = now;
			save(main, threads);
			updateAllView();
		}

		/**
		 * Writes the task row and its thread rows.
		 */
		private void save(DownloadMain main, List<DownloadThread> threads) {
			DownloadDatabaseHelper helper = DownloaderService.helper;
			if (helper == null || isDeleted())
				return;
			Map<String, DownloadMain> mains = new HashMap<String, DownloadMain>();
			mains.put(mMainId, main);
			Map<String, List<DownloadThread>> rows = new HashMap<String, List<DownloadThread>>();
			rows.put(mMainId, threads);
			synchronized (main) {
				try {
					helper.updateDownloadMain(mains);
					helper.updateThread(rows);
				} catch (RuntimeException e) {
					// the service closed the database while stopping; the rows are saved on the
					// next write or by the service itself
				}
			}
		}

		/**
		 * Moves the finished temporary file to the final path (another name when it is taken)
		 * and marks the task finished.
		 */
		private boolean moveToFinalPath(DownloadMain main) {
			File temp = new File(mTempFilePath);
			File target = freeFile(new File(mFinalFilePath));
			if (target.getParentFile() != null)
				target.getParentFile().mkdirs();
			if (!temp.renameTo(target)) {
				if (!copy(temp, target))
					return false;
				temp.delete();
			}
			synchronized (main) {
				main.setSaveAsPath(target.getParent());
				main.setFileName(target.getName());
				main.setFinishSize(main.getTotalSize());
				main.setDownloadedTime(System.currentTimeMillis());
				main.setCurState(DownloadMain.STATE_FINISHED);
				main.setIsFinished(DownloadMain.FINISHED);
			}
			return true;
		}

		/**
		 * After the work, on the UI thread: the finished task moves to the finished list, the
		 * task leaves the service's task list, a waiting task starts, and the list is redrawn.
		 */
		private void postEnd(final int result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					boolean latest;
					synchronized (sLatest) {
						latest = sLatest.get(mMainId) == DownloadProgressTask.this;
						if (latest)
							sLatest.remove(mMainId);
					}
					if (!mReplaced) {
						// a newer task of this download keeps its place in the service's list
						if (latest)
							DownloaderService.removeDownloadProgressTask(mMainId);
						if (result == RESULT_DONE)
							onFinished();
						else if (result == RESULT_FAILED)
							FeUtil.showToastSafeWay(mCtx.getString(R.string.download_failed) + ": "
									+ new File(mFinalFilePath).getName());
						startWaitingTask();
					}
					updateAllView();
					DownloaderService.stopDownService();
				}
			});
		}

		private void onFinished() {
			Map<String, DownloadMain> unfinished = DownloaderService.getUnFinishedMap();
			DownloadMain main = unfinished == null ? null : unfinished.remove(mMainId);
			if (main == null)
				return;
			if (DownloaderService.getFinishedMap() != null)
				DownloaderService.getFinishedMap().put(mMainId, main);
			if (DownloaderService.getThreadMap() != null)
				DownloaderService.getThreadMap().remove(mMainId);
			DownloadDatabaseHelper helper = DownloaderService.helper;
			if (helper != null) {
				Map<String, DownloadMain> mains = new HashMap<String, DownloadMain>();
				mains.put(mMainId, main);
				helper.updateDownloadMain(mains);
				helper.deleteThreadListById(Collections.singletonList(mMainId));
			}
			FeUtil.showToastSafeWay(mCtx.getString(R.string.download_task_finished) + ": " + main.getFileName());
		}

		/**
		 * Starts the task that has waited longest for a free slot.
		 */
		private void startWaitingTask() {
			Map<String, DownloadMain> unfinished = DownloaderService.getUnFinishedMap();
			if (unfinished == null)
				return;
			DownloadMain next = null;
			for (DownloadMain m : unfinished.values()) {
				if (m.getCurState() == DownloadMain.STATE_WAITING
						&& (next == null || m.getDownloadedTime() < next.getDownloadedTime()))
					next = m;
			}
			if (next != null)
				DownloaderService.witingGoStartDownload(next.getId(), next.getReasourceUrl());
		}

		/**
		 * Fetches one thread's range into its place of the temporary file.
		 */
		private class RangeWorker extends Thread {
			private final DownloadMain mMain;
			private final DownloadThread mRange;
			private final File mTemp;

			RangeWorker(DownloadMain main, DownloadThread range, File temp) {
				super("Downloader");
				mMain = main;
				mRange = range;
				mTemp = temp;
			}

			@Override
			public void run() {
				HttpURLConnection conn = null;
				InputStream in = null;
				RandomAccessFile raf = null;
				try {
					long pos = mRange.getStart_tag() + mRange.getFinished_Bytes();
					long end = mRange.getEnd_tag();
					conn = open(pos, end);
					int code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_PARTIAL)
						throw new IOException("HTTP " + code + " for a range of " + mUrl);
					in = conn.getInputStream();
					raf = new RandomAccessFile(mTemp, "rw");
					raf.seek(pos);
					byte[] buf = new byte[BUFFER];
					while (!mHalt && pos <= end) {
						int n = in.read(buf, 0, (int) Math.min(buf.length, end - pos + 1));
						if (n == -1)
							break;
						raf.write(buf, 0, n);
						pos += n;
						addProgress(mMain, mRange, n);
					}
					if (!mHalt && pos <= end)
						throw new IOException("The server ended a range early: " + mUrl);
				} catch (IOException e) {
					if (!mHalt)
						mError = e;
				} finally {
					if (in != null)
						try {
							in.close();
						} catch (IOException e) {
						}
					if (raf != null)
						try {
							raf.close();
						} catch (IOException e) {
						}
					if (conn != null)
						close(conn);
				}
			}
		}
	}

	private static long remaining(DownloadThread t) {
		return t.getEnd_tag() - (t.getStart_tag() + t.getFinished_Bytes()) + 1;
	}

	/**
	 * Splits 0..total-1 into one range per thread; the last one takes the rest.
	 */
	private static void splitRanges(List<DownloadThread> threads, long total) {
		int n = threads.size();
		long block = total / n;
		for (int i = 0; i < n; i++) {
			DownloadThread t = threads.get(i);
			long start = i * block;
			t.setStart_tag(start);
			t.setEnd_tag(i == n - 1 ? total - 1 : start + block - 1);
			t.setFinished_Bytes(0);
		}
	}

	/**
	 * True when the saved ranges cover 0..total-1 without gaps and their progress fits them.
	 */
	private static boolean rangesValid(List<DownloadThread> threads, long total) {
		List<DownloadThread> sorted = new ArrayList<DownloadThread>(threads);
		Collections.sort(sorted, new Comparator<DownloadThread>() {
			@Override
			public int compare(DownloadThread a, DownloadThread b) {
				if (a.getStart_tag() != b.getStart_tag())
					return a.getStart_tag() < b.getStart_tag() ? -1 : 1;
				return a.getEnd_tag() < b.getEnd_tag() ? -1 : a.getEnd_tag() == b.getEnd_tag() ? 0 : 1;
			}
		});
		long next = 0;
		for (DownloadThread t : sorted) {
			long length = t.getEnd_tag() - t.getStart_tag() + 1;
			if (length < 0 || t.getFinished_Bytes() < 0 || t.getFinished_Bytes() > length)
				return false;
			if (length > 0) {
				if (t.getStart_tag() != next)
					return false;
				next = t.getEnd_tag() + 1;
			}
		}
		return next == total;
	}

	/**
	 * The total of a Content-Range header "bytes a-b/total", or -1.
	 */
	private static long parseTotal(String contentRange) {
		if (contentRange == null || contentRange.indexOf('/') < 0)
			return -1;
		return parseLong(contentRange.substring(contentRange.indexOf('/') + 1).trim());
	}

	private static long parseLong(String s) {
		if (s == null)
			return -1;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * file, or "name(n).ext" beside it when file exists.
	 */
	private static File freeFile(File file) {
		if (!file.exists())
			return file;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1;; i++) {
			File f = new File(file.getParentFile(), base + "(" + i + ")" + ext);
			if (!f.exists())
				return f;
		}
	}

	private static boolean copy(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[BUFFER];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			dst.delete();
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}
}
