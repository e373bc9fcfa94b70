/*
 * Lists the device's APK files by asking the storage scanner for the APK extension. After each
 * listing it stores the count in the settings.
 */
package obbetra.fpuemclgs.dataprovider.clss.apk;

import java.util.List;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.SDCardScanner;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * The APK files of the device (mode 17), from the storage index.
 */
public class ApkDataProvider extends FileListDataProviderBase {

	public ApkDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp);
	}

	@Override
	protected List<FeLogicFile> listFiles(String url) {
		// The url is not used, so the page lists the same files wherever it is opened from.
		return SDCardScanner.getSearchResultForType(FileOperator.apk_extend_name, this);
	}

	@Override
	protected void onListed(int count) {
		FeApp.getSettings().setAppFileCount(count);
	}

	@Override
	public int getHandleMode() {
		return Mode.CLASS_APK_MODE;
	}
}
