/*
 * Reacts to package added and removed broadcasts. It takes the package name from the intent's data
 * URI and looks it up in the current installed-application list. Changes to the app list are made
 * through FePackage on short-lived threads. On install it can also back up the app and show the
 * backup folder, reset a check flag for one package, and report pending download records saved in
 * settings. The ctx field keeps the broadcast context for the toast helpers and for the reporting
 * thread.
 */
package obbetra.fpuemclgs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.statistics.StatisticsHelper;
import obbetra.fpuemclgs.util.FePackage;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.ServerAddress;

/**
 * @ClassName: PackageActionReceiver
 * @Description: 监听系统包管理器
 */
public class PackageActionReceiver extends BroadcastReceiver
{
	/**
	 * Set on each onReceive. The toast helpers and the reporting thread read it, so they depend on
	 * onReceive having run first.
	 */
	private Context ctx;

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		ctx = context;
		Uri packageUri = intent.getData();
		// The data URI has the form "package:name". For example, "package:com.example.app" split
		// on ":" gives "com.example.app" at index 1.
		String packageName = packageUri.toString().split(":")[1]; // 获取包名
		final FileExpertSettings settings = new FileExpertSettings(context);
		PackageManager pm = context.getPackageManager();
		final List<ApplicationInfo> apps = FePackage.listAllApplications(pm, false);
		final ApplicationInfo ai = findApp(packageName, apps); // 在已安装应用列表中按包名查找应用信息

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) // 该action表示包被删除了
		{
			if (settings == null)
			{
				return;
			}
			// When the package is no longer in the installed list, a bare ApplicationInfo holding
			// only the package name is built so removeApp can still identify it.
			if (ai == null)
			{
				final ApplicationInfo removedApp = new ApplicationInfo();
				removedApp.packageName = packageName;
				new Thread()
				{
					@Override
					public void run()
					{
						FePackage.removeApp(removedApp);
					}
				}.start();
			}

			// The name stays empty when the app is not found, so the statistics record gets "" for
			// it.
			String name = "";
			if (ai != null)
			{
				name = pm.getApplicationLabel(ai).toString();
				new Thread()
				{
					@Override
					public void run()
					{
						FePackage.removeApp(ai);
					}
				}.start();
			}

			// 记录某些程序被卸载了
			StatisticsHelper.recordAiRemove(settings, name, packageName);

		}
		else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
		{

			if (ai != null)
			{
				new Thread()
				{
					@Override
					public void run()
					{
						FePackage.addApp(ai);
					}
				}.start();
			}

			// The backup runs directly on the receiver thread. The toast shows the configured
			// directory, or external storage plus "/backup_apps" when that setting is empty.
			if (settings.isAutoAppBackupEnabled() && ai != null)
			{
				String backUpPath = FePackage.getBackupPath(settings);
				FePackage.backupApp(ai, context.getPackageManager(), backUpPath);
				String path = settings.getBackUpAppDir();
				if (path.length() == 0)
				{
					path = Environment.getExternalStorageDirectory().getPath() + "/backup_apps";
				}
				showToast(ctx.getString(R.string.backup_to) + path);
			}

			if (ai != null && settings != null)
			{
				// 安装了某个应用
				StatisticsHelper.recordAiAdd(settings,  pm.getApplicationLabel(ai).toString(), packageName);

			}

			// 安装捐赠版后重置检查状态
			if (packageName.equals("com.valvolio.filexpert.donate"))
			{
				// Clears the check status stored in settings when this exact package name is
				// installed.
				settings.setCheckProkeyStatus(false);
			}
			// 统计应用下载
			tongjiInstallApp(settings, packageName);
		}
	}

	/**
	 * 统计下载应用
	 * 
	 * @param settings
	 * @param packageName
	 * 
	 * @return void
	 */
	public void tongjiInstallApp(final FileExpertSettings settings, final String packageName)
	{
		// Stored records are JSON objects with the keys Ap, An, from, Date, Channel and Id. A
		// record for this package that is under 15 minutes old is reported on a new thread. Other
		// records under 15 minutes old are copied back. All records 15 minutes old or older are
		// dropped. For example, a Date 600000 ms ago is still within the window, and one 1200000
		// ms ago is discarded.
		if (settings == null)
		{
			return;
		}
		// jsonArray的结构如下：{Ap：应用包名，An：应用名称，from：应用来源，Date：时间，Channel：渠道，Id：ID}
		String app = settings.getTongjiAppInstall();
		// With no stored records the settings value is left as it is.
		if (app.length() == 0)
		{
			return;
		}
		try
		{
			final JSONArray records = app.length() == 0 ? new JSONArray() : new JSONArray(app);
			JSONArray kept = new JSONArray();
			for (int i = 0; i < records.length(); i++)
			{
				final JSONObject record = records.getJSONObject(i);
				if (System.currentTimeMillis() - record.getLong("Date") < 900000) // 15 mins in 900000
				{
					if (record.get("Ap").equals(packageName))
					{
						new Thread()
						{
							@Override
							public void run()
							{
								try
								{
									// Runs on the background thread, so a missing key here throws
									// JSONException, which is only printed there.
									sendTongjiApp(settings, ctx, settings.getUsername(), record.getString("Channel"), record.getString("Ap"), record.getString("from"), record.getString("Id"), record.getString("An"));
								}
								catch (ClientProtocolException e)
								{
									e.printStackTrace();
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}.start();

					}
					else
					{
						JSONObject copy = new JSONObject();
						copy.put("Ap", record.getString("Ap"));
						copy.put("An", record.getString("An"));
						copy.put("from", record.getString("from"));
						copy.put("Date", record.getLong("Date"));
						copy.put("Channel", record.getString("Channel"));
						copy.put("Id", record.getString("Id"));
						kept.put(copy);
					}
				}
			}
			// The surviving records replace the stored array. Any parse or key error above jumps
			// to the catch before this point, which leaves the stored value unchanged.
			settings.setTongjiAppInstall(kept.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void showToast(int resId)
	{
		showToast(ctx.getString(resId));
	}

	public void showToast(String text)
	{
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @Title: findApp
	 * @Description: 根据包名（packageName）有序查找Application列表（apps）的元素，如果找到，则返回该元素。
	 * @param packageName
	 * @param apps
	 * @return ApplicationInfo
	 */
	private ApplicationInfo findApp(String packageName, List<ApplicationInfo> apps)
	{
		// Scans the list in order and returns the first entry whose packageName matches, or null
		// when none does.
		ApplicationInfo ai = null;
		Iterator<ApplicationInfo> iterator = apps.iterator();
		while (iterator.hasNext())
		{
			ai = iterator.next();
			if (ai.packageName.equals(packageName))
			{
				return ai;
			}
		}
		return null;
	}

	/**
	 * Sends a message of type "userdown" with PID at the top level and the app and device fields
	 * under Data. A null account is sent as an empty string. The server's reply is not used.
	 */
	private void sendTongjiApp(FileExpertSettings settings, Context context, String account, String channel, String pkg, String from, String pid, String appName) throws JSONException, ClientProtocolException, IOException
	{
		JSONObject msg = new JSONObject();
		JSONObject data = new JSONObject();
		msg.put("Type", "userdown");
		msg.put("PID", pid);
		data.put("Channel", channel);
		data.put("Pkg", pkg);
		data.put("Fn", appName);
		data.put("From", from);
		data.put("Name", FeUtil.getUniqueDeviceId(context));
		if (account == null)
		{
			data.put("Account", "");
		}
		else
		{
			data.put("Account", account);
		}
		msg.put("Data", data);
		NetworkUtil.postJsonThenGetResultJson(ServerAddress.getAppTjAddress(), null, msg, true);
	}
}
