/*
 * Passes the e-book page's title string and icon to the shared file-list row base.
 */
package obbetra.fpuemclgs.dataprovider.clss.ebook;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataViewProviderBase;

/**
 * Rows of the e-book page.
 */
public class EbookDataViewProvider extends FileListDataViewProviderBase {

	public EbookDataViewProvider() {
		super(R.string.class_ebook, R.drawable.img_class_ebook_icon);
	}
}
