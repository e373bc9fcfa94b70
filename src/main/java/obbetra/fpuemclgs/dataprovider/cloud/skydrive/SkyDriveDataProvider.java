/*
 * The SkyDrive page; everything but the service key comes from CloudDataProvider.
 */
package obbetra.fpuemclgs.dataprovider.cloud.skydrive;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The SkyDrive page (mode 32).
 */
public class SkyDriveDataProvider extends CloudDataProvider {

	public SkyDriveDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		// getAccountUuid of this key names the account among the network places after a sign-in.
		super(pageData, viewProvider, "skydrive");
	}
}
