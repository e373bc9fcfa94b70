/*
 * SugarSync page, served wholly by CloudDataProvider.
 */
package obbetra.fpuemclgs.dataprovider.cloud.sugarsync;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The SugarSync page (mode 26).
 */
public class SugarSyncDataProvider extends CloudDataProvider {

	public SugarSyncDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		// The key selects Mode.SugarSyncMode through CloudDataProvider's parallel SERVICES and
		// MODES arrays.
		super(pageData, viewProvider, "sugarsync");
	}
}
