/*
 * Runs the APK list on a worker thread: the title is set before the work starts, each file name is
 * shown as it is installed and the bar moves one step per APK. Afterwards a toast gives the counts
 * and the list is refreshed.
 */
package obbetra.fileexplorer.task;

import com.valvolio.java.task.FeProgressTask;

import java.util.List;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.util.FePackage;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Installs APKs one after the other through the root shell, without the system installer's
 * screens. The result toast counts the installed and the failed ones.
 */
public class SilentInstallProgressTask extends FeProgressTask<Void, Void, Boolean> {

	private final List<FeLogicFile> mApks;
	private int mInstalled;

	public SilentInstallProgressTask(FileLister lister, List<FeLogicFile> apks) {
		super(lister);
		mApks = apks;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		setTitle(R.string.installing);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// The bar counts APKs, so one step is one package, whether it installed or not.
		setMax(mApks.size());
		for (FeLogicFile apk : mApks) {
			if (isCancelled())
				break;
			setMessage(apk.getName());
			if (FePackage.installPackageSlient(apk.getPath(), mLister, 3))
				mInstalled++;
			incrementProgressBy(1);
		}
		// True only when every APK went in; an empty list also gives true, and a stop part-way
		// gives false.
		return mInstalled == mApks.size();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The failed count also covers APKs left out after a cancel, since it is the list size
		// minus the installed ones.
		FeUtil.showToast(mLister, mLister.getString(R.string.install_result, mInstalled,
				mApks.size() - mInstalled));
	}

	@Override
	protected void onFinished() {
		super.onFinished();
		refresh();
	}
}
