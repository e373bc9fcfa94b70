/*
 * Fills the app search rows from AppSearchResultDataProvider by position, and titles both the tab
 * and the path bar with the searched keyword.
 */
package obbetra.fpuemclgs.dataprovider.search;

import android.content.pm.ApplicationInfo;
import android.view.View;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;

/**
 * Rows of the app search results: the app's icon, label and package name.
 */
public class AppSearchResultViewProvider extends LegacyDataViewProviderBase {

	private AppSearchResultDataProvider search() {
		return (AppSearchResultDataProvider) getDataSource();
	}

	@Override
	public String getReadablePath() {
		// The path bar shows the same text as the tab.
		return getTabName();
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.search_result_for, search().getKeyword());
	}

	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.DEFAULT_MENU;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		ApplicationInfo ai = search().getApp(position);
		holder.tv.setText(search().getName(position));
		// The simple list hides the package-name line; other list styles show it.
		if (isSimpleList()) {
			holder.tv_file_info.setVisibility(View.GONE);
		} else {
			holder.tv_file_info.setVisibility(View.VISIBLE);
			holder.tv_file_info.setText(ai.packageName);
		}
		// The icon is loaded from the package manager each time a row is filled, in both the list
		// and the grid.
		holder.iv.setImageDrawable(ai.loadIcon(getLister().getPackageManager()));
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		holder.tv.setText(search().getName(position));
		holder.iv.setImageDrawable(search().getApp(position).loadIcon(
				getLister().getPackageManager()));
	}
}
