/*
 * Lists the device's e-book files by asking SDCardScanner's search index for the e-book
 * extensions, then stores how many were found in the app settings.
 */
package obbetra.fpuemclgs.dataprovider.clss.ebook;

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
 * The e-books of the device (mode 36), from the storage index.
 */
public class EbookDataProvider extends FileListDataProviderBase {

	public EbookDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp);
	}

	@Override
	protected List<FeLogicFile> listFiles(String url) {
		// The url argument is ignored: the result comes from the index for the e-book extension
		// set, not from a folder, and this provider is passed along with it.
		return SDCardScanner.getSearchResultForType(FileOperator.ebook_extend_name, this);
	}

	@Override
	protected void onListed(int count) {
		// Saves the count it is given as the e-book count in the app settings.
		FeApp.getSettings().setEbookCount(count);
	}

	@Override
	public int getHandleMode() {
		return Mode.CLASS_EBOOK;
	}
}
