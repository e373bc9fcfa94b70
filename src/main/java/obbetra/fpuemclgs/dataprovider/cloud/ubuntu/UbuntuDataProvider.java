/*
 * Ubuntu One page, a CloudDataProvider for one service.
 */
package obbetra.fpuemclgs.dataprovider.cloud.ubuntu;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The Ubuntu One page (mode 50).
 */
public class UbuntuDataProvider extends CloudDataProvider {

	public UbuntuDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		// An unknown key would leave getHandleMode at -1 and show the raw key as the name.
		super(pageData, viewProvider, "ubuntu");
	}
}
