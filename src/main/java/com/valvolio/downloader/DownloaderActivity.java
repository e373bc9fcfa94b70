/*
 * Handles a link opened with this activity by offering two choices in a dialog: send it to the
 * cloud download service or download it locally through DownloaderDialog. The cloud path needs a
 * signed-in user; otherwise a login dialog starts FeLoginActiviy with request code 321, and
 * onActivityResult resumes the cloud request from the stored downloadUrl. offlineDown runs in a
 * BackgroudTask: parseUrl probes the link for its name and size, the JSON is posted to the server,
 * the reply status becomes a toast, and the activity is finished. Cancelling either dialog also
 * finishes the activity.
 */
package com.valvolio.downloader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.valvolio.java.BackgroudTask.BackgroudCallbacks;
import com.valvolio.java.BackgroudTask.BackgroudTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.offline.OfflineDataProvider;
import obbetra.fpuemclgs.login.FeLoginActiviy;
import obbetra.fpuemclgs.login.FeLoginProcess;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.settings.FileGeneralSetting;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.MenuIds;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.ServerAddress;

public class DownloaderActivity extends Activity
{
	/**
	 * Order matters: index 0 is handled as the cloud download and index 1 as the local download in
	 * onMenuClick.
	 */
	public static final int[] MENU_IDS = {R.string.save_to_my_gcloud, R.string.download_to_local};
	/**
	 * Set from the intent data in onCreate and read again in onActivityResult to resume the cloud
	 * request after login.
	 */
	public String downloadUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Falls back to a freshly built settings object when the app-wide one is not available.
		FileExpertSettings settings = FeApp.getSettings();
		if (settings == null)
		{
			settings = new FileExpertSettings(DownloaderActivity.this);
		}
		FeUtil.record(this, settings);

		// Any theme mode other than dark gets the light transparent style.
		if (null != settings && settings.getFeThemeMode() != FileGeneralSetting.DARK_THEME)
		{
			setTheme(R.style.Transparent_light);
		}

