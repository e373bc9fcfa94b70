/*
 * Runs the app page's selection toolbar: backup and uninstall act on
 * AppDataProvider.getSelectedApps and clear the selection first, backup copying each APK with
 * FePackage.backupApp on an FeAsyncTask and uninstall opening one system uninstall screen per app
 * under REQUEST_UNINSTALL. Every handled id ends with a refresh of the lister.
 */
package obbetra.fpuemclgs.dataprovider.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.valvolio.java.task.FeAsyncTask;

import java.util.List;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.toolbar.AbstractLegacyToolbarClient;
import obbetra.fpuemclgs.util.FePackage;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The selection toolbar of the app page: back up the APKs, uninstall the apps.
 */
public class AppToolbarClient extends AbstractLegacyToolbarClient {

	/** The request of the uninstall screens; the lister lists again when they return. */
	public static final int REQUEST_UNINSTALL = 0x1a4;

	public AppToolbarClient(AppDataProvider provider) {
		super(provider, R.menu.toolbar_app);
	}

	@Override
	public void onItemClick(int id) {
		AppDataProvider provider = (AppDataProvider) mProvider;
		switch (id) {
		case R.id.toolbar_app_backup:
			backup(provider.getSelectedApps());
			break;
		case R.id.toolbar_app_uninstall:
			uninstall(provider.getSelectedApps());
			break;
		case R.id.toolbar_app_selectall:
			// Select-all toggles: with 5 of 5 rows selected it clears the selection, with 3 of 5
			// it selects every row.
			if (provider.getMulResult().size() == provider.getDataCount())
				provider.deselectAll();
			else
				provider.selectAll();
			break;
		case R.id.toolbar_app_cancel:
			provider.deselectAll();
			break;
		default:
			// Ids not handled here return without a refresh.
			return;
		}
		provider.getLister().refresh();
	}

	/**
	 * Copies the apps' APKs into the backup folder in the background, then tells where.
	 */
	private void backup(final List<AppDataProvider.AppItem> apps) {
		final FileLister lister = mProvider.getLister();
		final PackageManager pm = lister.getPackageManager();
		final String dir = FePackage.getBackupPath(FeApp.getSettings());
		// The selected apps are already in their own list, so clearing the selection here does not
		// change what the task backs up.
		mProvider.deselectAll();
		new FeAsyncTask<Void, Void, Boolean>(lister) {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean ok = true;
				// A failing app does not stop the loop; each app is still tried and any failure
				// turns the toast into backup_failed.
				for (AppDataProvider.AppItem app : apps) {
					if (!FePackage.backupApp(app.info, pm, dir))
						ok = false;
				}
				return ok;
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				super.onPostExecute(ok);
				if (ok)
					FeUtil.showToast(lister, lister.getString(R.string.backup_to) + dir);
				else
					FeUtil.showToast(lister, R.string.backup_failed);
				lister.refresh();
			}
		}.execute();
	}

	/**
	 * Opens the system's uninstall screen for each app.
	 */
	private void uninstall(List<AppDataProvider.AppItem> apps) {
		FileLister lister = mProvider.getLister();
		mProvider.deselectAll();
		for (AppDataProvider.AppItem app : apps) {
			Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:"
					+ app.info.packageName));
			try {
				lister.startActivityForResult(intent, REQUEST_UNINSTALL);
			} catch (ActivityNotFoundException e) {
				FeUtil.showToast(lister, R.string.operate_failed);
			}
		}
	}
}
