package obbetra.fpuemclgs.dataprovider.GCloud;

import android.view.View;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;

/**
 * Tab for the GCloud root. The tab name is the fixed GCloud label; the path bar shows the space
 * used of the space allowed, and is hidden while that is not known.
 */
public class GCloudViewProvider extends LegacyDataViewProviderBase {

	@Override
	public String getReadablePath() {
		String space = ((GCloudDataProvider) getDataSource()).getSpace();
		return space != null ? space : getLister().getString(R.string.GCloud);
	}

	@Override
	public boolean shouldShowPath() {
		return ((GCloudDataProvider) getDataSource()).getSpace() != null;
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.GCloud);
	}

	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.CLOUDBACKUP;
	}

	@Override
	public void fillListItemView(ListViewHolder lvh, int position) {
		// The data source must be a GCloudDataProvider; any other type throws ClassCastException
		// here.
		final GCloudDataProvider dc = (GCloudDataProvider)getDataSource();
		lvh.ctv_fav.setVisibility(View.GONE);
		lvh.tv.setText(dc.getName(position));
		lvh.iv.setImageResource(dc.getDrawableId(position));
	}

	@Override
	public void fillGridItemView(GridViewHolder gvh, int position) {
		final GCloudDataProvider dc = (GCloudDataProvider)getDataSource();
		gvh.tv.setText(dc.getName(position));
		gvh.iv.setImageResource(dc.getDrawableId(position));
	}

}
