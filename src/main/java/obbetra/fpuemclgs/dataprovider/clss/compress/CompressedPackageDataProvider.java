/*
 * Lists the device's archives by asking the storage scanner for every extension in
 * compressedFormats. After each listing it stores the count in the settings as the archive count.
 */
package obbetra.fpuemclgs.dataprovider.clss.compress;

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
 * The archives of the device (mode 20), from the storage index.
 */
public class CompressedPackageDataProvider extends FileListDataProviderBase {

	public CompressedPackageDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp);
	}

	@Override
	protected List<FeLogicFile> listFiles(String url) {
		// The url is not used; all the compressed formats together make up one page.
		return SDCardScanner.getSearchResultForType(FileOperator.compressedFormats, this);
	}

	@Override
	protected void onListed(int count) {
		FeApp.getSettings().setZipFileCount(count);
	}

	@Override
	public int getHandleMode() {
		return Mode.CLASS_COMPRESS_PACK_MODE;
	}
}
