package obbetra.fpuemclgs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fileexplorer.task.UpdateProgressTask;
import obbetra.fpuemclgs.dataprovider.clss.pin.Pin;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.statistics.StatisticsHelper;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.ServerAddress;

/**
 * The app's distribution channel and its update check. The channel is the first line of the
 * asset "channel" ("google", "amazon", "tstore"; "hd" in it marks the tablet edition). At start
 * startUpdateProcess posts the usage statistics on a background thread and, when the user lets
 * the app check for updates, asks the update server for a newer version; when there is one, the
 * update dialog is shown on the main screen. The check's reply also brings a campaign, posted as
 * its notification when its id is new, and the pinned apps of the categories page. updateFE
 * fetches the new package from the server and opens the installer, or opens the app's market page.
 */
public class FeUpdater {

	private static final String CHANNEL_ASSET = "channel";

	/** The distribution channel, "" until read. */
	public static String DIS_CHANNEL = "";

	/** What the newer version brings, as the server tells it; null when there is none. */
	public String whatsNew;
	/** True when the newer version is fetched from the server's address, not from a market. */
	public boolean upFromServer;
	/** The campaign the check brought, whose popup the main screen shows; null when none. */
	public FeMarketRunnable.FeMarketInfo marketInfo;

	private final Context mContext;
	private int mNewVersion;
	private String mNewVersionName;
	private String mDownloadUrl;

	private FeUpdater(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
	}

	/**
	 * Reads DIS_CHANNEL from the channel asset.
	 */
	public static void getDischannelByAsset(Context context) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets()
					.open(CHANNEL_ASSET), "UTF-8"));
			try {
				String line = reader.readLine();
				DIS_CHANNEL = line == null ? "" : line.trim();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			DIS_CHANNEL = "";
		}
	}

	/** The tablet edition. */
	public static boolean isHD() {
		return DIS_CHANNEL.toLowerCase().contains("hd");
	}

	public static boolean isDisChannelAmazon() {
		return DIS_CHANNEL.toLowerCase().startsWith("amazon");
	}

	public static boolean isDisChannelTstore() {
		return DIS_CHANNEL.toLowerCase().startsWith("tstore");
	}

	/**
	 * Starts the start-up work on a background thread (statistics, then the update check when
	 * the settings allow it) and returns the updater that holds the check's result.
	 */
	public static FeUpdater startUpdateProcess(Context context) {
		final FeUpdater updater = new FeUpdater(context);
		final FileExpertSettings settings = FeApp.getSettings() != null ? FeApp.getSettings()
				: new FileExpertSettings(context);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!NetworkUtil.isConnectedToNetwork(updater.mContext))
					return;
				StatisticsHelper.sendReport();
				if (settings.isCheckUpdate() && updater.checkUpdate())
					updater.askForUpdate();
			}
		}, "FeUpdater");
		thread.setDaemon(true);
		thread.start();
		return updater;
	}

	/**
	 * Asks the update server for a version newer than this one; true when there is one.
	 */
	private boolean checkUpdate() {
		try {
			JSONObject json = new JSONObject();
			json.put("Type", "update");
			json.put("Version", FeUtil.getVersionCodeInt(mContext));
			json.put("Channel", DIS_CHANNEL);
			json.put("Language", mContext.getString(R.string.language));
			json.put("Device", FeUtil.getSendToServerDeviceId(mContext));
			JSONObject result = sendJsonAndGetResultJson(json);
			if (result == null || result.optInt("Status") != 200)
				return false;
			readCampaign(result.optJSONObject("Activity"));
			Pin.getPins(result.optJSONArray("Pins"), mContext);
			if (result.optInt("Update") != 1)
				return false;
			mNewVersion = result.optInt("Version");
			mNewVersionName = result.optString("VersionName");
			whatsNew = result.optString("WhatsNew", null);
			mDownloadUrl = result.optString("Url", null);
			upFromServer = !TextUtils.isEmpty(mDownloadUrl);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Posts a campaign whose id is new to the main screen, when it is there.
	 */
	private void readCampaign(JSONObject json) {
		FileLister lister = FileLister.getInstance();
		if (json == null || lister == null || json.optInt("Id") == FeApp.getSettings().getActivityId())
			return;
		marketInfo = new FeMarketRunnable.FeMarketInfo();
		marketInfo.id = json.optInt("Id");
		marketInfo.code = json.optString("Code");
		marketInfo.name = json.optString("Name");
		marketInfo.desc = json.optString("Desc");
		lister.runOnUiThread(new FeMarketRunnable(marketInfo, lister));
	}

	/**
	 * Shows the update dialog on the main screen, when it is there.
	 */
	private void askForUpdate() {
		final FileLister lister = FileLister.getInstance();
		if (lister == null)
			return;
		lister.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!lister.isFinishing())
					FeDialog.ask4UpdateFE(lister);
			}
		});
	}

	/**
	 * Where the newer version is fetched from; null when the server gave no address.
	 */
	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	/**
	 * Tells the update server, on a background thread, that the user took the update offered.
	 */
	public void recordMsg() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject();
					json.put("Type", "updateaccepted");
					json.put("Version", FeUtil.getVersionCodeInt(mContext));
					json.put("NewVersion", mNewVersion);
					json.put("NewVersionName", mNewVersionName);
					json.put("Channel", DIS_CHANNEL);
					json.put("Device", FeUtil.getSendToServerDeviceId(mContext));
					sendJsonAndGetResultJson(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * The report of a campaign entry: the campaign id and what the user typed.
	 */
	public JSONObject generateReportJson(int id, String input) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Type", "activity");
		json.put("Id", id);
		json.put("Input", input);
		json.put("Version", FeUtil.getVersionCodeInt(mContext));
		json.put("Channel", DIS_CHANNEL);
		json.put("Device", FeUtil.getSendToServerDeviceId(mContext));
		String user = FeApp.getSettings() == null ? null : FeApp.getSettings().getUsername();
		json.put("Account", user == null ? "" : user);
		return json;
	}

	/**
	 * Posts json to the update server (ServerAddress.getServiceAddress); its reply, or null. It
	 * blocks on the network.
	 */
	public static JSONObject sendJsonAndGetResultJson(JSONObject json) {
		return NetworkUtil.postJsonThenGetResultJson(
				ServerAddress.getServiceAddress(FeApp.getInstance()), null, json, false);
	}

	/**
	 * Gets the new version: from the server's url into the installer when fromServer (force
	 * keeps the user from cancelling the download), else from the channel's market page.
	 */
	public static void updateFE(Activity activity, String url, boolean force, boolean fromServer) {
		if (fromServer && !TextUtils.isEmpty(url) && activity instanceof FileLister) {
			FileLister.isForceUpdateProgressDialog = force;
			new UpdateProgressTask((FileLister) activity, url).execute();
			return;
		}
		String market = "market://details?id=" + activity.getPackageName();
		if (isDisChannelAmazon())
			market = "http://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market)));
		} catch (ActivityNotFoundException e) {
			FeUtil.showToast(activity, R.string.no_market);
		}
	}
}
