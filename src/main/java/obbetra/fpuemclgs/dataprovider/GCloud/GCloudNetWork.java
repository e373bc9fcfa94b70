/*
 * Static client for the GCloud backup service. Most calls build a JSON body holding the token and
 * POST it through NetworkUtil to ServerAddress.getGCloudBase()/folder/action; storage posts to
 * base/storage instead. A reply counts as a success only when its Status field is 200.
 * sendBackUpMsg sends a file's metadata to the create action, and successBackUp sends a token and
 * Id to the update action, then settles the progress notification and shows a toast on the
 * FileLister UI thread. download and writeStreamToFile are separate helpers that fetch a URL into
 * a local file.
 */
package obbetra.fpuemclgs.dataprovider.GCloud;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.GCloud.type.TypeDataProvider;
import obbetra.fpuemclgs.notificationbar.NotificationProgress;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.ServerAddress;

public class GCloudNetWork {

	/**
	 * Location codes that sendBackUpMsg sends as SupportedLocations, in the order of
	 * supported_upload_locations.
	 */
	public final static int S3 = 1;
	public final static int SNDA = 3;

	/**
	 * Passed to every NetworkUtil post in this class. Nothing shown here changes it.
	 */
	private static boolean useHttps = true;
	public final static int[] supported_upload_locations = { S3, SNDA };

	/**
	 * Sends a GET with a 5000 ms connect timeout and returns the open response stream. The caller
	 * owns the stream and must close it, or pass it to writeStreamToFile.
	 */
	public static InputStream download(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setRequestMethod("GET");
		return conn.getInputStream();
	}

	/**
	 * Copies the stream into path/name in 1024-byte chunks and writes only the bytes each read
	 * returned. It closes both streams after the copy and returns the new file's path. An existing
	 * file of that name is overwritten.
	 */
	public static String writeStreamToFile(InputStream in, String path,
			String name) throws Exception {
		File file = new File(path, name);
		FileOutputStream out = new FileOutputStream(file);
		byte[] data = new byte[1024];
		int end = 0;
		while ((end = in.read(data)) != -1) {
			out.write(data, 0, end);
		}
		in.close();
		out.close();
		return file.getPath();
	}

	public static void successBackUp(String token, String id,
			final NotificationProgress notificationProgress, String folder,
			String errorFilesNames) throws JSONException {
		String url = ServerAddress.getGCloudBase() + File.separator + folder
				+ File.separator + "update";
		JSONObject json = new JSONObject();
		json.put("Token", token);
		json.put("Id", id);

		// The update reply may be null; the null case is treated like a non-200 status in the else
		// branch below.
		JSONObject result = NetworkUtil.postJsonThenGetResultJson(url, null,
				json, useHttps);
		// The progress is changed first, and the result is handled only if hasFinish reports true
		// after that change. Otherwise the call returns having only updated the progress.
		notificationProgress.changeProgress(0, 0);
		if (notificationProgress.hasFinish()) {
			final FileLister fe = FileLister.getInstance();
			if (result != null && 200 == result.optInt("Status")) {
				// On a 200 reply with no failed names, the notification is removed. If some files
				// failed, the notification stays and shows their names followed by the failure
				// text. In both cases the "backup end" toast still runs.
				if (TextUtils.isEmpty(errorFilesNames)) {
					notificationProgress.cancel();
				} else {
					notificationProgress.changeContextTitle(errorFilesNames
							+ " " + fe.getString(R.string.cloud_back_up_fail));
					notificationProgress.notificaionFinish();
				}
				// Toasts go through runOnUiThread so they show on FileLister's UI thread whichever
				// thread calls this.
				fe.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						FeUtil.showToast(fe, R.string.cloud_back_up_end);
					}
				});
			} else {
				notificationProgress.changeContextTitle(fe
						.getString(R.string.cloud_back_up_fail));
				notificationProgress.notificaionFinish();
				fe.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						FeUtil.showToast(fe, R.string.cloud_back_up_fail);
					}
				});
			}
		}
	}

	public static JSONObject sendBackUpMsg(File file, String token,
			PackageInfo packageInfo, ApplicationInfo appinfo, PackageManager pm,
			String folder, long dataSize) throws JSONException,
			PackageManager.NameNotFoundException {
		String url = ServerAddress.getGCloudBase() + File.separator + folder
				+ File.separator + "create";

		JSONObject json = new JSONObject();

		JSONArray destArray = new JSONArray();
		for (int location : supported_upload_locations) {
			destArray.put(location);
		}

		json.put("SupportedLocations", destArray);
		json.put("Token", token);
		// File.length() gives 0 for a file that does not exist, so Size is then sent as 0.
		json.put("Size", file.length());

		// Only the case where both are null uses the file name. Any other case dereferences both
		// packageInfo and appinfo, so both must be non-null.
		if (packageInfo == null && appinfo == null) {
			json.put("Name", file.getName());
		} else {
			json.put("Name", pm.getApplicationLabel(appinfo).toString());
			json.put("Package", appinfo.packageName);
			json.put("VersionName", packageInfo.versionName);
			json.put("VersionCode", packageInfo.versionCode);
			// DataSize is the caller's separate figure and is sent only with app metadata. Size
			// above is always the length of the file itself.
			json.put("DataSize",dataSize);
		}

		// Unlike getList and storage, this returns the raw reply without checking Status. A null
		// reply is passed back unchanged.
		return NetworkUtil.postJsonThenGetResultJson(url, null, json,
				useHttps);
	}

	public static JSONObject getList(String token, String folder)
			throws JSONException {
		JSONObject json = new JSONObject();
		String url = ServerAddress.getGCloudBase() + File.separator + folder
				+ File.separator + "list";
		json.put("Token", token);

		JSONObject result = NetworkUtil.postJsonThenGetResultJson(url, null,
				json, useHttps);
		// Returns null both when there is no reply and when Status is not 200, so callers cannot
		// tell the two cases apart.
		if (result != null && 200 == result.optInt("Status")) {
			return result;
		} else {
			return null;
		}
	}

	public static void delete(String token, ArrayList<String> data,
			String folder, TypeDataProvider provider) throws JSONException {
		String url = ServerAddress.getGCloudBase() + File.separator + folder
				+ File.separator + "delete";
		JSONObject json = new JSONObject();
		json.put("Token", token);
		JSONArray ids = new JSONArray();
		// Ids are sent in the list's iteration order. An empty list still sends a request with an
		// empty Ids array.
		for (String s : data) {
			ids.put(s);
		}
		json.put("Ids", ids);
		JSONObject result = NetworkUtil.postJsonThenGetResultJson(url, null,
				json, useHttps);
		final FileLister fe = FileLister.getInstance();
		if (result != null && 200 == result.optInt("Status")) {
			// Local entries are removed through provider.deleteCurrentData only after the server
			// confirms with Status 200. On failure the local list is left as it was.
			provider.deleteCurrentData();
			fe.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FeUtil.showToast(fe, R.string.operate_ok);
				}
			});

		} else {
			fe.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FeUtil.showToast(fe, R.string.operate_failed);
				}
			});
		}
	}

	public static JSONObject storage(String token) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Token", token);
		String url = ServerAddress.getGCloudBase() + File.separator + "storage";
		JSONObject result = NetworkUtil.postJsonThenGetResultJson(url, null,
				json, useHttps);
		if (result == null) {
			return null;
		}
		if (200 == result.optInt("Status")) {
			return result;
		}
		return null;
	}
}
