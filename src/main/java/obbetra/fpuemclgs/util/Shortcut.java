package obbetra.fpuemclgs.util;

import android.content.Intent;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;

/**
 * Home-screen shortcuts. Each asks the launcher (INSTALL_SHORTCUT) for an icon that starts the
 * main screen with "FileExpertShortcutIntentType" saying what to do and "PATH" the folder.
 */
public class Shortcut {

	public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	public static final String EXTRA_TYPE = "FileExpertShortcutIntentType";
	public static final String EXTRA_PATH = "PATH";
	public static final String TYPE_FOLDER = "startFolder";
	public static final String TYPE_FTP_SHARING = "startFtpSharing";
	public static final String TYPE_WEB_SHARING = "startWebSharing";

	/**
	 * A shortcut that opens the folder.
	 */
	public static void createFolderShortcut(FileLister lister, FeLogicFile file) {
		create(lister, file, TYPE_FOLDER, file.getName(), R.drawable.img_folder_icon);
	}

	/**
	 * A shortcut that starts the FTP share of the folder.
	 */
	public static void createFtpSharingShortcut(FileLister lister, FeLogicFile file) {
		create(lister, file, TYPE_FTP_SHARING,
				lister.getString(R.string.ftp_shortcut_name, file.getName()),
				R.drawable.img_ftp_share_shortcut);
	}

	/**
	 * A shortcut that starts the web share of the folder.
	 */
	public static void createWebSharingShortcut(FileLister lister, FeLogicFile file) {
		create(lister, file, TYPE_WEB_SHARING,
				lister.getString(R.string.web_shortcut_name, file.getName()),
				R.drawable.img_web_share_shortcut);
	}

	private static void create(FileLister lister, FeLogicFile file, String type, String name,
			int icon) {
		Intent target = new Intent(lister, FeUtil.getListerClass());
		target.setAction(Intent.ACTION_MAIN);
		target.putExtra(EXTRA_TYPE, type);
		target.putExtra(EXTRA_PATH, file.getPath());
		target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Intent install = new Intent(ACTION_INSTALL_SHORTCUT);
		install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
		install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(lister, icon));
		install.putExtra("duplicate", false);
		lister.sendBroadcast(install);
		FeUtil.showToast(lister, R.string.shortcut_created);
	}
}
