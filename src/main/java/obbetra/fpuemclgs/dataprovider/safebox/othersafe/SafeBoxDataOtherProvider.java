/*
 * Configures the shared safebox provider for the other box by passing the other box mode as both
 * mode arguments; SafeBoxDataOthersProvider keeps this first argument and differs only in the
 * second.
 */
package obbetra.fpuemclgs.dataprovider.safebox.othersafe;

import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The box of the safebox for all other files (mode 45).
 */
public class SafeBoxDataOtherProvider extends SafeBoxDataProvider {

	public SafeBoxDataOtherProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider, Mode.SAFE_BOX_OTHER_MODE, Mode.SAFE_BOX_OTHER_MODE);
	}
}
