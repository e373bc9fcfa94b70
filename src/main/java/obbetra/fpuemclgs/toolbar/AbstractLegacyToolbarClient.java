package obbetra.fpuemclgs.toolbar;

import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;

/**
 * Turns the ids of a page's toolbar into actions on its provider's selection.
 */
public abstract class AbstractLegacyToolbarClient {

	protected LegacyDataProviderBase mProvider;

	public AbstractLegacyToolbarClient(LegacyDataProviderBase provider) {
		mProvider = provider;
	}

	/**
	 * The menu shown while some rows are selected.
	 */
	public abstract int getSelectedToolbarId();

	/**
	 * The menu shown while every row is selected.
	 */
	public abstract int getAllSelectedToolbarId();

	/**
	 * The menu shown while the clipboard holds files; 0 for none.
	 */
	public abstract int getPasteToolbarId();

	public abstract void onItemClick(int id);

	/**
	 * The first selected row, or -1.
	 */
	protected int getCurrentId() {
		return mProvider.getMulResult().isEmpty() ? -1 : mProvider.getMulResult().iterator().next();
	}
}
