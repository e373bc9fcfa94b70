/*
 * The Kanbox page, a thin CloudDataProvider for a single service.
 */
package obbetra.fpuemclgs.dataprovider.cloud.kanbox;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The Kanbox page (mode 25).
 */
public class KanboxDataProvider extends CloudDataProvider {

	public KanboxDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		// Its access token is kept in shared preferences under "kanbox_token".
		super(pageData, viewProvider, "kanbox");
	}
}
