package obbetra.fpuemclgs.dataprovider.tool;

import android.view.View;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;

/**
 * Rows of the tools tab: icon and name.
 */
public class ToolDataViewProvider extends LegacyDataViewProviderBase {

	@Override
	public String getReadablePath() {
		return getLister().getString(R.string.tools);
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.tools);
	}

	@Override
	public boolean shouldShowPath() {
		return false;
	}

	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.DEFAULT_MENU;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		holder.tv.setText(getDataSource().getName(position));
		holder.tv_file_info.setVisibility(View.GONE);
		holder.iv.setImageResource(((ToolDataProvider) getDataSource()).getIcon(position));
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		holder.tv.setText(getDataSource().getName(position));
		holder.iv.setImageResource(((ToolDataProvider) getDataSource()).getIcon(position));
	}
}
