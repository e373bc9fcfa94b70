/*
 * Static helpers used by the cleaner page. They open the system app-details screen, format a byte
 * count as KB, MB or GB, and clear browser history, browser searches, clipboard text and store
 * search suggestions. The browser and store cleaners catch and log their own failures, but
 * cleanClipboard lets exceptions reach its caller.
 */
package obbetra.fpuemclgs.pagertab.pagedata.clearcatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.text.ClipboardManager;

import com.valvolio.java.L;

import java.text.DecimalFormat;

import obbetra.fpuemclgs.util.SysInfo;

public class utils {

	public static void openDetails(Activity activity, String packageName) {
		String extraKey;
		// The key is only used in the pre-GINGERBREAD branch: API 8 gets "pkg" and API 7 and below
		// get the older settings key.
		if (SysInfo.getSDKVersion() >= Build.VERSION_CODES.FROYO) {
			extraKey = "pkg";
		} else {
			extraKey = "com.android.settings.ApplicationPkgName";
		}
		try {
			if (SysInfo.getSDKVersion() >= Build.VERSION_CODES.GINGERBREAD) {// API 9+
				Intent intent = new Intent(
						"android.settings.APPLICATION_DETAILS_SETTINGS",
						Uri.fromParts("package", packageName, null));
				activity.startActivity(intent);
			} else {// older than API 9
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setClassName("com.android.settings",
						"com.android.settings.InstalledAppDetails");
				intent.putExtra(extraKey, packageName);
				activity.startActivity(intent);
			}
		} catch (Exception e) {
		}
	}

	public static String getCacheSize(long size) {
		DecimalFormat decimalFormat = new DecimalFormat("######0.00");
		// Below 1024 bytes the raw double is printed without rounding, so 512 gives "0.5 KB".
		// Larger sizes are rounded to two places: 1536 gives "1.50 KB" and 3145728 gives "3.00
		// MB".
		if (size < 1024L)
			return Double.valueOf(size / 1024.0D) + " KB";
		if (size < 1048576L)
			return decimalFormat.format(size / 1024.0D) + " KB";
		if (size < 1073741824L)
			return decimalFormat.format(size / 1048576.0D) + " MB";
		return decimalFormat.format(size / 1.073741824E9D) + " GB";
	}

	
	public static void cleanBrowserHistory(Context context) {
		try {
			Browser.clearHistory(context.getContentResolver());
		} catch (Exception e) {
			L.d("CLEANER", "clean browser history " + e.toString());
		}
	}

	public static void cleanBrowserSearches(Context context) {
		try {
			Browser.clearSearches(context.getContentResolver());
		} catch (Exception e) {
			L.d("CLEANER", "clean browser searches " + e.toString());
		}
	}

	public static void cleanClipboard(Context context) {
		((ClipboardManager) context.getSystemService("clipboard"))
				.setText("");
	}

	public static void cleanMarketSearchHistory(Context context) {
		// Null is returned when neither store provider resolves. The delete sits inside the try,
		// so any failure is logged rather than thrown.
		Uri uri = getMarketProviderUri(context);
		try {
			context.getContentResolver().delete(uri, null, null);
		} catch (Exception e) {
			L.d("CLEANER", "clean market searches " + e.toString());
		}
	}

	/**
	 * Returns the suggestions URI of the first known store provider that is installed, looked up by
	 * its authority (queryContentProviders(null, 0, 0) does not list the providers on every host).
	 * Returns null if neither is installed.
	 */
	public static Uri getMarketProviderUri(Context context) {
		PackageManager pm = context.getPackageManager();
		if (pm.resolveContentProvider("com.android.vending.SuggestionsProvider", 0) != null) {
			return Uri
					.parse("content://com.android.vending.SuggestionsProvider/suggestions");
		}

		if (pm.resolveContentProvider("com.google.android.finsky.RecentSuggestionsProvider", 0) != null) {
			return Uri
					.parse("content://com.google.android.finsky.RecentSuggestionsProvider/suggestions");
		}

		return null;
	}
}
