/*
 * Supplies the title, menu bar and item views for the video category page. Each list or grid cell
 * gets a fixed label and the icon that VideoDataProvider returns for that position.
 */
package obbetra.fpuemclgs.dataprovider.clss.video;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;

public class VideoDataViewProvider extends LegacyDataViewProviderBase {

	@Override
	public String getReadablePath() {
		return getLister().getString(R.string.video);
	}

	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.DEFAULT_MENU;
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.video);
	}

	@Override
	public void fillListItemView(ListViewHolder lvh, int position) {
		VideoDataProvider p = (VideoDataProvider) getDataSource();
		// Position 0 is the local row and any other position is labelled YouTube, matching the
		// two-row table in VideoDataProvider.
		if (position == 0) {
			lvh.tv.setText(R.string.video_local);
			lvh.iv.setImageDrawable(getLister().getResources().getDrawable(
					p.getClassImageResource(position)));
		} else {
			lvh.tv.setText(R.string.video_youtube);
			lvh.iv.setImageDrawable(getLister().getResources().getDrawable(
					p.getClassImageResource(position)));
		}
	}

	@Override
	public void fillGridItemView(GridViewHolder gvh, int position) {
		VideoDataProvider p = (VideoDataProvider) getDataSource();
		if (position == 0) {
			gvh.tv.setText(R.string.video_local);
			gvh.iv.setImageDrawable(getLister().getResources().getDrawable(
					p.getClassImageResource(position)));
		} else {
			gvh.tv.setText(R.string.video_youtube);
			gvh.iv.setImageDrawable(getLister().getResources().getDrawable(
					p.getClassImageResource(position)));
		}
	}

}
