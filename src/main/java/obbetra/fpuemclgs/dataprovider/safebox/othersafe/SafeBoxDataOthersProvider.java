package obbetra.fpuemclgs.dataprovider.safebox.othersafe;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * A folder inside the other box of the safebox (mode 49).
 */
public class SafeBoxDataOthersProvider extends SafeBoxDataProvider {

	public SafeBoxDataOthersProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider);
	}

	@Override
	protected String getBoxDir() {
		return FeUtil.getSafeBoxOtherDirName();
	}

	@Override
	protected int getSubMode() {
		return 49;
	}

	@Override
	protected int getTabNameId() {
		return R.string.safebox_other;
	}

	@Override
	public int getHandleMode() {
		return 49;
	}
}
