/*
 * Configures the shared safebox provider for the video box by passing the video box mode as both
 * mode arguments; SafeBoxDataVideosProvider keeps this first argument and differs only in the
 * second.
 */
package obbetra.fpuemclgs.dataprovider.safebox.videosafe;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The video box of the safebox (mode 44).
 */
public class SafeBoxDataVideoProvider extends SafeBoxDataProvider {

	public SafeBoxDataVideoProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider, Mode.SAFE_BOX_VIDEO_MODE, Mode.SAFE_BOX_VIDEO_MODE);
	}
}