		if (FileLister.getInstance() != null)
		{
			FileLister.getInstance().SetLanguageType();
		}

		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null)
		{
			// The link is requested as given; only the file name taken from it is percent-decoded.
			downloadUrl = uri.toString();
			DevicePopup.showMenu(this, downloadUrl);
		}
	}
	
	/**
	 * Must run with an Activity because onEnd toasts through it and then finishes it whatever the
	 * outcome.
	 */
	public static void offlineDown(final Activity act, final String url) {

		BackgroudTask task = new BackgroudTask(new BackgroudCallbacks() {

			@Override
			public void onStart(BackgroudTask task) {
			}

			@Override
			public void doWork(BackgroudTask task) {
				// Endpoint is the normal server address with /gcloud/download/create appended.
				String sAdress = new StringBuilder().append(ServerAddress.getNomalServer())
						.append("/gcloud/download/create").toString();

				JSONObject responeJson = null;
				try {
					// parseUrl returns null when the link cannot be reached; nothing is posted
					// then and responeJson stays null, giving the add-task failure toast.
					JSONObject resquestJson = parseUrl(act, url);
					if (resquestJson != null) {
						responeJson = NetworkUtil.postJsonThenGetResultJson(sAdress, null, resquestJson, true);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String tip = "";
				if (responeJson == null) {//未能连接网络
					tip = act.getString(R.string.download_add_task_fail);
				} else {
					// A missing Status key gives 0 from optInt, which falls to the server error
					// message.
					int Status = responeJson.optInt(OfflineDataProvider.FE_OFFLINE_JSON_KEY.Status.toString());

					switch (Status) {
					case 200:
						tip = act.getString(R.string.download_add_task_ok);
						break;
					case 403:
						tip = act.getString(R.string.login_info_error);
						break;
					case 400:
						tip = act.getString(R.string.quick_send_space_tip);
						break;
					default:
						tip = act.getString(R.string.server_error);
						break;
					}
				}

				// The tag carries the message from doWork to onEnd.
				task.setTag(tip);
			}

			@Override
			public void onEnd(BackgroudTask task) {
				if (task.getTag() != null) {
					String tip = task.getTag().toString();
					FeUtil.showToast(act, tip);
				}
				if (!act.isFinishing()) {
					act.finish();
				}
			}

			@Override
			public void onCancel(BackgroudTask task) {
			}
		}, false);

		task.start(act);

	}

	private static JSONObject parseUrl(Context act, String url) throws JSONException
	{
		JSONObject resJson = null;
		String fileName = "";
		if (url.contains("."))
		{
			String path = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
			fileName = Uri.decode(path.substring(path.lastIndexOf("/")+1));
		}
		int fileSize = 0;
		HttpURLConnection con = null;
		try
		{
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(5000);
			con.connect();
			fileSize = con.getContentLength();

		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			return resJson;
		} catch (IOException e) {
			e.printStackTrace();
			return resJson;
		} finally {
			// The connection is only probed for headers, so it is dropped in every case before the
			// body is built.
			if (con != null) {
				con.disconnect();
			}
		}

		FileExpertSettings mSettings = FeApp.getSettings();
		if (mSettings == null) {
			mSettings = new FileExpertSettings(act);
		}
		resJson = new JSONObject();
		// The request is sent with the token stored in settings.
		resJson.put("Token", mSettings.getFeToken());
		resJson.put("Name", fileName);
		resJson.put("Url", url);
		resJson.put("Size", fileSize);

		return resJson;
	}
	
	/**
	 * Login and register both go through goLogin, differing only in the address passed; cancel
	 * finishes the activity.
	 */
	private static void showLoginDialog(final Activity act) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(R.string.download);
		builder.setMessage(R.string.download_off_login_tip);

		builder.setNegativeButton(R.string.login,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						String loginUrl = ServerAddress.getLoginAddress(act);
						goLogin(act, loginUrl);
					}
				});
		builder.setNeutralButton(R.string.register,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						String registerUrl = ServerAddress
								.getRegisterAddress(act);
						goLogin(act, registerUrl);
					}

				});
		builder.setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						if (!act.isFinishing())
							act.finish();

					}
				});
		builder.show();
	}

	/**
	 * Request code 321 is the value onActivityResult checks before resuming the cloud download.
	 */
	private static void goLogin(Activity act, String url) {
		Intent intent = new Intent(act, FeLoginActiviy.class);
		Bundle bundle = new Bundle();
		bundle.putInt(FeLoginActiviy.KEY_FLAG, 2);
		bundle.putString(FeLoginActiviy.KEY_URL, url);
		intent.putExtras(bundle);
		act.startActivityForResult(intent, 321);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK with non-null data: after signing in from the cloud-download prompt (321)
		// the download is sent, which finishes the activity; else it finishes at once. Any other
		// result leaves it open.
		if (data != null) {
			if (resultCode == Activity.RESULT_OK
					&& !isFinishing()) {
				if (requestCode == 321 && downloadUrl != null)
					offlineDown(this, downloadUrl);
				else
					finish();
			}
		}

	}
	static class DevicePopup
	{
		static void showMenu(final Activity act, final String url)
		{
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// which is the tapped item's index in MENU_IDS.
					new DevicePopup().onMenuClick(act, which, url);
				}
			};

			AlertDialog dialog = new AlertDialog.Builder(act)//
					.setTitle(R.string.download)//
					.setItems(MenuIds.toList(act, MENU_IDS), listener)//
					.create();
			// Dismissing the menu by cancelling finishes the activity unless it is already
			// finishing.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (!act.isFinishing())
						act.finish();
				}
			});
			dialog.show();
		}

		public void onMenuClick(Activity act, int pos, String url)
		{
			// Positions follow MENU_IDS; any other position does nothing.
			switch (pos)
			{
				case 0:// 离线下载
				{
					// 弹出登录对话框
					if (!FeLoginProcess.isUserSignIn(act))
					{
						// The cloud request is then resumed from onActivityResult once login
						// returns RESULT_OK with data.
						showLoginDialog(act);
					}
					else
					{
						offlineDown(act, url);
					}
					break;
				}
				case 1:
				{
					DownloaderDialog.showDownloaderStartDialog(act, url, false);// 断点下载
					break;
				}
			}

		}
	}
}
