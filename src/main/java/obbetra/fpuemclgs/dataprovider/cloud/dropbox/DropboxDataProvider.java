/*
 * Dropbox page, a CloudDataProvider bound to one service key.
 */
package obbetra.fpuemclgs.dataprovider.cloud.dropbox;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The Dropbox page (mode 22).
 */
public class DropboxDataProvider extends CloudDataProvider {

	public DropboxDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		// The key also prefixes this drive's listing cache entries, so setForceReload drops only
		// Dropbox's listings.
		super(pageData, viewProvider, "dropbox");
	}
}
