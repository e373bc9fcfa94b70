/*
 * The Box drive page; CloudDataProvider does all the work for it.
 */
package obbetra.fpuemclgs.dataprovider.cloud.boxnet;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The Box page (mode 21).
 */
public class BoxnetDataProvider extends CloudDataProvider {

	public BoxnetDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		// The key "boxnet" picks the page mode, the shown name and the stored token.
		super(pageData, viewProvider, "boxnet");
	}
}
