package obbetra.fpuemclgs.dataprovider.rar;

import java.io.File;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.local.LocalFileDataViewProvider;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Rows of an archive page: icon, name, and size | date (folders: date only; no date where the
 * archive keeps none).
 */
public class RarDataViewProvider extends LocalFileDataViewProvider {

	@Override
	public String getTabName() {
		File archive = ((RarDataProvider) getDataSource()).getArchive();
		return archive == null ? getLister().getString(R.string.rar_archive) : archive.getName();
	}

	@Override
	protected String getDetail(FeLogicFile file, int position) {
		return file.lastModified() > 0 ? FeUtil.getLastModifiedString(file.lastModified()) : "";
	}
}
