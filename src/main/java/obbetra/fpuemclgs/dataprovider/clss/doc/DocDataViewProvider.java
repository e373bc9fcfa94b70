/*
 * Document rows use the base layout with the document title and one fixed icon.
 */
package obbetra.fpuemclgs.dataprovider.clss.doc;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataViewProviderBase;

/**
 * Rows of the documents page.
 */
public class DocDataViewProvider extends FileListDataViewProviderBase {

	public DocDataViewProvider() {
		super(R.string.class_doc, R.drawable.img_class_doc_icon);
	}
}
