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
					close(in);
					close(out);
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

	private static void close(java.io.Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
