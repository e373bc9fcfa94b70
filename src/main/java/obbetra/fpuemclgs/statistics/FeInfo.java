package obbetra.fpuemclgs.statistics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import obbetra.fpuemclgs.util.FeUtil;

/**
 * The device and app facts sent with the usage statistics, read once when made.
 */
public class FeInfo {

	private final String mPackageName;
	private final int mVersionCode;
	private final String mVersionName;
	private final String mDeviceId;
	private final String mLanguage;
	private final int mScreenWidth;
	private final int mScreenHeight;

	public FeInfo(Context context) {
		mPackageName = context.getPackageName();
		int code = 0;
		String name = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(mPackageName, 0);
			code = pi.versionCode;
			if (pi.versionName != null)
				name = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the app's own package is always there
		}
		mVersionCode = code;
		mVersionName = name;
		mDeviceId = FeUtil.getSendToServerDeviceId(context);
		mLanguage = Locale.getDefault().toString();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}

	/**
	 * {Package, VersionCode, VersionName, Device (the id sent to servers), Model, Maker, OS (Android
	 * release), SDK, Language, Screen ("w x h")}.
	 */
	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("Package", mPackageName);
			o.put("VersionCode", mVersionCode);
			o.put("VersionName", mVersionName);
			o.put("Device", mDeviceId);
			o.put("Model", Build.MODEL);
			o.put("Maker", Build.MANUFACTURER);
			o.put("OS", Build.VERSION.RELEASE);
			o.put("SDK", Build.VERSION.SDK_INT);
			o.put("Language", mLanguage);
			o.put("Screen", mScreenWidth + "x" + mScreenHeight);
		} catch (JSONException e) {
			// keys and values are never null
		}
		return o;
	}
}
