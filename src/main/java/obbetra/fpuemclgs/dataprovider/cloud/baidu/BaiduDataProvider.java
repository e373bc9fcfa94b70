/*
 * Baidu cloud drive page, with all of its behavior inherited from CloudDataProvider.
 */
package obbetra.fpuemclgs.dataprovider.cloud.baidu;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The Baidu cloud drive page (mode 29).
 */
public class BaiduDataProvider extends CloudDataProvider {

	public BaiduDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		// This key must be one of CloudDataProvider's services, or getHandleMode gives -1.
		super(pageData, viewProvider, "baidu");
	}
}
