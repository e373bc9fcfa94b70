package obbetra.fpuemclgs.dataprovider.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FePathDataProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.pagertab.client.search.DefaultSearchClient;
import obbetra.fpuemclgs.pagertab.pagedata.clearcatch.utils;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FePackage;

/**
 * The installed apps (mode 4), as FePackage keeps their list: label, version, size and icon; the
 * system apps too when "show all apps" is on. A row opens the app's page in the system settings;
 * the selection can be backed up or uninstalled.
 */
public class AppDataProvider extends LegacyDataProviderBase implements FePathDataProvider {

	/**
	 * One installed app.
	 */
	public static class AppItem {
		public final ApplicationInfo info;
		public final String label;
		public final String version;
		public final long size;
		public final long updateTime;

		AppItem(ApplicationInfo info, String label, String version, long size, long updateTime) {
			this.info = info;
			this.label = label;
			this.version = version;
			this.size = size;
			this.updateTime = updateTime;
		}
	}

	private List<AppItem> mApps = new ArrayList<AppItem>();

	public AppDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
		setSearchClient(new DefaultSearchClient(getLister(), this));
		setToolbarClient(new AppToolbarClient(this));
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		return gotoDir(path, mode, false);
	}

	/**
	 * Lists FePackage's app list, which the package events keep up to date; pull-to-refresh builds
	 * it anew from the package manager.
	 */
	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode, boolean callFromPullToRefresh) {
		PackageManager pm = getLister().getPackageManager();
		List<AppItem> apps = new ArrayList<AppItem>();
		for (ApplicationInfo ai : FePackage.getAppList(pm, FeApp.getSettings().isShowAllApp(),
				callFromPullToRefresh)) {
			String version = "";
			long updateTime = 0;
			try {
				PackageInfo pi = pm.getPackageInfo(ai.packageName, 0);
				if (pi.versionName != null)
					version = pi.versionName;
				updateTime = pi.lastUpdateTime;
			} catch (PackageManager.NameNotFoundException e) {
				// removed while listing
				continue;
			}
			long size = ai.sourceDir == null ? 0 : new File(ai.sourceDir).length();
			apps.add(new AppItem(ai, String.valueOf(pm.getApplicationLabel(ai)), version, size,
					updateTime));
		}
		mApps = apps;
		return mApps.size();
	}

	/**
	 * By label, APK size or last update, as the sort mode says.
	 */
	@Override
	public void sortResultIfNeeded() {
		final int sort = getSortMode();
		final boolean reverse = getOrderMode() == 1;
		Collections.sort(mApps, new Comparator<AppItem>() {
			@Override
			public int compare(AppItem a, AppItem b) {
				int res = 0;
				if (sort == R.string.sort_by_size)
					res = Long.valueOf(a.size).compareTo(b.size);
				else if (sort == R.string.sort_by_last_modify)
					res = Long.valueOf(a.updateTime).compareTo(b.updateTime);
				if (res == 0)
					res = a.label.compareToIgnoreCase(b.label);
				return reverse ? -res : res;
			}
		});
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return true;
	}

	@Override
	public int getHandleMode() {
		return Mode.APP_MODE;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		for (AppItem app : mApps)
			names.add(app.label);
		return names;
	}

	@Override
	public String getName(int pos) {
		return mApps.get(pos).label;
	}

	public AppItem getApp(int pos) {
		return pos >= 0 && pos < mApps.size() ? mApps.get(pos) : null;
	}

	/**
	 * The selected apps.
	 */
	public List<AppItem> getSelectedApps() {
		List<AppItem> apps = new ArrayList<AppItem>();
		for (Integer pos : getMulResult()) {
			if (pos < mApps.size())
				apps.add(mApps.get(pos));
		}
		return apps;
	}

	/**
	 * Opens the app's page in the system settings.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		utils.openDetails(getLister(), mApps.get(pos).info.packageName);
	}

	/**
	 * The app's APK.
	 */
	@Override
	public String getPath(int pos) {
		return mApps.get(pos).info.sourceDir;
	}

	@Override
	public String getReadablePath() {
		return getLister().getString(R.string.app_manager);
	}
}
