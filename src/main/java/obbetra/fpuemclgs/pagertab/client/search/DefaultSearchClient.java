package obbetra.fpuemclgs.pagertab.client.search;

import android.os.Environment;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.dataprovider.search.SearchResultDataProvider;

/**
 * The search of a list page.
 */
public class DefaultSearchClient {

	protected final FileLister mLister;
	protected final LegacyDataProviderBase mProvider;

	public DefaultSearchClient(FileLister lister, LegacyDataProviderBase provider) {
		mLister = lister;
		mProvider = provider;
	}

	/**
	 * Opens the results of a search by name for keyword: on the app page (mode 4) the installed
	 * apps (mode 31); on a folder page the files under its folder; on other pages the files of
	 * the whole storage, of the page's kind on a category page (mode 11). Returns the results'
	 * provider, or null for an empty keyword.
	 */
	public FeDataProvider search(String keyword) {
		if (keyword == null || keyword.trim().length() == 0)
			return null;
		keyword = keyword.trim();
		int mode = mProvider.getHandleMode();
		if (mode == 4)
			return mProvider.mPageData.gotoDirGeneric(
					SearchResultDataProvider.buildUrl(keyword, null, 0), 31);
		String base;
		int kind;
		if (mProvider instanceof LocalNormalFileDataProvider) {
			base = ((LocalNormalFileDataProvider) mProvider).getReadablePath();
			kind = 0;
		} else {
			base = Environment.getExternalStorageDirectory().getPath();
			kind = mode;
		}
		return mProvider.mPageData.gotoDirGeneric(
				SearchResultDataProvider.buildUrl(keyword, base, kind), 11);
	}
}
