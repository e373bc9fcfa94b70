package obbetra.fpuemclgs.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import org.holoeverywhere.preference.PreferenceManagerHelper;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.pagertab.pagedata.PageData;
import obbetra.fpuemclgs.pagertab.pagedata.webbrowser.WebBrowserPageData;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.statistics.FeInfo;
import obbetra.fpuemclgs.statistics.StatisticsHelper;

/**
 * App-wide helpers: the app's folders on external storage, toasts, sizes and dates, device ids,
 * streams, sharing and the wallpaper.
 * <p>
 * Folders (storage root = Environment.getExternalStorageDirectory()): the app folder
 * "FileManager" holds "received" (files other devices send) and "download"; the hidden ".temp"
 * folder under it holds temporary files and unfinished downloads; the safebox lives in the hidden
 * ".safebox" folder with one folder per kind (images, music, video, other).
 */
public class FeUtil {

	private static final String APP_DIR = "FileManager";
	private static final String TEMP_DIR = ".temp";
	private static final String SAFEBOX_DIR = ".safebox";
	/** The folder the old safebox kept its files in, below the storage root. */
	private static final String OLD_SAFEBOX_DIR = ".Safe";
	/** Stored in the settings store once the old safebox has been moved over. */
	private static final String KEY_SAFEBOX_UPDATED = "SafeBoxUpdated";
	private static final String DEVICE_PREFS = "fe_device";
	private static final String KEY_DEVICE_UUID = "device_uuid";
	/** The id some devices give every install; it identifies nothing. */
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";
	private static final String PROKEY_PACKAGE = "com.valvolio.filexpert.donate";

	private static Handler sMainHandler;

	// ---------------------------------------------------------------- folders

	/** The storage root's path. */
	private static String getStorageRoot() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** The folder the file list starts in: the storage root when it is mounted, else "/". */
	public static String getStartDir() {
		return isHasSDCard() ? getStorageRoot() : "/";
	}

	private static String getAppDirName() {
		return getStorageRoot() + File.separator + APP_DIR;
	}

	/** The folder for temporary files (copies made to share, unpacked files and the like). */
	public static String getTempDirName() {
		return getAppDirName() + File.separator + TEMP_DIR;
	}

	/** The folder files received from other devices are saved in. */
	public static String getReceivedFilesDirName() {
		return getAppDirName() + File.separator + "received";
	}

	/** The folder finished downloads are saved in. */
	public static String getDownloadDirName() {
		return getAppDirName() + File.separator + "download";
	}

	/** The folder unfinished downloads are written to. */
	public static String getTempDownDirName() {
		return getTempDirName() + File.separator + "download";
	}

	private static String getSafeBoxDirName() {
		return getStorageRoot() + File.separator + SAFEBOX_DIR;
	}

	public static String getSafeBoxImagesDirName() {
		return getSafeBoxDirName() + File.separator + "images";
	}

	public static String getSafeBoxMusicName() {
		return getSafeBoxDirName() + File.separator + "music";
	}

	public static String getSafeBoxVideoName() {
		return getSafeBoxDirName() + File.separator + "video";
	}

	public static String getSafeBoxOtherDirName() {
		return getSafeBoxDirName() + File.separator + "other";
	}

	/**
	 * Makes the temporary, received-files and safebox folders where they are missing. The hidden
	 * ones get a ".nomedia" file so the media scanner leaves them alone.
	 */
	public static void createTempFolderIfNotExisted() {
		makeDir(getTempDirName(), true);
		makeDir(getReceivedFilesDirName(), false);
		makeDir(getSafeBoxImagesDirName(), true);
		makeDir(getSafeBoxMusicName(), true);
		makeDir(getSafeBoxVideoName(), true);
		makeDir(getSafeBoxOtherDirName(), true);
	}

