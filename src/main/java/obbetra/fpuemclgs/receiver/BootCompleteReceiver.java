package obbetra.fpuemclgs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valvolio.downloader.DownloadMain;
import com.valvolio.downloader.DownloaderService;

import java.util.Set;

import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.FePackage;

/**
 * 开机加载。
 * 
 */
public class BootCompleteReceiver extends BroadcastReceiver
{

	static final String action_boot = "android.intent.action.BOOT_COMPLETED"; // Boot
	static final String action_netchange = "android.net.conn.CONNECTIVITY_CHANGE";
	// 上次的网络状态：0 无连接，1 wifi，2 移动网络
	private static int sLastNetwork = -1;
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Runs for every received broadcast, before the action is checked.
		FePackage.startAppSearch(context, false); // 扫描安装列表，不显示进度
		// Only connectivity changes go past here. A boot broadcast only triggers the scan above.
		if (!intent.getAction().equals(action_boot) && intent.getAction().equals(action_netchange))
		{
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isConnected())
			{
				FileExpertSettings settings = new FileExpertSettings(context);
				if (info.getType() == ConnectivityManager.TYPE_MOBILE)
				{
					// sLastNetwork is static, so it keeps the last state across broadcasts. A repeated
					// broadcast of the same network type does nothing. Its start value of -1 makes
					// the first broadcast always act.
					if (sLastNetwork != 2)
					{
						// With the Wi-Fi-only setting on, moving to mobile stops unfinished
						// downloads, and reaching Wi-Fi restarts them; with it off, any connection
						// after a loss restarts them.
						if (settings.getDownloadWifiLimit())
						{
							stopDownload(); // 需要wifi情况下才可以下载
						}
						else if (sLastNetwork == 0)
						{
							startDownload();
						}
						sLastNetwork = 2;
					}
				}
				else if (info.getType() == ConnectivityManager.TYPE_WIFI)
				{
					if (sLastNetwork != 1)
					{
						if (settings.getDownloadWifiLimit() || sLastNetwork == 0)
						{
							startDownload(); // 可以继续下载
						}
						sLastNetwork = 1;
					}
				}
			}
			else
			{
				if (sLastNetwork != 0)
				{
					// Losing the connection stops downloads whatever the setting is.
					stopDownload();
					sLastNetwork = 0;
				}
			}
		}
	}

	/**
	 * Works on every unfinished download. A null or empty map does nothing.
	 */
	public void stopDownload()
	{
		java.util.Map<String, DownloadMain> map = DownloaderService.getUnFinishedMap();
		if (map != null && map.size() > 0)
		{
			Set<String> set = map.keySet();
			for (String key : set)
			{
				DownloaderService.stopBackgroudTask(true, key, map.get(key).getReasourceUrl());
			}
		}
	}

	/**
	 * 开始下载
	 */
	public void startDownload()
	{
		java.util.Map<String, DownloadMain> map = DownloaderService.getUnFinishedMap();
		if (map != null && map.size() > 0)
		{
			Set<String> set = map.keySet();
			for (String key : set)
			{
				DownloaderService.restartBackgroudTask(key, map.get(key).getReasourceUrl());
			}
		}
	}

}
