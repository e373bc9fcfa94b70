/*
 * Configures the shared safebox provider for a folder inside the image box: the first mode
 * argument is the image box mode also used by SafeBoxDataImageProvider, and the second is this
 * folder mode.
 */
package obbetra.fpuemclgs.dataprovider.safebox.imagesafe;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * A folder inside the images box of the safebox (mode 46).
 */
public class SafeBoxDataPhotosProvider extends SafeBoxDataProvider {

	public SafeBoxDataPhotosProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider, Mode.SAFE_BOX_IMAGE_MODE, Mode.SAFE_BOX_IMAGES_MODE);
	}
}
