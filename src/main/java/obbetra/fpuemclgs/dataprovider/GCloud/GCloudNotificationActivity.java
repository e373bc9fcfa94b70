/*
 * Activity opened from a GCloud notification. It reads notificationId (default 0), needShowDialog
 * (default true) and fileDirPath from the intent, then looks up the entry in GCloud.notifications.
 * A finished transfer is cleared and may offer to open its folder. A running one is cancelled,
 * either after a confirmation dialog or at once. An id with no entry has its system notification
 * removed. Each dialog finishes the activity on dismiss, and every path without a dialog finishes
 * it at the end of onCreate.
 */
package obbetra.fpuemclgs.dataprovider.GCloud;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Handles clicks on GCloud notifications: offers to cancel a running
 * transfer or to open the folder of a finished download.
 */
public class GCloudNotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No content view is set, so the activity shows no window content of its own; only the
		// dialogs appear.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (FeApp.getSettings() != null) {
			// Theme mode 1 keeps the default theme. Any other mode switches to Transparent_light,
			// and null settings leave the theme unchanged.
			if (FeApp.getSettings().getFeThemeMode() != 1) {
				this.setTheme(R.style.Transparent_light);
			}
		}

		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final int notificationId = this.getIntent().getIntExtra(
				"notificationId", 0);
		boolean needShowDialog = this.getIntent().getBooleanExtra(
				"needShowDialog", true);
		String fileDirPath = this.getIntent().getStringExtra("fileDirPath");
		// An id with no entry falls through to the else branch, which clears only the system
		// notification.
		if (GCloud.notifications != null
				&& GCloud.notifications.get(notificationId) != null) {
			if (GCloud.notifications.get(notificationId).hasFinish()) {
				GCloud.cancleNotification(notificationId, false);
				// A finished transfer without a folder path, or one whose notification was
				// dismissed, has nothing to ask, so needShowDialog is cleared and the check below
				// finishes the activity.
				if (needShowDialog && !TextUtils.isEmpty(fileDirPath)) {
					this.showOpenFileDirDialog(fileDirPath);
				} else {
					needShowDialog = false;
				}
			} else {
				// With needShowDialog false, the transfer is cancelled without asking. The flag
				// then makes the check at the end finish the activity.
				if (needShowDialog) {
					this.showCancleDialog(notificationId);
				} else {
					GCloud.cancleNotification(notificationId, true);
				}
			}
		} else {
			// Removes a notification that has no entry in GCloud.notifications, so tapping it is
			// not a dead end.
			NotificationManager mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(notificationId);
			if (!this.isFinishing()) {
				this.finish();
			}
		}
		// The isFinishing test stops a second finish() when the no-entry branch above already
		// called it.
		if (!needShowDialog && !this.isFinishing()) {
			this.finish();
		}
	}

	public void showOpenFileDirDialog(final String filePath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.download_finish);
		builder.setMessage(filePath);
		// The negative button opens the folder. The positive button, labelled cancel, just closes
		// the dialog, and the dismiss listener then finishes the activity.
		builder.setNegativeButton(this.getString(R.string.file_dir),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						FileLister fe = FileLister.getInstance();
						// If the lister is alive, the folder opens as a new local-directory tab
						// and that tab is selected. Otherwise the lister activity is started with
						// shortcut extras asking it to open the folder.
						if (fe != null && !fe.isFinishing()) {
							final Intent intentTemp = new Intent();
							intentTemp.putExtra("mode", Mode.LOCAL_DIR_MODE);
							intentTemp.putExtra("path", filePath);
							final int tabId = fe
									.addNewTab(FileLister.TabType.DIR, intentTemp);
							fe.setCurrentTabById(tabId);
						} else {
							final Intent intent = new Intent(
									GCloudNotificationActivity.this,
									FeUtil.getListerClass());
							intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							final Bundle bundle = new Bundle();
							bundle.putString("FileExpertShortcutIntentType",
									"startFolder");
							bundle.putString("PATH", filePath);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				});
		builder.setPositiveButton(this.getString(R.string.cancel), null);
		AlertDialog dialog = builder.create();
		setDialogDismissListener(dialog);
		dialog.show();
	}

	private void showCancleDialog(final int notificationId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.cancel);
		builder.setMessage(R.string.cancle_confirm);
		builder.setNegativeButton(R.string.cancel, null);
		// Confirming cancels the running transfer. The negative button only dismisses the dialog,
		// and the transfer keeps going.
		builder.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GCloud.cancleNotification(notificationId, true);
			}
		});
		AlertDialog dialog = builder.create();
		setDialogDismissListener(dialog);
		dialog.show();
	}

	/**
	 * Every way of closing a dialog, whether a button or back, ends the activity, because it has
	 * nothing to show once the dialog is gone.
	 */
	private void setDialogDismissListener(AlertDialog dialog) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!GCloudNotificationActivity.this.isFinishing()) {
					GCloudNotificationActivity.this.finish();
				}
			}
		});
	}
}
