/*
 * Configures the shared safebox provider for the image box by passing the image box mode as both
 * mode arguments; SafeBoxDataPhotosProvider keeps this first argument and differs only in the
 * second.
 */
package obbetra.fpuemclgs.dataprovider.safebox.imagesafe;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The images box of the safebox (mode 42).
 */
public class SafeBoxDataImageProvider extends SafeBoxDataProvider {

	public SafeBoxDataImageProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider, Mode.SAFE_BOX_IMAGE_MODE, Mode.SAFE_BOX_IMAGE_MODE);
	}
}
