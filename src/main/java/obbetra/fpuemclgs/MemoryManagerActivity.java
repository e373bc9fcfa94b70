/*
 * Lists the other apps that are running, each with the memory its processes take, and lets the
 * user end an app's background processes. load() fills the shared mApps list from
 * listRunningApps() and writes the free and total memory into the summary. AppAdapter draws its
 * rows straight from mApps. Each row's End button calls endApp(), which ends the app and then
 * calls load() again, so the list and the summary show the state after the kill.
 */
package obbetra.fpuemclgs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

import obbetra.fpuemclgs.util.FeUtil;

/**
 * The memory manager: the apps running now (other than this one), with the memory each takes,
 * and the free memory of the device. "End" ends an app's background processes.
 */
public class MemoryManagerActivity extends Activity {

	private ActivityManager mActivityManager;
	/**
	 * Shared with AppAdapter, which reads it for its count and rows; load() clears and refills it
	 * in place, then notifies the adapter.
	 */
	private final List<RunningApp> mApps = new ArrayList<RunningApp>();
	private AppAdapter mAdapter;
	private TextView mSummary;

	/**
	 * One running app: its package and the processes it has.
	 */
	static class RunningApp {
		String packageName;
		CharSequence label;
		Drawable icon;
		final List<Integer> pids = new ArrayList<Integer>();
		long memoryKb;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memory_manager);
		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		mSummary = (TextView) findViewById(R.id.memory_summary);
		ListView list = (ListView) findViewById(R.id.memory_list);
		mAdapter = new AppAdapter();
		list.setAdapter(mAdapter);
		load();
	}

	/**
	 * Lists the running apps again and shows the free memory.
	 */
	void load() {
		// Cleared before refilling so that apps which stopped since the last load drop out of the
		// list.
		mApps.clear();
		mApps.addAll(listRunningApps());
		mAdapter.notifyDataSetChanged();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		mActivityManager.getMemoryInfo(info);
		// The third format argument counts apps, not processes: each app groups all of its pids.
		mSummary.setText(getString(R.string.memory_summary, FeUtil.getPrettyFileSize(info.availMem),
				FeUtil.getPrettyFileSize(info.totalMem), mApps.size()));
	}

	/**
	 * The running processes grouped by the app they belong to, this app left out.
	 */
	private List<RunningApp> listRunningApps() {
		PackageManager pm = getPackageManager();
		// Keyed by package, so every process whose first package matches joins one entry; the
		// linked map keeps the order in which the system listed the first process of each app.
		Map<String, RunningApp> apps = new LinkedHashMap<String, RunningApp>();
		List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager
				.getRunningAppProcesses();
		if (processes == null)
			return new ArrayList<RunningApp>();
		for (ActivityManager.RunningAppProcessInfo p : processes) {
			// A process's first listed package names its app; when it lists none, the process name
			// stands in, so a process without packages still gets a row.
			String pkg = p.pkgList != null && p.pkgList.length > 0 ? p.pkgList[0] : p.processName;
			if (pkg == null || pkg.equals(getPackageName()))
				continue;
			RunningApp app = apps.get(pkg);
			if (app == null) {
				app = new RunningApp();
				app.packageName = pkg;
				try {
					ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
					app.label = pm.getApplicationLabel(ai);
					app.icon = pm.getApplicationIcon(ai);
				} catch (PackageManager.NameNotFoundException e) {
					app.label = pkg;
				}
				apps.put(pkg, app);
			}
			app.pids.add(p.pid);
		}
		// Memory is summed only after all pids are grouped, so each app costs one
		// getProcessMemoryInfo call; an app with pids 101 and 205 gets the PSS of both added.
		for (RunningApp app : apps.values())
			app.memoryKb = getMemoryKb(app.pids);
		return new ArrayList<RunningApp>(apps.values());
	}

	/**
	 * The memory (PSS, in KB) the processes take; 0 when the system does not tell.
	 */
	private long getMemoryKb(List<Integer> pids) {
		int[] ids = new int[pids.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = pids.get(i);
		long total = 0;
		try {
			// One MemoryInfo comes back for each pid passed, and the loop adds all their total PSS
			// values, so the result is the app's sum in KB.
			Debug.MemoryInfo[] infos = mActivityManager.getProcessMemoryInfo(ids);
			if (infos != null) {
				for (Debug.MemoryInfo mi : infos)
					total += mi.getTotalPss();
			}
		} catch (RuntimeException e) {
			// A failing call reports 0 for the whole app, not a partial sum.
			return 0;
		}
		return total;
	}

	/**
	 * Ends the app's background processes and lists the apps again.
	 */
	void endApp(RunningApp app) {
		mActivityManager.killBackgroundProcesses(app.packageName);
		Toast.makeText(this, getString(R.string.memory_app_ended, app.label), Toast.LENGTH_SHORT)
				.show();
		load();
	}

	private class AppAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mApps.size();
		}

		@Override
		public Object getItem(int position) {
			return mApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, as the list is rebuilt whole on each load.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(MemoryManagerActivity.this).inflate(
						R.layout.memory_item, parent, false);
			final RunningApp app = mApps.get(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.memory_item_icon);
			// Both branches set the icon because a reused row may still show the previous app's
			// icon.
			if (app.icon != null)
				icon.setImageDrawable(app.icon);
			else
				icon.setImageResource(R.drawable.img_class_apk_icon);
			((TextView) convertView.findViewById(R.id.memory_item_name)).setText(app.label);
			((TextView) convertView.findViewById(R.id.memory_item_info)).setText(getString(
					R.string.memory_item_info, FeUtil.getPrettyFileSize(app.memoryKb * 1024),
					app.pids.size()));
			Button end = (Button) convertView.findViewById(R.id.memory_item_end);
			// A new listener is set on every bind so that a reused row's button ends the app now
			// shown in it, not the one it showed before.
			end.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					endApp(app);
				}
			});
			return convertView;
		}
	}
}
