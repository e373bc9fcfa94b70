package obbetra.fpuemclgs.dataprovider.base;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FePathDataProvider;
import obbetra.fpuemclgs.pagertab.client.search.DefaultSearchClient;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.toolbar.AbstractLegacyToolbarClient;

/**
 * Base of the list pages: the rows come from gotoDir, the paired view provider draws them, and the
 * selection, sort and order are kept here.
 */
public abstract class LegacyDataProviderBase implements FeDataProvider {

	public LegacyPageData mPageData;
	public FileLister mLister;
	private final LegacyDataViewProviderBase mViewProvider;
	private final Set<Integer> mMulResult = new TreeSet<Integer>();
	private int mDataCount;
	private int mSortMode = R.string.sort_by_name;
	private int mOrderMode;
	private DefaultSearchClient mSearchClient;
	private AbstractLegacyToolbarClient mToolbarClient;

	public LegacyDataProviderBase(LegacyPageData<?> pageData, LegacyDataViewProviderBase viewProvider) {
		mPageData = pageData;
		mLister = pageData != null ? pageData.getLister() : FileLister.getInstance();
		mViewProvider = viewProvider;
		viewProvider.setDataSource(this);
	}

	/**
	 * Fills the rows for path and returns their count, or -1 when nothing can be listed.
	 */
	public abstract int gotoDir(String path, DIR_ENTER_MODE mode);

	public int gotoDir(String path, DIR_ENTER_MODE mode, boolean callFromPullToRefresh) {
		return gotoDir(path, mode);
	}

	/**
	 * Enters path, sorts the rows and builds their names (getName reads them); on a refresh the
	 * media pages query again and the ticked rows stay ticked by their path (or name).
	 */
	public int load(String path, DIR_ENTER_MODE mode, boolean callFromPullToRefresh) {
		List<String> ticked = new ArrayList<String>();
		if (mode == DIR_ENTER_MODE.REFRESH) {
			mLister.myDocData = null;
			for (Integer pos : mMulResult)
				ticked.add(getRowKey(pos));
		}
		mMulResult.clear();
		int count = gotoDir(path, mode, callFromPullToRefresh);
		if (count > 0)
			sortResultIfNeeded();
		getContentsNames();
		mDataCount = Math.max(count, 0);
		for (int i = 0; i < mDataCount && !ticked.isEmpty(); i++) {
			if (ticked.remove(getRowKey(i)))
				mMulResult.add(i);
		}
		return count;
	}

	/**
	 * The row's path on a page of paths, else its name.
	 */
	private String getRowKey(int pos) {
		return this instanceof FePathDataProvider ? ((FePathDataProvider) this).getPath(pos)
				: getName(pos);
	}

	@Override
	public abstract boolean isNeedBackgroudRunning();

	@Override
	public abstract int getHandleMode();

	public abstract List<String> getContentsNames();

	public abstract String getName(int pos);

	/**
	 * A long press selects the row.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		setChecked(pos, true);
		return true;
	}

	public abstract void onItemClick(AdapterView<?> parent, View view, int pos, long id);

	public void sortResultIfNeeded() {
	}

	/**
	 * Folders before files, then by the sort mode: name, size or last modified.
	 */
	public Comparator<FeLogicFile> getFeLogicFileComparator() {
		final int smode = getSortMode();
		return new Comparator<FeLogicFile>() {
			@Override
			public int compare(FeLogicFile a, FeLogicFile b) {
				if (a.getType() != b.getType())
					return b.getType() - a.getType();
				int res = 0;
				if (smode == R.string.sort_by_size) {
					res = Long.valueOf(a.length()).compareTo(b.length());
				} else if (smode == R.string.sort_by_last_modify) {
					res = Long.valueOf(a.lastModified()).compareTo(b.lastModified());
				}
				return res != 0 ? res : a.getName().compareToIgnoreCase(b.getName());
			}
		};
	}

	/**
	 * Called when the sort, order or view settings change.
	 */
	public void onSettingsChanged() {
		sortResultIfNeeded();
	}

	/**
	 * 1 = reversed.
	 */
	public int getOrderMode() {
		return mOrderMode;
	}

	public void setOrderMode(int orderMode) {
		mOrderMode = orderMode;
	}

	/**
	 * An R.string.sort_by_* id.
	 */
	public int getSortMode() {
		return mSortMode;
	}

	public void setSortMode(int sortMode) {
		mSortMode = sortMode;
	}

	/**
	 * 1 = list, 2 = grid.
	 */
	public int getListMode() {
		return FeApp.getSettings().getFeViewMode();
	}

	public void setChecked(int pos, boolean checked) {
		if (checked)
			mMulResult.add(pos);
		else
			mMulResult.remove(pos);
	}

	public boolean isChecked(int pos) {
		return mMulResult.contains(pos);
	}

	public Set<Integer> getMulResult() {
		return mMulResult;
	}

	public void selectAll() {
		for (int i = 0; i < mDataCount; i++)
			mMulResult.add(i);
	}

	@Override
	public void deselectAll() {
		mMulResult.clear();
	}

	public int getDataCount() {
		return mDataCount;
	}

	@Override
	public FileLister getLister() {
		return mLister;
	}

	/**
	 * Called from the worker thread of a copy, cut or delete: the list is redrawn on the UI thread.
	 */
	@Override
	public void onOperationDone(int code) {
		mLister.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLister.refresh();
			}
		});
	}

	public LegacyDataViewProviderBase getViewProvider() {
		return mViewProvider;
	}

	public DefaultSearchClient getSearchClient() {
		return mSearchClient;
	}

	public void setSearchClient(DefaultSearchClient searchClient) {
		mSearchClient = searchClient;
	}

	public AbstractLegacyToolbarClient getToolbarClient() {
		return mToolbarClient;
	}

	public void setToolbarClient(AbstractLegacyToolbarClient toolbarClient) {
		mToolbarClient = toolbarClient;
	}

	/**
	 * Turns a comparator round, for order mode 1.
	 */
	public static class ReverseComparator implements Comparator<FeLogicFile> {
		private final Comparator<FeLogicFile> mComparator;

		public ReverseComparator(Comparator<FeLogicFile> comparator) {
			mComparator = comparator;
		}

		@Override
		public int compare(FeLogicFile a, FeLogicFile b) {
			return mComparator.compare(b, a);
		}
	}
}
