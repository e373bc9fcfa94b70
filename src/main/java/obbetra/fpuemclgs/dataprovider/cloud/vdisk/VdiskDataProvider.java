/*
 * The Vdisk page; CloudDataProvider holds all of its behavior.
 */
package obbetra.fpuemclgs.dataprovider.cloud.vdisk;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The Vdisk page (mode 27).
 */
public class VdiskDataProvider extends CloudDataProvider {

	public VdiskDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		// Listings are cached under "vdisk|token|path" until a refresh or setForceReload.
		super(pageData, viewProvider, "vdisk");
	}
}
