package obbetra.fpuemclgs.dataprovider.safebox.othersafe;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The box of the safebox for all other files (mode 45).
 */
public class SafeBoxDataOtherProvider extends SafeBoxDataProvider {

	public SafeBoxDataOtherProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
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
		return 45;
	}
}
