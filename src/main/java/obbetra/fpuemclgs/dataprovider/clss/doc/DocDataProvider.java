/*
 * Lists the device's documents by asking the storage scanner for the document extensions. After
 * each listing it stores the count in the settings as the document count.
 */
package obbetra.fpuemclgs.dataprovider.clss.doc;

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
 * The documents of the device (mode 16), from the storage index.
 */
public class DocDataProvider extends FileListDataProviderBase {

	public DocDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, vp);
	}

	@Override
	protected List<FeLogicFile> listFiles(String url) {
		// The url is not used, so every visit lists the same indexed documents.
		return SDCardScanner.getSearchResultForType(FileOperator.doc_extend_name, this);
	}

	@Override
	protected void onListed(int count) {
		FeApp.getSettings().setDocCount(count);
	}

	@Override
	public int getHandleMode() {
		return Mode.CLASS_DOC_MODE;
	}
}
