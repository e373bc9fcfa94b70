/*
 * Google Drive page; listing, sign-in and file work come from CloudDataProvider.
 */
package obbetra.fpuemclgs.dataprovider.cloud.gdrive;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The Google Drive page (mode 33).
 */
public class GDriveDataProvider extends CloudDataProvider {

	public GDriveDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider, "gdrive");
	}
}
