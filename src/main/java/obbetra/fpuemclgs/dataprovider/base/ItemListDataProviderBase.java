package obbetra.fpuemclgs.dataprovider.base;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.toolbar.AbstractLegacyToolbarClient;

/**
 * Base of the pages that list items which are not local files: the backups and offline
 * downloads of GCloud, the quick-send boxes, the apps to back up. A subclass fetches the items
 * for the page's url and tells each item's name, size and date; the base sorts them by the sort
 * mode, keeps the selection (a tap or a long press selects a row) and gives the selection to the
 * page's toolbar, whose menu and actions are the subclass's.
 */
public abstract class ItemListDataProviderBase<T> extends LegacyDataProviderBase implements
		PasteboardDataProvider {

	protected List<T> mItems = new ArrayList<T>();
	protected String mUrl;

	/**
	 * toolbarMenuId is the menu shown while rows are selected; 0 for none.
	 */
	public ItemListDataProviderBase(LegacyPageData<?> pageData, DataViewProvider vp,
			int toolbarMenuId) {
		super(pageData, (LegacyDataViewProviderBase) vp);
		if (toolbarMenuId != 0)
			setToolbarClient(new ItemToolbarClient(this, toolbarMenuId));
	}

	/**
	 * The items for url, or null when they can't be had (no network, not signed in, refused).
	 */
	protected abstract List<T> loadItems(String url);

	public abstract String getItemName(T item);

	public abstract long getItemSize(T item);

	public abstract long getItemTime(T item);

	/**
	 * The toolbar action with the menu item id (select all and cancel are the base's).
	 */
	protected abstract void onToolbarItemClick(int id);

	@Override
	public int gotoDir(String url, DIR_ENTER_MODE mode) {
		mUrl = url;
		List<T> list = loadItems(url);
		if (list == null) {
			mItems = new ArrayList<T>();
			return -1;
		}
		mItems = new ArrayList<T>(list);
		return mItems.size();
	}

	/**
	 * By name, size or date as the sort mode says; reversed in order mode 1.
	 */
	@Override
	public void sortResultIfNeeded() {
		final int smode = getSortMode();
		Comparator<T> comparator = new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				int res = 0;
				if (smode == R.string.sort_by_size)
					res = Long.valueOf(getItemSize(a)).compareTo(getItemSize(b));
				else if (smode == R.string.sort_by_last_modify)
					res = Long.valueOf(getItemTime(a)).compareTo(getItemTime(b));
				return res != 0 ? res : getItemName(a).compareToIgnoreCase(getItemName(b));
			}
		};
		if (getOrderMode() == 1)
			comparator = Collections.reverseOrder(comparator);
		Collections.sort(mItems, comparator);
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return true;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		for (T item : mItems)
			names.add(getItemName(item));
		return names;
	}

	@Override
	public String getName(int pos) {
		T item = getItem(pos);
		return item == null ? "" : getItemName(item);
	}

	public long getSize(int pos) {
		T item = getItem(pos);
		return item == null ? 0 : getItemSize(item);
	}

	public long getTime(int pos) {
		T item = getItem(pos);
		return item == null ? 0 : getItemTime(item);
	}

	public T getItem(int pos) {
		return pos >= 0 && pos < mItems.size() ? mItems.get(pos) : null;
	}

	public List<T> getItems() {
		return mItems;
	}

	/**
	 * A tap selects or deselects the row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		setChecked(pos, !isChecked(pos));
		mPageData.mFileAdapter.notifyDataSetChanged();
		mPageData.refreshToolbar();
	}

	@Override
	public Set<Object> getSelectedDataSnapshot() {
		Set<Object> items = new LinkedHashSet<Object>();
		for (Integer pos : getMulResult()) {
			T item = getItem(pos);
			if (item != null)
				items.add(item);
		}
		return items;
	}

	@Override
	public Object getSinglePasteDataCopy(int pos) {
		return getItem(pos);
	}

	/**
	 * Drops items from the list, e.g. after the server deleted them, and clears the selection.
	 */
	public void removeItems(Collection<?> items) {
		if (items != null)
			mItems.removeAll(items);
		deselectAll();
	}

	/**
	 * Lists the page again on the UI thread, from a worker thread that changed it.
	 */
	protected void refreshOnUiThread() {
		getLister().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				deselectAll();
				getLister().refresh();
			}
		});
	}

	/**
	 * The toolbar of the page's selection: select all (again: none), cancel, and the subclass's
	 * actions.
	 */
	public static class ItemToolbarClient extends AbstractLegacyToolbarClient {

		public ItemToolbarClient(ItemListDataProviderBase<?> provider, int menuId) {
			super(provider, menuId);
		}

		@Override
		public void onItemClick(int id) {
			if (id == R.id.toolbar_item_select_all) {
				if (mProvider.getMulResult().size() == mProvider.getDataCount())
					mProvider.deselectAll();
				else
					mProvider.selectAll();
			} else if (id == R.id.toolbar_item_cancel) {
				mProvider.deselectAll();
			} else {
				((ItemListDataProviderBase<?>) mProvider).onToolbarItemClick(id);
			}
			mProvider.mPageData.mFileAdapter.notifyDataSetChanged();
			mProvider.mPageData.refreshToolbar();
		}
	}
}
