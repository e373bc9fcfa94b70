package obbetra.fpuemclgs.dataprovider.recyclebin;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.local.LocalFileDataViewProvider;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Rows of the recycle bin: icon, name, and the folder it was deleted from | when (with the size
 * for a file).
 */
public class RecycleBinViewProvider extends LocalFileDataViewProvider {

	@Override
	public String getTabName() {
		return getLister().getString(R.string.recycle_bin);
	}

	@Override
	public int getMenuBarId() {
		return R.menu.toolbar_recycle_bin;
	}

	@Override
	protected String getDetail(FeLogicFile file, int position) {
		return ((RecycleBinDataProvider) getDataSource()).getOriginalFolder(position) + " | "
				+ FeUtil.getLastModifiedString(file.lastModified());
	}
}
