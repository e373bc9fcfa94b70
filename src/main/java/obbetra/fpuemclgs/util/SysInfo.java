/*
 * Builds the phone-info text one fact a line: each fact goes through line(), which adds the line
 * break and, when an app context exists, the localized label, while space() turns a folder's file
 * system into "free / total" sizes.
 */
package obbetra.fpuemclgs.util;

import java.io.File;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;

/**
 * Facts about the running system.
 */
public class SysInfo {

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * A readable summary of the phone for the phone-info dialog: maker and model, Android version
	 * and API level, CPU ABI, screen, memory and storage sizes, one fact a line.
	 */
	public static String getSysInfo() {
		Context context = FeApp.getInstance();
		StringBuilder sb = new StringBuilder();
		line(sb, context, R.string.sysinfo_model, Build.MANUFACTURER + " " + Build.MODEL);
		line(sb, context, R.string.sysinfo_android, Build.VERSION.RELEASE + " (API "
				+ Build.VERSION.SDK_INT + ")");
		String[] abis = Build.SUPPORTED_ABIS;
		// SUPPORTED_ABIS is ordered by preference, so the first entry is the main ABI; an empty
		// array gives an empty value.
		line(sb, context, R.string.sysinfo_cpu, abis != null && abis.length > 0 ? abis[0] : "");
		// Without an app context, the screen and memory lines are left out.
		if (context != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			line(sb, context, R.string.sysinfo_display, dm.widthPixels + " x " + dm.heightPixels
					+ ", " + dm.densityDpi + " dpi");
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(mi);
				line(sb, context, R.string.sysinfo_memory, FeUtil.getPrettyFileSize(mi.availMem)
						+ " / " + FeUtil.getPrettyFileSize(mi.totalMem));
			}
		}
		line(sb, context, R.string.sysinfo_internal, space(Environment.getDataDirectory()));
		if (FeUtil.isHasSDCard()) {
			line(sb, context, R.string.sysinfo_sdcard,
					space(Environment.getExternalStorageDirectory()));
		}
		return sb.toString();
	}

	/** "free / total" of the file system holding dir. */
	private static String space(File dir) {
		try {
			StatFs fs = new StatFs(dir.getPath());
			// StatFs counts blocks, so each size is a block count times the block size: 1000 free
			// blocks of 4096 bytes give 4,096,000 bytes.
			long block = fs.getBlockSizeLong();
			return FeUtil.getPrettyFileSize(fs.getAvailableBlocksLong() * block) + " / "
					+ FeUtil.getPrettyFileSize(fs.getBlockCountLong() * block);
		} catch (Exception e) {
			// A folder StatFs cannot read shows "-" rather than failing the whole summary.
			return "-";
		}
	}

	private static void line(StringBuilder sb, Context context, int labelRes, String value) {
		// The break goes before every line but the first, so the text has no leading or trailing
		// newline.
		if (sb.length() > 0)
			sb.append('\n');
		if (context != null)
			sb.append(context.getString(labelRes)).append(": ");
		sb.append(value);
	}
}
