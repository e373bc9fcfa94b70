package obbetra.fpuemclgs.util;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.text.TextUtils;

import com.valvolio.java.BackgroudTask.BackgroudTask;
import com.valvolio.quicksend.BackgroudTaskProgressListerner;
import com.valvolio.quicksend.ProgressListenerInputStream;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.notificationbar.NotificationProgress;

/**
 * Uploads files to the cloud object storage of GCloud, quick send and the settings backup, and
 * reads objects back. An object lives at <server>/objects/<bucket>/<folder>/<objectName>; the S3
 * and the SNDA store are reached the same way. An upload runs under a job id (-1 for none), so
 * shunDown(id) can stop it from another thread. Progress goes to the BackgroudTask's dialog or
 * to the notification; a notification is left finished (hasFinish() true) after a successful
 * upload. A failed or stopped upload throws.
 */
public class CloudUploadFile {

	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int BUFFER_SIZE = 32 * 1024;

	private static final Object sLock = new Object();
	/** Jobs stopped by shunDown. */
	private static final Set<Integer> sShutDown = new HashSet<Integer>();
	/** The stream and connection of each running job. */
	private static final Map<Integer, Closeable[]> sRunning = new HashMap<Integer, Closeable[]>();

	/**
	 * Uploads file as object folder/objectName of bucket into the S3 store. msg is shown in the
	 * task's dialog first; task and progress may be null.
	 */
	public static void uploadFileToS3(FeLogicFile file, BackgroudTask task, String msg,
			NotificationProgress progress, String objectName, String bucket, String folder,
			int jobId) throws Exception {
		if (task != null && msg != null)
			task.setText(msg, FileLister.getInstance());
		upload(file, task, progress, objectName, bucket, folder, jobId);
	}

	/**
	 * Uploads file as object folder/objectName of bucket into the SNDA store.
	 */
	public static void uploadFileToSNDA(FeLogicFile file, BackgroudTask task,
			NotificationProgress progress, String objectName, String bucket, String folder,
			int jobId) throws Exception {
		upload(file, task, progress, objectName, bucket, folder, jobId);
	}

	/**
	 * Stops the upload of the job: its stream is closed and its connection dropped, and later
	 * uploads under the same id are refused.
	 */
	public static void shunDown(int jobId) {
		Closeable[] running;
		synchronized (sLock) {
			sShutDown.add(jobId);
			running = sRunning.remove(jobId);
		}
		if (running != null) {
			for (Closeable c : running) {
				try {
					c.close();
				} catch (IOException e) {
					// the upload fails on its own
				}
			}
		}
	}

	/**
	 * Whether shunDown has stopped the job.
	 */
	public static boolean isShunDown(int jobId) {
		synchronized (sLock) {
			return sShutDown.contains(jobId);
		}
	}

	/**
	 * The content of object key of bucket; throws when there is no such object.
	 */
	public static InputStream GetInputSreamFromS3(String bucket, String key) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(getObjectUrl(bucket, key))
				.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setRequestMethod("GET");
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new FileNotFoundException(bucket + "/" + key + ": HTTP " + code);
		}
		return conn.getInputStream();
	}

	private static String getObjectUrl(String bucket, String key) {
		return ServerAddress.getNomalServer() + "/objects/" + bucket + "/" + key;
	}

	private static void upload(FeLogicFile file, BackgroudTask task,
			NotificationProgress progress, String objectName, String bucket, String folder,
			int jobId) throws IOException {
		long length = file.length();
		String key = TextUtils.isEmpty(folder) ? objectName : folder + "/" + objectName;
		HttpURLConnection conn = (HttpURLConnection) new URL(getObjectUrl(bucket, key))
				.openConnection();
		InputStream in = file.getInputStream();
		if (in == null)
			throw new FileNotFoundException(file.getPath());
		synchronized (sLock) {
			if (jobId != -1) {
				if (sShutDown.contains(jobId)) {
					in.close();
					throw new IOException("upload stopped");
				}
				sRunning.put(jobId, new Closeable[] { in, new ConnectionCloser(conn) });
			}
			// the notification shows this file's progress from here on
			if (progress != null)
				progress.setFinish(false);
		}
		try {
			InputStream src = in;
			if (progress != null)
				src = new ProgressListenerInputStream(length, src, progress);
			if (task != null && FileLister.getInstance() != null)
				src = new ProgressListenerInputStream(length, src,
						new BackgroudTaskProgressListerner(task, (int) length, in,
								FileLister.getInstance()));
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("PUT");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			if (length <= Integer.MAX_VALUE)
				conn.setFixedLengthStreamingMode((int) length);
			else
				conn.setChunkedStreamingMode(BUFFER_SIZE);
			OutputStream out = conn.getOutputStream();
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = src.read(buf)) != -1)
				out.write(buf, 0, n);
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED
					&& code != HttpURLConnection.HTTP_NO_CONTENT)
				throw new IOException("upload refused: HTTP " + code);
			InputStream reply = conn.getInputStream();
			while (reply.read(buf) != -1) {
				// the reply (size and ETag) is not needed
			}
			reply.close();
			if (progress != null)
				progress.notificaionFinish();
		} finally {
			in.close();
			conn.disconnect();
			if (jobId != -1) {
				synchronized (sLock) {
					sRunning.remove(jobId);
				}
			}
		}
	}

	/**
	 * Lets shunDown drop a connection through Closeable.
	 */
	private static class ConnectionCloser implements Closeable {
		private final HttpURLConnection mConn;

		ConnectionCloser(HttpURLConnection conn) {
			mConn = conn;
		}

		@Override
		public void close() {
			mConn.disconnect();
		}
	}
}
