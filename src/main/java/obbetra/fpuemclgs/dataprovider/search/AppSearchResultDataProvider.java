/*
 * Builds the app search results by listing the installed apps through FePackage, keeping those
 * whose label contains the url's keyword, and recording each kept app's label by package name.
 * Sorting, the row names and the view provider all read these two collections by position. A tap
 * asks the package manager for a launch intent.
 */
package obbetra.fpuemclgs.dataprovider.search;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FePackage;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The app search results page (mode 31): the installed apps whose label contains the keyword of
 * the url (see SearchResultDataProvider.buildUrl), ignoring case. A tap starts the app.
 */
public class AppSearchResultDataProvider extends LegacyDataProviderBase {

	private final List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
	/**
	 * This map is filled together with apps, so every app in the list has a label under its
	 * package name.
	 */
	private final Map<String, String> labels = new HashMap<String, String>();
	private String mKeyword = "";

	public AppSearchResultDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
	}

	@Override
	public int gotoDir(String url, DIR_ENTER_MODE mode) {
		mKeyword = SearchResultDataProvider.getKeyword(url);
		// Both collections are cleared first, so a failed listing leaves an empty page rather than
		// the previous results.
		apps.clear();
		labels.clear();
		PackageManager pm = getLister().getPackageManager();
		List<ApplicationInfo> all = FePackage.listAllApplications(pm, false);
		if (all == null)
			return -1;
		// Both sides are lower-cased with the default locale; an empty keyword matches every app,
		// since every string contains the empty string.
		String key = mKeyword.toLowerCase();
		for (ApplicationInfo ai : all) {
			String label = String.valueOf(pm.getApplicationLabel(ai));
			if (label.toLowerCase().contains(key)) {
				apps.add(ai);
				labels.put(ai.packageName, label);
			}
		}
		return apps.size();
	}

	/**
	 * By label, reversed for order mode 1.
	 */
	@Override
	public void sortResultIfNeeded() {
		// Example: with order mode 1 the sign is -1, so comparing the labels "alpha" and "Beta"
		// gives a negative value that flips to positive and puts Beta first.
		final int sign = getOrderMode() == 1 ? -1 : 1;
		Collections.sort(apps, new Comparator<ApplicationInfo>() {
			@Override
			public int compare(ApplicationInfo a, ApplicationInfo b) {
				return sign * labels.get(a.packageName).compareToIgnoreCase(labels.get(b.packageName));
			}
		});
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return true;
	}

	@Override
	public int getHandleMode() {
		return Mode.APP_SEARCH_MODE;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		for (ApplicationInfo ai : apps)
			names.add(labels.get(ai.packageName));
		return names;
	}

	@Override
	public String getName(int pos) {
		return labels.get(apps.get(pos).packageName);
	}

	public ApplicationInfo getApp(int pos) {
		return apps.get(pos);
	}

	public String getKeyword() {
		return mKeyword;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent launch = getLister().getPackageManager().getLaunchIntentForPackage(
				apps.get(pos).packageName);
		// Apps without a launch intent show a toast instead of starting.
		if (launch == null) {
			FeUtil.showToast(getLister(), R.string.app_cannot_start);
			return;
		}
		getLister().startActivity(launch);
	}
}
