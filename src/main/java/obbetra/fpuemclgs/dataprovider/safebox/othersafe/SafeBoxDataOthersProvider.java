/*
 * Configures the shared safebox provider for a folder inside the other box: the first mode
 * argument is the other box mode also used by SafeBoxDataOtherProvider, and the second is this
 * folder mode.
 */
package obbetra.fpuemclgs.dataprovider.safebox.othersafe;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * A folder inside the other box of the safebox (mode 49).
 */
public class SafeBoxDataOthersProvider extends SafeBoxDataProvider {

	public SafeBoxDataOthersProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider, Mode.SAFE_BOX_OTHER_MODE, Mode.SAFE_BOX_OTHERS_MODE);
	}
}
