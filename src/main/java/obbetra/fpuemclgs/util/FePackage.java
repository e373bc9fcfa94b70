package obbetra.fpuemclgs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.holoeverywhere.app.ProgressDialog;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.settings.FileExpertSettings;

/**
 * Installed apps: the app list the app manager shows (built by startAppSearch and kept up to date
 * by addApp/removeApp), APK backup and icons, and silent install through the root shell.
 */
public class FePackage {

	private static final List<ApplicationInfo> sApps = new ArrayList<ApplicationInfo>();
	private static boolean sSearching = false;
	/** Whether sApps was built since the app started, and with which "show all apps" choice. */
	private static boolean sBuilt = false;
	private static boolean sBuiltShowAll;

	/**
	 * The installed apps, sorted by label. Without showAll, system apps that were not updated by
	 * the user are left out.
	 */
	public static List<ApplicationInfo> listAllApplications(final PackageManager pm,
			boolean showAll) {
		List<ApplicationInfo> installed = pm.getInstalledApplications(0);
		List<ApplicationInfo> out = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo ai : installed) {
			boolean system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
					&& (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
			if (showAll || !system)
				out.add(ai);
		}
		Collections.sort(out, new Comparator<ApplicationInfo>() {
			@Override
			public int compare(ApplicationInfo a, ApplicationInfo b) {
				return String.valueOf(pm.getApplicationLabel(a)).compareToIgnoreCase(
						String.valueOf(pm.getApplicationLabel(b)));
			}
		});
		return out;
	}

	/**
	 * Rebuilds the app list on a background thread (apps shown as the "show all apps" setting
	 * says). With showProgress and an activity as context, a wait dialog is shown meanwhile. A
	 * search already running is not started again.
	 */
	public static void startAppSearch(final Context context, boolean showProgress) {
		synchronized (sApps) {
			if (sSearching)
				return;
			sSearching = true;
		}
		final ProgressDialog dialog;
		if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getText(R.string.app_searching));
			dialog.setCancelable(false);
			dialog.show();
		} else {
			dialog = null;
		}
		final boolean showAll = new FileExpertSettings(context).isShowAllApp();
		final PackageManager pm = context.getPackageManager();
		new Thread() {
			@Override
			public void run() {
				List<ApplicationInfo> apps = null;
				try {
					apps = listAllApplications(pm, showAll);
				} finally {
					synchronized (sApps) {
						if (apps != null) {
							sApps.clear();
							sApps.addAll(apps);
							sBuilt = true;
							sBuiltShowAll = showAll;
						}
						sSearching = false;
						sApps.notifyAll();
					}
					if (dialog != null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (dialog.isShowing())
									dialog.dismiss();
							}
						});
					}
				}
			}
		}.start();
	}

	/**
	 * The app list the app page shows: built here the first time after the app started, again
	 * when rebuild is asked or the "show all apps" choice changed, and otherwise as addApp and
	 * removeApp keep it. A search running meanwhile is waited for.
	 */
	public static List<ApplicationInfo> getAppList(PackageManager pm, boolean showAll,
			boolean rebuild) {
		synchronized (sApps) {
			while (sSearching) {
				try {
					sApps.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
			if (rebuild || !sBuilt || sBuiltShowAll != showAll) {
				List<ApplicationInfo> apps = listAllApplications(pm, showAll);
				sApps.clear();
				sApps.addAll(apps);
				sBuilt = true;
				sBuiltShowAll = showAll;
			}
			return new ArrayList<ApplicationInfo>(sApps);
		}
	}

	/** Forgets the app list, so that the app page builds it anew (at a start of the app). */
	public static void clearAppList() {
		synchronized (sApps) {
			sApps.clear();
			sBuilt = false;
		}
	}

	/** Adds a newly installed app to the list (replacing an entry of the same package). */
	public static void addApp(ApplicationInfo ai) {
		synchronized (sApps) {
			removeFromList(ai.packageName);
			sApps.add(ai);
		}
	}

	/** Removes the app's package from the list. */
	public static void removeApp(ApplicationInfo ai) {
		synchronized (sApps) {
			removeFromList(ai.packageName);
		}
	}

	private static void removeFromList(String packageName) {
		for (int i = sApps.size() - 1; i >= 0; i--) {
			if (sApps.get(i).packageName.equals(packageName))
				sApps.remove(i);
		}
	}

	public static boolean isPackageInstalled(String packageName, PackageManager pm) {
		try {
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** An intent that shows the package's page in the market app. */
	public static Intent openAppWithPackageName(String packageName) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
	}

	/**
	 * The folder app backups go to: the "BackUpAppDir" setting, or "backup_apps" under the storage
	 * root when that is empty.
	 */
	public static String getBackupPath(FileExpertSettings settings) {
		String dir = settings.getBackUpAppDir();
		if (dir == null || dir.length() == 0)
			dir = Environment.getExternalStorageDirectory().getPath() + "/backup_apps";
		return dir;
	}

	/** The backup file's name: "label_versionName.apk", with characters a file name cannot hold replaced. */
	public static String getBackupFileName(ApplicationInfo ai, PackageManager pm) {
		String label = String.valueOf(pm.getApplicationLabel(ai));
		String version = "";
		try {
			PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
			if (pi.versionName != null)
				version = "_" + pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// an app just removed has no version left to show
		}
		return (label + version).replaceAll("[\\\\/:*?\"<>|]", "_") + ".apk";
	}

	/**
	 * Copies the app's APK (applicationInfo.sourceDir) into dir, made if missing, under
	 * getBackupFileName. False when the APK cannot be read or the copy cannot be written.
	 */
	public static boolean backupApp(ApplicationInfo ai, PackageManager pm, String dir) {
		if (ai.sourceDir == null)
			return false;
		File src = new File(ai.sourceDir);
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs())
			return false;
		File dst = new File(folder, getBackupFileName(ai, pm));
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			FeUtil.moveInputToOutput(in, out, 64 * 1024);
			return dst.length() == src.length();
		} catch (IOException e) {
			e.printStackTrace();
			if (out != null)
				dst.delete();
			return false;
		}
	}

	/**
	 * The icon of the app in an APK file that is not installed, as a BitmapDrawable (what the web
	 * share's thumbnail takes): an icon of another kind, e.g. an adaptive one, is drawn into a
	 * bitmap. Null when the file cannot be read.
	 */
	public static Drawable getLocalApkIcon(PackageManager pm, String apkPath) {
		PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
		if (pi == null || pi.applicationInfo == null)
			return null;
		ApplicationInfo ai = pi.applicationInfo;
		ai.sourceDir = apkPath;
		ai.publicSourceDir = apkPath;
		Drawable icon = ai.loadIcon(pm);
		if (icon == null || icon instanceof BitmapDrawable)
			return icon;
		int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 96;
		int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 96;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, w, h);
		icon.draw(new Canvas(bitmap));
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	/**
	 * Installs the APK without asking, by "pm install -r" in a root shell, trying up to tries
	 * times. True when pm reports Success.
	 */
	public static boolean installPackageSlient(String apkPath, FileLister lister, int tries) {
		String cmd = "pm install -r " + RootShell.quote(apkPath) + " 2>&1";
		for (int i = 0; i < Math.max(1, tries); i++) {
			String out = Exec.getInstance().run(Exec.SHELL_ROOT, cmd, null);
			if (out == null)
				return false;
			if (out.contains("Success"))
				return true;
		}
		return false;
	}
}
