package obbetra.fpuemclgs.dataprovider.network;

import android.view.View;
import android.widget.AdapterView;

import com.valvolio.java.task.FeAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * Base of the pages of files kept elsewhere (network servers, cloud drives, Bluetooth devices):
 * the rows are the remote folder's files, selected, copied, pasted, deleted and renamed like a
 * local folder's. Their paths are urls ("scheme://..."), so no remote path reads as a local one. A
 * folder row opens it in the same mode; a file row is downloaded to the temporary folder and
 * opened from there.
 */
public abstract class RemoteFileDataProvider extends LocalNormalFileDataProvider {

	public RemoteFileDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider);
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return true;
	}

	/**
	 * Whether a row named name is listed: hidden names only when the settings show them.
	 */
	protected static boolean isShown(String name) {
		return FeApp.getSettings().isShowHiddenDirs() || !name.startsWith(".");
	}

	@Override
	public String getReadablePath() {
		return mCurrentDir == null ? "" : mCurrentDir.getHumanReadablePath();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		FeLogicFile file = mFiles.get(pos);
		if (file.getType() == 1)
			mPageData.gotoDirGeneric(file.getPath(), getHandleMode());
		else
			openFile(file);
	}

	/**
	 * Downloads file into the temporary folder, then opens the copy (or gives it to the app that
	 * asked for a file).
	 */
	protected void openFile(final FeLogicFile file) {
		new FeAsyncTask<Void, Void, File>(getLister()) {
			@Override
			protected File doInBackground(Void... params) {
				FeUtil.createTempFolderIfNotExisted();
				File local = new File(FeUtil.getTempDirName(), file.getName());
				InputStream in = file.getInputStream();
				if (in == null)
					return null;
				OutputStream out = null;
				try {
					out = new FileOutputStream(local);
					byte[] buffer = new byte[64 * 1024];
					int n;
					while ((n = in.read(buffer)) != -1)
						out.write(buffer, 0, n);
					return local;
				} catch (IOException e) {
					local.delete();
					return null;
				} finally {
					FileOperator.closeQuietly(in);
					FileOperator.closeQuietly(out);
				}
			}

			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if (result == null) {
					FeUtil.showToast(getLister(), R.string.operate_failed);
				} else if (getLister().isFilePickerMode()) {
					getLister().sendContentBack(result);
					getLister().finish();
				} else {
					FileOperator.perform_file_operation(
							LocalNormalFileDataProvider.getLocalFeLogicFileInstance(result.getPath()),
							getLister());
				}
			}
		}.setShowProgress(true, this).execute();
	}

	/**
	 * The path of name in the folder dir ("/" or "/a/b").
	 */
	protected static String join(String dir, String name) {
		return dir.equals("/") ? "/" + name : dir + "/" + name;
	}

	/**
	 * A file or folder at a path of the page's place ("/" is its root, else "/a/b"): named by the
	 * path's last part (the root after the place), its parent is the path's folder, and files of
	 * the same url are equal. A subclass reaches the place.
	 */
	protected abstract class RemoteFile implements FeLogicFile {

		protected final String mPath;

		protected RemoteFile(String path) {
			mPath = path;
		}

		/** The file of the same place at path, known only by its path. */
		protected abstract RemoteFile newFile(String path);

		/** The path on the place of one of its urls. */
		protected abstract String toPlacePath(String url);

		/** The name of the place, as the root's name and in the readable path. */
		protected abstract String getPlaceName();

		@Override
		public String getName() {
			if (mPath.equals("/"))
				return getPlaceName();
			return mPath.substring(mPath.lastIndexOf('/') + 1);
		}

		@Override
		public String getHumanReadablePath() {
			return getPlaceName() + ":" + mPath;
		}

		@Override
		public FeLogicFile getFile(FeLogicFile parent, String name) {
			return newFile(join(toPlacePath(parent.getPath()), name));
		}

		@Override
		public FeDataProvider getAttachedDataProvider() {
			return RemoteFileDataProvider.this;
		}

		@Override
		public long getSize() {
			return length();
		}

		@Override
		public boolean isSupported() {
			return true;
		}

		@Override
		public FeLogicFile getParentLogicFile() {
			if (mPath.equals("/"))
				return null;
			int slash = mPath.lastIndexOf('/');
			return newFile(slash == 0 ? "/" : mPath.substring(0, slash));
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof RemoteFile && ((RemoteFile) o).getPath().equals(getPath());
		}

		@Override
		public int hashCode() {
			return getPath().hashCode();
		}
	}
}
