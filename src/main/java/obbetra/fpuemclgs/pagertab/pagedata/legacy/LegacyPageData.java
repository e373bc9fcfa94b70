/*
 * Lists what a provider gives in a list or grid view, and moves between places with a history
 * stack. gotoDirGeneric pushes the current mode and path onto mHistory, then enter builds a
 * provider through ProviderFactory and loads the new place. When that load fails, enter restores
 * the old provider and drops the pushed entry. onBackPressed pops an entry and re-enters it with
 * BACK. attach must run before onCreateView, because createListView uses mLister. The shared
 * FileAdapter reads rows and checked state from whichever provider is current.
 */
package obbetra.fpuemclgs.pagertab.pagedata.legacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.ProviderFactory;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.PageData;

/**
 * A page that lists what a provider gives, in a list or a grid by the view mode. Entering a folder
 * or a sub-page builds a new provider pair through ProviderFactory; back returns to the one before.
 */
public class LegacyPageData<T extends AbsListView> extends PageData {

	/**
	 * A single adapter for the page, handed to every list or grid that createListView builds, so
	 * rebuilding the view keeps the same data source.
	 */
	public BaseAdapter mFileAdapter = new FileAdapter();

	/**
	 * Entries are {Integer mode, String path}, newest at the head; onBackPressed casts them in
	 * that order.
	 */
	private final LinkedList<Object[]> mHistory = new LinkedList<Object[]>();
	private int mMode;
	private String mPath;
	private LegacyDataProviderBase mProvider;
	private FrameLayout mOutermost;
	private FrameLayout mListContainer;
	private T mListView;
	/**
	 * Set before the provider's click handlers run, so they can read it through getItemPosition.
	 */
	private int mItemPosition;

	public LegacyPageData(int mode, String path) {
		mMode = mode;
		mPath = path;
	}

	@Override
	public String getTitle() {
		// Empty until the first provider exists, which happens in onActivityCreated.
		return mProvider == null ? "" : mProvider.getViewProvider().getTabName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mOutermost = (FrameLayout) inflater.inflate(R.layout.legacy_page, container, false);
		mListContainer = (FrameLayout) mOutermost.findViewById(R.id.list_container);
		createListView();
		return mOutermost;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		enter(mPath, mMode, DIR_ENTER_MODE.FORWARD);
	}

