/*
 * Builds the favourites list by reading FeBookmarkMgr's bookmarks and wrapping each path as a
 * detached local file. Sorting computes one index order and applies it to both files and
 * mBookmarks, instead of sorting each list on its own. Navigation from pull-to-refresh takes the
 * same path as ordinary navigation.
 */
package obbetra.fpuemclgs.dataprovider.fav;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.bookmark.Bookmark;
import obbetra.fpuemclgs.bookmark.FeBookmarkMgr;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataProviderBase;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The favourites page (mode 2): the bookmarked files and folders. Row i is favourite i of
 * FeBookmarkMgr, which the toolbar's remove action relies on, so sorting sorts both.
 */
public class FavDataProvider extends FileListDataProviderBase {

	private List<Bookmark> mBookmarks = new ArrayList<Bookmark>();

	public FavDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp);
	}

	@Override
	protected List<FeLogicFile> listFiles(String url) {
		// Fetched again on every listing, so mBookmarks and the returned list start with the same
		// length and order.
		mBookmarks = FeBookmarkMgr.getBookmarks();
		List<FeLogicFile> list = new ArrayList<FeLogicFile>();
		for (Bookmark bm : mBookmarks)
			list.add(LocalNormalFileDataProvider.getLocalFeLogicFileInstance(bm.getPath()));
		return list;
	}

	@Override
	public int gotoDir(String url, DIR_ENTER_MODE mode, boolean callFromPullToRefresh) {
		// Ignores the pull-to-refresh flag and delegates to the two-argument gotoDir.
		return gotoDir(url, mode);
	}

	@Override
	public void sortResultIfNeeded() {
		final Comparator<FeLogicFile> comparator = getOrderMode() == 1 ? new ReverseComparator(
				getFeLogicFileComparator()) : getFeLogicFileComparator();
		// Copies are taken because files and mBookmarks are cleared before being refilled from
		// them.
		final List<FeLogicFile> oldFiles = new ArrayList<FeLogicFile>(files);
		List<Bookmark> oldBookmarks = new ArrayList<Bookmark>(mBookmarks);
		// If the two lists differ in size, the order is left untouched rather than pairing the
		// wrong entries.
		if (oldFiles.size() != oldBookmarks.size())
			return;
		Integer[] order = new Integer[oldFiles.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		// Sorts indices by the file each points to; for example, files [b, a] with bookmarks [B,
		// A] give order [1, 0], which leaves files [a, b] and bookmarks [A, B].
		Arrays.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return comparator.compare(oldFiles.get(a), oldFiles.get(b));
			}
		});
		files.clear();
		mBookmarks.clear();
		for (Integer i : order) {
			files.add(oldFiles.get(i));
			mBookmarks.add(oldBookmarks.get(i));
		}
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.BOOKMARK_MODE;
	}
}
