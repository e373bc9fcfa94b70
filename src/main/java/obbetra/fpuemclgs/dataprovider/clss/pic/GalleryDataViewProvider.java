/*
 * Draws the gallery category rows in list and grid layouts and titles the tab with the gallery
 * string. Each row's text comes from display, which looks up the name at that position in
 * GalleryDataProvider and appends a stored count. Its icon comes from getClassImageResource at the
 * same position.
 */
package obbetra.fpuemclgs.dataprovider.clss.pic;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;
import obbetra.fpuemclgs.settings.FileExpertSettings;

public class GalleryDataViewProvider extends LegacyDataViewProviderBase {

	@Override
	public String getReadablePath() {
		return getLister().getString(R.string.gallery);
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.gallery);
	}

	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.DEFAULT_MENU;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		// The cast requires the data source to be a GalleryDataProvider, and getName requires its
		// names list to be loaded already.
		GalleryDataProvider provider = (GalleryDataProvider) getDataSource();
		holder.tv.setText(display(provider, position));
		holder.iv.setImageDrawable(getLister().getResources().getDrawable(
				provider.getClassImageResource(position)));
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		GalleryDataProvider provider = (GalleryDataProvider) getDataSource();
		holder.tv.setText(display(provider, position));
		holder.iv.setImageDrawable(getLister().getResources().getDrawable(
				provider.getClassImageResource(position)));
	}

	// Appends the stored item count of the category to its name
	public String display(GalleryDataProvider provider, int pos) {
		FileExpertSettings mSetting = FeApp.getSettings();

		String name = provider.getName(pos);
		int count = 0;
		// Labels are matched by their localized text, so a name equal to neither string keeps
		// count 0 and is shown as "name(0)".
		if (name.equals(getLister().getString(R.string.pic_all_photos))) {
			count = mSetting.getPic_class_photo_Count();
		} else if (name.equals(getLister()
				.getString(R.string.pic_other_pictures))) {
			count = mSetting.getPic_class_picture_Count();
		}
		// The photo count is written by PhotosDataProvider.gotoDir, so a stored 12 gives
		// "name(12)", while a negative stored count leaves the name bare.
		if (count >= 0) {
			name += "(" + count + ")";
		}
		return name;
	}

}
