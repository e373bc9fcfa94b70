/*
 * Presents the two fixed gallery categories, all photos and other pictures, as a list whose rows
 * come from the static gallery_kinds table, which holds a title resource, handle mode and icon for
 * each row. getContentsNames turns the titles into the shared names list, and getName reads that
 * list, so it must run first. Clicking a row records a menu statistic and hands that row's path
 * key and mode to the page data to open the category. gotoDir only adds matching tree nodes and
 * reports the table's length as the item count.
 */
package obbetra.fpuemclgs.dataprovider.clss.pic;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.statistics.StatisticsHelper;

public class GalleryDataProvider extends LegacyDataProviderBase {

	// Each entry: title string, handle mode, icon drawable
	private static int[][] gallery_kinds = new int[][] {
			{ R.string.pic_all_photos, Mode.CLASS_IMAGE_PHOTOS, R.drawable.img_local_camera },
			{ R.string.pic_other_pictures, Mode.CLASS_IMAGE_PICTURES, R.drawable.img_sub_other_pic }, };
	public static final String class_photosURL = "class_path_photo";
	public static final String class_pictureURL = "class_path_picture";

	public GalleryDataProvider(LegacyPageData pageData,DataViewProvider galleryDataViewProvider) {
		super(pageData, (LegacyDataViewProviderBase)galleryDataViewProvider);
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {

		// Tree nodes are added only after a tree click and never on back navigation, but the count
		// below is returned in every case.
		if (mPageData.getFragment().mTreeClicked&&mode!=DIR_ENTER_MODE.BACK) {
			mPageData.getFragment().addTreeNode(gallery_kinds[0][0],
					gallery_kinds[0][1], gallery_kinds[0][2], class_photosURL);
			mPageData.getFragment().addTreeNode(gallery_kinds[1][0],
					gallery_kinds[1][1], gallery_kinds[1][2], class_pictureURL);
		}

		return gallery_kinds.length;
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.CLASS_IMAGE_MODE;
	}

	/**
	 * Filled only by getContentsNames, so getName throws IndexOutOfBoundsException until that has
	 * run.
	 */
	private List<String> names = new ArrayList<String>();

	@Override
	public List<String> getContentsNames() {
		Context context = getLister();
		// The same list object is reused, so it is cleared first or repeated calls would append
		// each title again.
		if (names.size() > 0)
			names.clear();
		for (int[] kind : gallery_kinds) {
			String name = context.getString(kind[0]);
			names.add(name);
		}
		return names;

	}

	@Override
	public String getName(int index) {
		return names.get(index);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The position indexes the table directly, so the row order must match gallery_kinds:
		// position 1 gives CLASS_IMAGE_PICTURES, the key class_pictureURL and statistic id 44.
		int mode = gallery_kinds[position][1];
		String URL = "";
		if (mode == Mode.CLASS_IMAGE_PHOTOS) {
			URL = class_photosURL;
			StatisticsHelper.recordMenuClick(43);
		} else if (mode == Mode.CLASS_IMAGE_PICTURES) {
			URL = class_pictureURL;
			StatisticsHelper.recordMenuClick(44);
		}
		mPageData.gotoDirGeneric(URL, mode);
		
	}

	/**
	 * Uses the same index as getName, so each label is paired with the icon from its own table
	 * row.
	 */
	public int getClassImageResource(int index) {
		return gallery_kinds[index][2];
	}

}
