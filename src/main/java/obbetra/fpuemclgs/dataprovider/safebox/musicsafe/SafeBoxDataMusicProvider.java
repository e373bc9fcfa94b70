package obbetra.fpuemclgs.dataprovider.safebox.musicsafe;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The music box of the safebox (mode 43).
 */
public class SafeBoxDataMusicProvider extends SafeBoxDataProvider {

	public SafeBoxDataMusicProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider);
	}

	@Override
	protected String getBoxDir() {
		return FeUtil.getSafeBoxMusicName();
	}

	@Override
	protected int getSubMode() {
		return 47;
	}

	@Override
	protected int getTabNameId() {
		return R.string.safebox_music;
	}

	@Override
	public int getHandleMode() {
		return 43;
	}
}
