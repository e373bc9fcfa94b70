/*
 * Draws the quick-send root rows by asking QuickSendDataProvider for the name and icon at each
 * position. It builds the path bar from the sizes QuickSend holds, or shows only the tab name when
 * those sizes are unknown.
 */
package obbetra.fpuemclgs.dataprovider.quicksend;

import android.view.View;

import com.valvolio.quicksend.QuickSend;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Rows of the quick-send root; the path shows the space used of the space allowed.
 */
public class QuickSendDataViewProvider extends LegacyDataViewProviderBase {

	@Override
	public String getReadablePath() {
		// A negative maximum is treated as "no figures known", so only the tab name shows.
		if (QuickSend.getMaxSize() < 0)
			return getTabName();
		// Both byte counts go through getPrettyFileSize before they fill the used and allowed
		// slots of quick_send_space.
		return getLister().getString(R.string.quick_send_space, FeUtil.getPrettyFileSize(QuickSend
				.getTotalSize()), FeUtil.getPrettyFileSize(QuickSend.getMaxSize()));
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.quick_send);
	}

	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.DEFAULT_MENU;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		QuickSendDataProvider p = (QuickSendDataProvider) getDataSource();
		holder.tv.setText(p.getName(position));
		// The root rows carry no size or date, so the info line is hidden; reused holders would
		// otherwise keep another page's text.
		holder.tv_file_info.setVisibility(View.GONE);
		holder.iv.setImageResource(p.getDrawableId(position));
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		QuickSendDataProvider p = (QuickSendDataProvider) getDataSource();
		holder.tv.setText(p.getName(position));
		holder.iv.setImageResource(p.getDrawableId(position));
	}
}
