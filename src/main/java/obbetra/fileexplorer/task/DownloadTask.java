package obbetra.fileexplorer.task;

import com.valvolio.java.BackgroudTask.BackgroudCallbacks;
import com.valvolio.java.BackgroudTask.BackgroudTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Saves files read from a server (such as received quick-send files) into a folder, one after
 * the other, with the progress in a dialog. A name already used in the folder gets " (n)" added.
 * When done, a toast tells how many files were saved and the list is refreshed.
 */
public class DownloadTask {

	private final FileLister mLister;
	private final Set<Object> mItems;
	private final String mDestDir;

	public DownloadTask(FileLister lister, Set<Object> items, String destDir) {
		mLister = lister;
		mItems = items;
		mDestDir = destDir;
	}

	public void start() {
		new BackgroudTask(new BackgroudCallbacks() {
			private int mSaved;
			private int mFailed;

			@Override
			public void onStart(BackgroudTask task) {
				task.setDlgTitle(R.string.download, mLister);
			}

			@Override
			public void doWork(BackgroudTask task) {
				File dir = new File(mDestDir);
				dir.mkdirs();
				for (Object item : mItems) {
					if (task.isCancelByUser())
						return;
					if (!(item instanceof FeLogicFile))
						continue;
					if (dir.isDirectory() && save((FeLogicFile) item, dir, task))
						mSaved++;
					else
						mFailed++;
				}
			}

			@Override
			public void onEnd(BackgroudTask task) {
				String msg = mLister.getString(R.string.download_saved, mSaved, mDestDir);
				if (mFailed > 0)
					msg = msg + "\n" + mLister.getString(R.string.download_failed_count, mFailed);
				task.setText(msg, mLister);
				FeUtil.showToast(mLister, msg);
				mLister.refresh();
			}

			@Override
			public void onCancel(BackgroudTask task) {
				mLister.refresh();
			}
		}, true, true).start(mLister);
	}

	/**
	 * Copies one file into dir; a partly written file is removed again.
	 */
	private boolean save(FeLogicFile file, File dir, BackgroudTask task) {
		File target = uniqueFile(dir, new File(file.getName()).getName());
		task.setText(file.getName(), mLister);
		task.setMax(100, mLister);
		task.setProgress(0, mLister);
		InputStream in = file.getInputStream();
		if (in == null)
			return false;
		long length = file.length();
		OutputStream out = null;
		try {
			out = new FileOutputStream(target);
			byte[] buf = new byte[32 * 1024];
			long done = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				if (task.isCancelByUser())
					throw new IOException("cancelled");
				out.write(buf, 0, n);
				done += n;
				if (length > 0)
					task.setProgress((int) (done * 100 / length), mLister);
			}
			out.close();
			out = null;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e2) {
					// the file is removed below
				}
			}
			target.delete();
			return false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to read
			}
		}
	}

	private static File uniqueFile(File dir, String name) {
		File target = new File(dir, name);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; target.exists(); i++)
			target = new File(dir, base + " (" + i + ")" + ext);
		return target;
	}
}
