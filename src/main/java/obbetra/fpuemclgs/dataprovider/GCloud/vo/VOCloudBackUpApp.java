package obbetra.fpuemclgs.dataprovider.GCloud.vo;

import org.json.JSONObject;

/**
 * One app backup of GCloud: the APK (Url, Size), the app's package and version, and the archive
 * of its data (DataUrl, DataSize; size 0 when none was stored).
 */
public class VOCloudBackUpApp extends VOCloudBackUpType {

	private final String packageName;
	private final String versionName;
	private final long dataSize;
	private final String dataUrl;

	public VOCloudBackUpApp(JSONObject json) {
		super(json);
		packageName = json.optString("Package");
		versionName = json.optString("VersionName");
		dataSize = json.optLong("DataSize");
		dataUrl = json.optString("DataUrl");
	}

	public String getPackageName() {
		return packageName;
	}

	public String getVersionName() {
		return versionName;
	}

	public long getDataSize() {
		return dataSize;
	}

	public String getDataUrl() {
		return dataUrl;
	}
}
