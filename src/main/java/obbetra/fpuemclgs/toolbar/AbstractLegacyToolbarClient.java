package obbetra.fpuemclgs.toolbar;

import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;

/**
 * Turns the ids of a page's toolbar into actions on its provider's selection.
 */
public abstract class AbstractLegacyToolbarClient {

	protected LegacyDataProviderBase mProvider;
	private final int mMenuId;

	/**
	 * A toolbar whose subclass tells its menus.
	 */
	public AbstractLegacyToolbarClient(LegacyDataProviderBase provider) {
		this(provider, 0);
	}

	/**
	 * A toolbar showing the menu menuId while some or all rows are selected, and no paste menu.
	 */
	public AbstractLegacyToolbarClient(LegacyDataProviderBase provider, int menuId) {
		mProvider = provider;
		mMenuId = menuId;
	}

	/**
	 * The menu shown while some rows are selected.
	 */
	public int getSelectedToolbarId() {
		return mMenuId;
	}

	/**
	 * The menu shown while every row is selected.
	 */
	public int getAllSelectedToolbarId() {
		return mMenuId;
	}

	/**
	 * The menu shown while the clipboard holds files; 0 for none.
	 */
	public int getPasteToolbarId() {
		return 0;
	}

	public abstract void onItemClick(int id);

	/**
	 * The first selected row, or -1.
	 */
	protected int getCurrentId() {
		return mProvider.getMulResult().isEmpty() ? -1 : mProvider.getMulResult().iterator().next();
	}
}
