/*
 * Archive rows use the base layout with the archive title and a single archive icon, without
 * thumbnails.
 */
package obbetra.fpuemclgs.dataprovider.clss.compress;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataViewProviderBase;

/**
 * Rows of the archive page.
 */
public class CompressedPackageDataViewProvider extends FileListDataViewProviderBase {

	public CompressedPackageDataViewProvider() {
		super(R.string.class_zip, R.drawable.img_class_zip_icon);
	}
}