	private static void makeDir(String path, boolean noMedia) {
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs())
			return;
		if (noMedia) {
			File marker = new File(dir, ".nomedia");
			try {
				if (!marker.exists())
					marker.createNewFile();
			} catch (IOException e) {
				// the folder works without it
			}
		}
	}

	/** True when external storage is mounted for reading and writing. */
	public static boolean isHasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Same as isHasSDCard. */
	public static boolean isSDCardInstalled() {
		return isHasSDCard();
	}

	// ---------------------------------------------------------------- safebox of older versions

	/** True when the old safebox folder (".Safe" under the storage root) still holds files. */
	public static boolean isOldsafebox() {
		File old = new File(getStorageRoot(), OLD_SAFEBOX_DIR);
		String[] names = old.list();
		return old.isDirectory() && names != null && names.length > 0;
	}

	/**
	 * Moves the old safebox in oldDir into the current safebox folders: its "images", "music",
	 * "video" and "other" subfolders (any case) go into the matching folder, everything else into
	 * "other". Names are kept as they are (they are already encoded). Records in the settings store
	 * that the safebox has been updated, and removes oldDir when it is left empty.
	 */
	public static void RestoreSafeboxData(String oldDir) {
		createTempFolderIfNotExisted();
		File old = new File(oldDir);
		File[] children = old.listFiles();
		if (children != null) {
			for (File child : children) {
				String target = null;
				if (child.isDirectory()) {
					String name = child.getName().toLowerCase(Locale.US);
					if (name.equals("images"))
						target = getSafeBoxImagesDirName();
					else if (name.equals("music"))
						target = getSafeBoxMusicName();
					else if (name.equals("video"))
						target = getSafeBoxVideoName();
					else if (name.equals("other"))
						target = getSafeBoxOtherDirName();
				}
				if (target != null) {
					File[] inner = child.listFiles();
					if (inner != null) {
						for (File f : inner)
							moveInto(f, new File(target));
					}
					child.delete();
				} else {
					moveInto(child, new File(getSafeBoxOtherDirName()));
				}
			}
		}
		old.delete();
		Context context = FeApp.getInstance();
		if (context != null) {
			PreferenceManagerHelper.getDefaultSharedPreferences(context).edit()
					.putBoolean(KEY_SAFEBOX_UPDATED, true).commit();
		}
	}

	/** Moves f into dir, keeping its name; a name already taken there gets a number added. */
	private static void moveInto(File f, File dir) {
		File dst = new File(dir, f.getName());
		for (int i = 1; dst.exists(); i++)
			dst = new File(dir, f.getName() + "(" + i + ")");
		f.renameTo(dst);
	}

	// ---------------------------------------------------------------- toasts

	public static void showToast(Context context, int resId) {
		showToast(context, context.getText(resId), false);
	}

	public static void showToast(Context context, CharSequence text) {
		showToast(context, text, false);
	}

	/** longTime shows the toast for the long duration. */
	public static void showToast(Context context, int resId, boolean longTime) {
		showToast(context, context.getText(resId), longTime);
	}

	private static void showToast(final Context context, final CharSequence text,
			final boolean longTime) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
						.show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			show.run();
		else
			getMainHandler().post(show);
	}

	/** Shows a toast from any thread: it is posted to the main thread with the app's context. */
	public static void showToastSafeWay(final int resId) {
		final Context context = FeApp.getInstance();
		if (context == null)
			return;
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Shows a toast from any thread: it is posted to the main thread with the app's context. */
	public static void showToastSafeWay(final CharSequence text) {
		final Context context = FeApp.getInstance();
		if (context == null)
			return;
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private static synchronized Handler getMainHandler() {
		if (sMainHandler == null)
			sMainHandler = new Handler(Looper.getMainLooper());
		return sMainHandler;
	}

	// ---------------------------------------------------------------- text

	/** A size for people: bytes up to 1023, then KB, MB, GB with up to two decimals. */
	public static String getPrettyFileSize(long size) {
		if (size < 1024)
			return size + " B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		String text = String.format(Locale.US, "%.2f", value);
		// 1.50 -> 1.5, 2.00 -> 2
		while (text.endsWith("0"))
			text = text.substring(0, text.length() - 1);
		if (text.endsWith("."))
			text = text.substring(0, text.length() - 1);
		return text + " " + units[unit];
	}

	/** A modification time (ms since the epoch) as "yyyy-MM-dd HH:mm". */
	public static String getLastModifiedString(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(time));
	}

	/** The text with each single quote doubled, for use inside an SQL string literal. */
	public static String checkSql(String text) {
		return text == null ? "" : text.replace("'", "''");
	}

	// ---------------------------------------------------------------- streams

	/** Reads the whole stream as text in the charset and closes it. */
	public static String convertStreamToString(InputStream in, String charset) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return out.toString(charset);
		} finally {
			in.close();
		}
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String convertStreamToString(InputStream in) throws IOException {
		return convertStreamToString(in, "UTF-8");
	}

	/**
	 * Copies in to out with a buffer of bufSize bytes, then flushes and closes both. Returns the
	 * number of bytes copied.
	 */
	public static long moveInputToOutput(InputStream in, OutputStream out, int bufSize)
			throws IOException {
		long total = 0;
		try {
			byte[] buf = new byte[bufSize > 0 ? bufSize : 4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				total += n;
			}
			out.flush();
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
		return total;
	}

	// ---------------------------------------------------------------- app and device

	public static int getVersionCodeInt(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/** The app's version name, as the manifest gives it. */
	public static String getVersionCodeStr(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * An id for this device and install: the system's ANDROID_ID, or where there is none (or it
	 * is the value shared by many devices) a random id made once and kept in the app's data.
	 */
	public static String getUniqueDeviceId(Context context) {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			id = null;
		}
		if (id != null && id.length() > 0 && !BROKEN_ANDROID_ID.equals(id))
			return id;
		SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS,
				Context.MODE_PRIVATE);
		synchronized (FeUtil.class) {
			id = prefs.getString(KEY_DEVICE_UUID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString(KEY_DEVICE_UUID, id).commit();
			}
		}
		return id;
	}

	/** The device id sent to the app's servers: the MD5 of getUniqueDeviceId. */
	public static String getSendToServerDeviceId(Context context) {
		return SecurityUtil.md5String(getUniqueDeviceId(context));
	}

	/**
	 * Records, for the usage statistics, that the activity was opened; it is for entry screens
	 * that can start without the main list (and so without FeApp's statistics set up).
	 */
	public static void record(Activity activity, FileExpertSettings settings) {
		FeInfo info = FeApp.getFeInfo();
		if (info == null)
			info = new FeInfo(activity);
		new StatisticsHelper(activity.getApplicationContext(), info, settings);
		StatisticsHelper.recordActivityStart(activity.getClass().getName());
	}

	/** The main list activity's class, for intents that open it. */
	public static Class<?> getListerClass() {
		return FileLister.class;
	}

	/** A plain ContentResolver query through the context. */
	public static Cursor getManagedCursorUsingLoader(Context context, Uri uri,
			String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return context.getContentResolver().query(uri, projection, selection, selectionArgs,
				sortOrder);
	}

	// ---------------------------------------------------------------- actions

	/** Opens the in-app purchase web page on the given page's tab. */
	public static void goToShop(PageData page, FileLister lister) {
		WebBrowserPageData shop = new WebBrowserPageData(ServerAddress.getIapAddress(lister));
		if (page != null && page.getFragment() != null)
			page.getFragment().pushPageData(shop);
		else
			lister.getCurrentFragment().pushPageData(shop);
	}

	/** Opens the store's web page of the pro-key app in the browser. */
	public static void donateViaWeb(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=" + PROKEY_PACKAGE));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToast(activity, R.string.no_app_to_open);
		}
	}

	/**
	 * Offers the file to other apps: an ACTION_SEND chooser with the file's Uri and the MIME type
	 * of its extension. delTmpFile marks the file (a temporary copy) to be deleted when the app's
	 * process ends.
	 */
	public static void startShareMediaActivity(File file, Activity activity, boolean delTmpFile) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(FileOperator.getContentType(file));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (delTmpFile)
			file.deleteOnExit();
		try {
			activity.startActivity(Intent.createChooser(intent, activity.getText(R.string.share)));
		} catch (ActivityNotFoundException e) {
			showToast(activity, R.string.no_app_to_open);
		}
	}

	public static void startShareMediaActivity(String path, Activity activity, boolean delTmpFile) {
		startShareMediaActivity(new File(path), activity, delTmpFile);
	}

	/** Sets the image file as the system wallpaper; false when it cannot be read or set. */
	public static boolean setSystemWallpaper(File file, Activity activity) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			WallpaperManager.getInstance(activity).setStream(in);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// the wallpaper is already set
				}
			}
		}
	}
}
