/*
 * Draws the photo rows and grid cells for PhotosDataProvider and titles the tab with the
 * all-photos string. List rows show the name plus a size and modified-time line unless the list is
 * in simple mode. Both layouts pass the default gallery icon and the position to
 * processThumbnails. getThumb serves thumbnails from the lister's LRU cache keyed by path, and
 * builds and stores one on a miss.
 */
package obbetra.fpuemclgs.dataprovider.clss.pic.classification.photos;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.base.ThumbDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;
import obbetra.fpuemclgs.thumbnail.ThumbnailUtils;
import obbetra.fpuemclgs.util.FeUtil;

public class PhotosDataViewProvider extends ThumbDataViewProviderBase {

	@Override
	public String getReadablePath() {
		return getLister().getString(R.string.pic_all_photos);
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.pic_all_photos);
	}

	@Override
	public void fillListItemView(LegacyDataViewProviderBase.ListViewHolder vh, int position) {

		PhotosDataProvider mdp = (PhotosDataProvider) getDataSource();
		try {

			// getFile gives null for positions past the list end, and then only the info line is
			// hidden; the text and icon keep whatever the reused view held.
			File file = mdp.getFile(position);
			if (file != null) {
				if (!isSimpleList()) {
					vh.tv_file_info.setVisibility(View.VISIBLE);
					// Shows the pretty size and the modified time joined by " | ".
					vh.tv_file_info.setText(new StringBuilder(FeUtil
							.getPrettyFileSize(file.length()))
							.append(" | ")
							.append(FeUtil.getLastModifiedString(file
									.lastModified())).toString());
				} else {
					vh.tv_file_info.setVisibility(View.GONE);
				}

				vh.tv.setText(mdp.getName(position));
				processThumbnails(getLister().getResources().getDrawable(
						R.drawable.img_class_gallery_icon), vh.iv, position);
			} else {
				vh.tv_file_info.setVisibility(View.GONE);
			}
		} catch (FileNotFoundException e) {
			vh.tv_file_info.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	@Override
	public void fillGridItemView(LegacyDataViewProviderBase.GridViewHolder vh, int position) {
		vh.tv.setText(getDataSource().getName(position));
		processThumbnails(getLister().getResources().getDrawable(
				R.drawable.img_class_gallery_icon), vh.iv, position);
	}

	@Override
	public Drawable getThumb(String path) {
		Drawable d = getLister().getLruCache().get(path);
		if (d == null) {
			try {
				// Throwable is caught so that any failure, even running out of memory, falls back
				// to the default icon, which is then cached under this path so it is not retried.
				d = ThumbnailUtils.getImageThumb(getLister(), path);
			} catch (Throwable e) {
				d = getLister().getResources().getDrawable(
						R.drawable.img_class_gallery_icon);
			}
			// A null thumbnail is not cached, so the next call for that path tries again.
			if (d != null) {
				getLister().getLruCache().put(path, d);
			} else {
				d = null;
			}
		}
		return d;
	}

	@Override
	public int getMenuBarId() {
		return MenuListenerManager.MenuId.CLASS_MODE;
	}

}
