/*
 * Shows the two fixed video categories, local and YouTube, as a small menu page and sends each tap
 * to the matching page. Each row of video_kinds holds a category's title resource, handle mode and
 * icon resource. An item's position is its row index in that table, and gotoDir, getContentsNames,
 * onItemClick and getClassImageResource all rely on that.
 */
package obbetra.fpuemclgs.dataprovider.clss.video;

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
import obbetra.fpuemclgs.dataprovider.clss.video.youtube.YoutubePageData;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.statistics.StatisticsHelper;
import obbetra.fpuemclgs.util.NetworkUtil;

public class VideoDataProvider extends LegacyDataProviderBase {

	public static final String localVideoUrl = "class_video_local";
	// name, handle mode, icon
	private static int[][] video_kinds = new int[][] {
		{ R.string.video_local, Mode.CLASS_VIDEO_LOCAL, R.drawable.img_local_video_icon},
		{ R.string.video_youtube, Mode.CLASS_VIDEO_YOUTUBE, R.drawable.img_sub_youtube_video_icon},
	};

	private List<String> names = new ArrayList<String>();

	public VideoDataProvider(LegacyPageData pageData,
			DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		// The tree nodes are added only when the tree was clicked and the move is not a back
		// navigation, so going back does not add the two nodes again; the returned count is always
		// the number of table rows, 2.
		if(mPageData.getFragment().mTreeClicked && mode != DIR_ENTER_MODE.BACK){
			mPageData.getFragment().addTreeNode(video_kinds[0][0], video_kinds[0][1], video_kinds[0][2], localVideoUrl);
			mPageData.getFragment().addTreeNode(video_kinds[1][0], video_kinds[1][1], video_kinds[1][2], "");
		}
		return video_kinds.length;
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.CLASS_VIDEO_MODE;
	}

	@Override
	public List<String> getContentsNames() {
		Context c = getLister();
		// The names are cleared and rebuilt from string resources on each call, so getName can
		// only answer for positions once this has run.
		if (names.size() > 0) {
			names.clear();
		}
		String name;
		for (int[] kind : video_kinds) {
			name = c.getString(kind[0]);
			names.add(name);
		}
		return names;
	}

	@Override
	public String getName(int position) {
		return names.get(position);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// The mode stored in the row, not the raw position, picks the action, so reordering
		// video_kinds keeps each click tied to its own row.
		int mode = video_kinds[position][1];
		if (mode == Mode.CLASS_VIDEO_LOCAL) {
			StatisticsHelper.recordMenuClick(55);
			mPageData.gotoDirGeneric(localVideoUrl, mode);
		}else if (mode == Mode.CLASS_VIDEO_YOUTUBE) {
			StatisticsHelper.recordMenuClick(54);
			// The YouTube page is pushed only when this network check returns true; the
			// no-connection text is passed so the check has a message to show.
			if (NetworkUtil.showNetworkWarningIfPossibile(getLister(),
					getLister().getString(R.string.network_no_connection), null,
					null)) {
				mPageData.getFragment().pushPageData(new YoutubePageData());
			}
		}
	}

	@Override
	public void onSettingsChanged() {
		super.onSettingsChanged();
	}

	public int getClassImageResource(int position) {
		return video_kinds[position][2];
	}

}
