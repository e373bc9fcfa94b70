package obbetra.fpuemclgs.dataprovider.safebox.videosafe;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The video box of the safebox (mode 44).
 */
public class SafeBoxDataVideoProvider extends SafeBoxDataProvider {

	public SafeBoxDataVideoProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider);
	}

	@Override
	protected String getBoxDir() {
		return FeUtil.getSafeBoxVideoName();
	}

	@Override
	protected int getSubMode() {
		return 48;
	}

	@Override
	protected int getTabNameId() {
		return R.string.safebox_video;
	}

	@Override
	public int getHandleMode() {
		return 44;
	}
}
