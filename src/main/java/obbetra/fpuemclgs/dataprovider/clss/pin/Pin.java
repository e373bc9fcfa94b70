/*
 * Builds a shared static list of promoted app entries from a JSON array, downloading each entry's
 * icon into an external-storage cache folder. It keeps only the entries that the current language
 * and device can show. getPins saves a non-empty incoming array to settings and then always parses
 * the saved copy, so a null or empty array falls back to the last one saved. Each object passes
 * through getData, which calls getImageURI to turn the icon URL into a local file path. An entry
 * is kept only when that file exists, and asyncloadImage later shows such a cached path in an
 * ImageView.
 */
package obbetra.fpuemclgs.dataprovider.clss.pin;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.clss.video.youtube.saxutil.YouTubeUtil;
import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.util.ServerAddress;
import obbetra.fpuemclgs.util.SysInfo;

public class Pin {
	
	public String name;
	public String iconUrl;
	public String apkUrl;
	public String pkgName;
	public String appver;
	
	public int scr;
	public int ver;
	
	//支持的android最小版本
	public int os;
	
	public String pushLanguge;
	
	public HashMap<String, String> lang = new HashMap<String, String>();
	
	/**
	 * Shared by all callers; getPins clears and refills it on each call, so readers only see the
	 * results of the latest run.
	 */
	public static List<Pin> lists = new ArrayList<Pin>();
	
	public static void getPins(JSONArray actArray, Context context){
		
		File cache = new File(Environment.getExternalStorageDirectory(), "cache");
		if(!cache.exists()){
			cache.mkdirs();
		}
		
		try {
			if(lists!= null)
				lists.clear();
			
			if(actArray != null && actArray.length() >0){
				FeApp.getSettings().setAppAd(actArray.toString());
			}
			
			String  history = FeApp.getSettings().getAppAd();
			// An empty saved string gives an empty array, so nothing is added and the list stays
			// empty after the clear above.
			JSONArray historyJsonArray = history.length() == 0 ?
					new JSONArray() : new JSONArray(history);
			
			if(historyJsonArray != null && historyJsonArray.length() > 0){
				File file;
				for (int index = 0; index < historyJsonArray.length(); index++) {
					JSONObject json = (JSONObject) historyJsonArray.get(index);
	
					Pin pin = getData(json, context, cache);
	
					if (pin != null && pin.iconUrl != null) {
						file = new File(pin.iconUrl);
						if (file.exists()) {
	
							// The push field is matched as a substring, so a push value that
							// contains the current language string passes and one value can name
							// several languages.
							String curLanguge = context.getString(R.string.language);
							if (pin.pushLanguge != null
									&& pin.pushLanguge.indexOf(curLanguge) != -1) {
	
								int currentapiVersion = SysInfo.getSDKVersion();
								// os holds the minimum SDK level; for example, an entry with os 14
								// is dropped on a device reporting 10 and kept on one reporting
								// 14.
								if (currentapiVersion >= pin.os) {
	
									lists.add(pin);
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the JSON fields into a new Pin. The fields name, ico, url, pkg, scr, ver, appver and
	 * os are read with getters that throw when the key is missing, while push and lang are
	 * optional. Exceptions are printed here rather than passed on to getPins.
	 */
	private static Pin getData(JSONObject json, Context context, File cache) {

		Pin pin = null;
		try {
			pin = new Pin();

			pin.name = json.getString("name");
			String path = json.getString("ico");
			// The icon is resolved right away, which may block on a network download, so iconUrl
			// ends up as a local file path or null rather than the remote URL.
			pin.iconUrl = getImageURI(path, cache);

			String apkUrl = json.getString("url");
			pin.apkUrl = ServerAddress.getClassPinUrlAddress(context, apkUrl);

			pin.pkgName = json.getString("pkg");
			pin.scr = json.getInt("scr");
			pin.ver = json.getInt("ver");
			
			pin.appver = json.getString("appver");
			
			pin.pushLanguge = json.optString("push");
			pin.os = json.getInt("os");

			if (json.has("lang")) {
				JSONArray langArray = json.getJSONArray("lang");
				for (int i = 0; i < langArray.length(); i++) {
					JSONObject objlang = (JSONObject) langArray.get(i);
					// Each lang element maps a code to a display name; a repeated code overwrites
					// the earlier name.
					pin.lang.put(objlang.getString("code"), objlang.getString("name"));
				}
				return pin;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		
		return pin;
	}
	
	//缓存文件，以URL根据MD5加密后生成的字串
	public static String getImageURI(String path, File cache) throws Exception {
		
		// The cache name is the MD5 of the full URL plus the URL's extension, so a URL ending in
		// icon.png becomes the hash followed by .png, and a URL with no extension uses the bare
		// hash; the same URL therefore always maps to the same file.
		String fileName = YouTubeUtil.getMD5(path);

		String ext = FileOperator.getExtendFileName(path);
		fileName = fileName + (ext.length() == 0 ? "" : "." + ext);
		File file = new File(cache, fileName);

		// A cached file is reused with no network request, so a new image published at the same
		// URL is not fetched again.
		if (file.exists()) {

			return file.getPath();

		} else {

			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);

			// Only HTTP 200 writes the file; any other status falls through to return null, which
			// getPins treats as having no icon.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(file);
				// Copies in 1 KB chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[1024];
				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				is.close();
				fos.close();
				
				return file.getPath();
			}
		}
		
		return null;
	}
	
	/**
	 * Starts an AsyncImageTask that sets the image from a local file path once it completes, so
	 * the path should already name a file, such as the value getImageURI returns.
	 */
	public static void asyncloadImage(ImageView iv_header, String path) {

		AsyncImageTask task = new AsyncImageTask(iv_header);
		task.execute(path);
	}

	// 异步图片获取任务
	private static class AsyncImageTask extends AsyncTask<String, Integer, String> {
		private File cache;

		private ImageView iv_header;

		public AsyncImageTask(ImageView iv_header) {
			this.iv_header = iv_header;

			// 获取应用的缓存目录
			cache = new File(Environment.getExternalStorageDirectory(), "cache");

			// 判断缓存目录是否存在
			if (!cache.exists()) {
				// 生成缓存目录
				cache.mkdirs();
			}
		}

		/**
		 * Performs no download; it only passes the first path through to onPostExecute.
		 */
		@Override
		protected String doInBackground(String... params) {

			String result = null;

			try {

				// 获取下载路径
				String path = params[0];

				result = path;

			} catch (Exception e) {

				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// 判断ImageView和结果是否有效
			if (iv_header != null && result != null) {
				// The path is treated as a local file and shown through a file URI; a null view or
				// null path leaves the image unchanged.
				iv_header.setImageURI(Uri.fromFile(new File(result)));
			}
		}
	}
}
