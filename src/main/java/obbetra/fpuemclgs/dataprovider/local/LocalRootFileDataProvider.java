/*
 * Browses folders through RootFile, so listing and file changes run as root shell commands and
 * each row carries stat metadata. It keeps the parent's mFiles and mCurrentDir and replaces only
 * how they are filled and how a path becomes a file.
 */
package obbetra.fpuemclgs.dataprovider.local;

import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;

/**
 * The root folder page (mode 81): folders are listed and changed through the root shell, so
 * system folders can be browsed.
 */
public class LocalRootFileDataProvider extends LocalNormalFileDataProvider {

	public LocalRootFileDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider);
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		// An empty path starts at the file-system root rather than the normal start folder.
		if (path == null || path.length() == 0)
			path = "/";
		List<RootFile> list = RootFile.list(path, this);
		// null means the shell listing failed; -1 leaves the previous folder shown.
		if (list == null)
			return -1;
		// May be null when stat on the folder itself prints nothing.
		mCurrentDir = RootFile.fromPath(path, this);
		boolean showHidden = FeApp.getSettings().isShowHiddenDirs();
		List<FeLogicFile> files = new ArrayList<FeLogicFile>();
		for (RootFile f : list) {
			// RootFile.list returns hidden entries too; they are dropped here unless the setting
			// is on.
			if (showHidden || !f.getName().startsWith("."))
				files.add(f);
		}
		mFiles = files;
		return mFiles.size();
	}

	@Override
	public int getHandleMode() {
		return Mode.LOCAL_ROOT_MODE;
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String path) {
		// Returns null when nothing exists at path.
		return RootFile.fromPath(path, this);
	}

	@Override
	public void setCurrentPathLogicFile(String path) {
		mCurrentDir = RootFile.fromPath(path, this);
	}
}