	/**
	 * Builds the list or grid for the current view mode (1 = list, 2 = grid).
	 */
	@SuppressWarnings("unchecked")
	public void createListView() {
		mListContainer.removeAllViews();
		AbsListView view;
		// View mode 2 gives a grid whose column count fits the width at a fixed cell width; any
		// other value gives a list.
		if (FeApp.getSettings().getFeViewMode() == 2) {
			GridView grid = new GridView(mLister);
			grid.setNumColumns(GridView.AUTO_FIT);
			grid.setColumnWidth(mLister.getResources().getDimensionPixelSize(R.dimen.grid_cell_width));
			view = grid;
		} else {
			view = new ListView(mLister);
		}
		view.setId(R.id.file_list);
		view.setAdapter(mFileAdapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				mItemPosition = pos;
				mProvider.onItemClick(parent, v, pos, id);
			}
		});
		view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
				mItemPosition = pos;
				// The provider may change which rows are checked, so the rows and the toolbar are
				// redrawn after it returns.
				boolean handled = mProvider.onItemLongClick(parent, v, pos, id);
				mFileAdapter.notifyDataSetChanged();
				refreshToolbar();
				return handled;
			}
		});
		// Unchecked: T is never checked against the grid or list actually built here.
		mListView = (T) view;
		mListContainer.addView(view);
	}

	public T getListView() {
		return mListView;
	}

	/**
	 * Opens url in the provider of mode, keeping the page before it for back.
	 */
	public FeDataProvider gotoDirGeneric(String url, int mode) {
		// The very first place has no provider yet, so nothing is pushed and back has nothing to
		// return to.
		if (mProvider != null)
			mHistory.push(new Object[] { mMode, mPath });
		return enter(url, mode, DIR_ENTER_MODE.FORWARD);
	}

	/**
	 * Lists url in a new provider of mode; a place that can't be listed leaves the page as it was.
	 */
	private FeDataProvider enter(String url, int mode, DIR_ENTER_MODE dir) {
		LegacyDataProviderBase old = mProvider;
		int oldMode = mMode;
		String oldPath = mPath;
		// A fresh provider is built on each move, keeping the old one's sort and order modes.
		mProvider = (LegacyDataProviderBase) ProviderFactory.getProvider(this, mode);
		if (old != null) {
			mProvider.setSortMode(old.getSortMode());
			mProvider.setOrderMode(old.getOrderMode());
		}
		mMode = mode;
		mPath = url;
		// A negative load result counts as failure. A failure is undone only when an older
		// provider exists; the very first place keeps its provider even if it fails.
		if (mProvider.load(url, dir, false) < 0 && old != null) {
			mProvider = old;
			mMode = oldMode;
			mPath = oldPath;
			// Only a forward move pushed an entry, in gotoDirGeneric. On BACK the entry was
			// already popped, so it is gone even when the load fails.
			if (dir == DIR_ENTER_MODE.FORWARD)
				mHistory.pop();
			return old;
		}
		updateViews();
		return mProvider;
	}

	@Override
	public boolean onBackPressed() {
		if (mHistory.isEmpty())
			return false;
		Object[] last = mHistory.pop();
		enter((String) last[1], (Integer) last[0], DIR_ENTER_MODE.BACK);
		return true;
	}

	@Override
	public void refresh() {
		load(false);
	}

	/**
	 * Lists the current place again; from the refresh entry the index is rebuilt first.
	 */
	public void load(boolean callFromPullToRefresh) {
		if (mProvider == null)
			return;
		// REFRESH reloads the same path without touching the history.
		mProvider.load(mPath, DIR_ENTER_MODE.REFRESH, callFromPullToRefresh);
		updateViews();
	}

	private void updateViews() {
		mFileAdapter.notifyDataSetChanged();
		// The fragment redraws the path bar, toolbar and tab title, and only if this page is its
		// top page.
		if (getFragment() != null)
			getFragment().onPageUpdated(this);
	}

	@Override
	public FeDataProvider getCurrentProvider() {
		return mProvider;
	}

	public int getMode() {
		return mMode;
	}

	public String getPath() {
		return mPath;
	}

	public int getTabId() {
		// Needs the page to be attached to a fragment.
		return getFragment().getTabId();
	}

	/**
	 * The row last clicked or long-pressed.
	 */
	public int getItemPosition() {
		return mItemPosition;
	}

	public FrameLayout getOutermost() {
		return mOutermost;
	}

	private class FileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mProvider == null ? 0 : mProvider.getDataCount();
		}

		@Override
		public Object getItem(int position) {
			// Items are their own positions; row data comes from the provider by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean grid = parent instanceof GridView;
			LegacyDataViewProviderBase vp = mProvider.getViewProvider();
			CheckedTextView check;
			if (grid) {
				LegacyDataViewProviderBase.GridViewHolder holder;
				// A recycled row is reused only if its tag holds the holder for this kind of view.
				// After a switch between list and grid, the old rows are inflated again.
				if (convertView == null || !(convertView.getTag() instanceof LegacyDataViewProviderBase.GridViewHolder)) {
					convertView = mLister.getLayoutInflater().inflate(R.layout.file_grid_item, parent, false);
					holder = new LegacyDataViewProviderBase.GridViewHolder();
					holder.tv = (TextView) convertView.findViewById(R.id.tv_name);
					holder.iv = (ImageView) convertView.findViewById(R.id.iv_icon);
					holder.ctv_select = (CheckedTextView) convertView.findViewById(R.id.ctv_select);
					convertView.setTag(holder);
				} else {
					holder = (LegacyDataViewProviderBase.GridViewHolder) convertView.getTag();
				}
				vp.fillGridItemView(holder, position);
				check = holder.ctv_select;
			} else {
				LegacyDataViewProviderBase.ListViewHolder holder;
				if (convertView == null || !(convertView.getTag() instanceof LegacyDataViewProviderBase.ListViewHolder)) {
					convertView = mLister.getLayoutInflater().inflate(R.layout.file_list_item, parent, false);
					holder = new LegacyDataViewProviderBase.ListViewHolder();
					holder.tv = (TextView) convertView.findViewById(R.id.tv_name);
					holder.tv_file_info = (TextView) convertView.findViewById(R.id.tv_file_info);
					holder.iv = (ImageView) convertView.findViewById(R.id.iv_icon);
					holder.ctv_fav = convertView.findViewById(R.id.ctv_fav);
					holder.ctv_sel = (CheckedTextView) convertView.findViewById(R.id.ctv_sel);
					convertView.setTag(holder);
				} else {
					holder = (LegacyDataViewProviderBase.ListViewHolder) convertView.getTag();
				}
				// Hidden before fillListItemView, so the view provider decides whether the
				// favourite mark shows.
				holder.ctv_fav.setVisibility(View.GONE);
				vp.fillListItemView(holder, position);
				check = holder.ctv_sel;
			}
			final int pos = position;
			check.setChecked(mProvider.isChecked(position));
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles this row's selection, then redraws the rows and the toolbar that
					// acts on the selection.
					mProvider.setChecked(pos, !mProvider.isChecked(pos));
					notifyDataSetChanged();
					refreshToolbar();
				}
			});
			return convertView;
		}
	}
}
