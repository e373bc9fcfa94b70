package obbetra.fpuemclgs.dataprovider.vfs;

import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.local.LocalFileDataViewProvider;

/**
 * Rows of a network server's folder: as a local folder's; the tab is named after the folder (the
 * host at the server's root).
 */
public class VFSDataViewProvider extends LocalFileDataViewProvider {

	@Override
	public String getTabName() {
		FeLogicFile dir = ((VFSDataProvider) getDataSource()).getCurrentPathLogicFile();
		return dir == null ? "" : dir.getName();
	}
}
