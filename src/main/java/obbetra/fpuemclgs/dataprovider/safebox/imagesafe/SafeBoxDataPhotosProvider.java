package obbetra.fpuemclgs.dataprovider.safebox.imagesafe;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * A folder inside the images box of the safebox (mode 46).
 */
public class SafeBoxDataPhotosProvider extends SafeBoxDataProvider {

	public SafeBoxDataPhotosProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider);
	}

	@Override
	protected String getBoxDir() {
		return FeUtil.getSafeBoxImagesDirName();
	}

	@Override
	protected int getSubMode() {
		return 46;
	}

	@Override
	protected int getTabNameId() {
		return R.string.safebox_images;
	}

	@Override
	public int getHandleMode() {
		return 46;
	}
}
