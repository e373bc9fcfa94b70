package obbetra.fpuemclgs.dataprovider.vfs;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.network.RemoteFileDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.VfsFileOperator;

/**
 * A folder of a network server (mode 9): the url is a commons-vfs2 url such as
 * ftp://user:password@host:21/dir/, as the network places page builds it.
 */
public class VFSDataProvider extends RemoteFileDataProvider {

	public VFSDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider);
	}

	@Override
	public int gotoDir(String url, DIR_ENTER_MODE mode) {
		try {
			FileObject dir = VfsFileOperator.resolveFile(url);
			// the server's folder may have changed since it was last listed
			dir.refresh();
			FileObject[] children = dir.getChildren();
			mCurrentDir = new VfsLogicFile(dir, this);
			List<FeLogicFile> files = new ArrayList<FeLogicFile>();
			for (FileObject child : children) {
				if (isShown(child.getName().getBaseName()))
					files.add(new VfsLogicFile(child, this));
			}
			mFiles = files;
			return mFiles.size();
		} catch (FileSystemException e) {
			e.printStackTrace();
			mFiles = new ArrayList<FeLogicFile>();
			FeUtil.showToastSafeWay(R.string.network_open_failed);
			return -1;
		}
	}

	@Override
	public int getHandleMode() {
		return Mode.VFS_MODE;
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String url) {
		try {
			return new VfsLogicFile(VfsFileOperator.resolveFile(url), this);
		} catch (FileSystemException e) {
			return null;
		}
	}

	@Override
	public void setCurrentPathLogicFile(String url) {
		FeLogicFile dir = getWritableLogicFileFromFullPath(url);
		if (dir != null)
			mCurrentDir = dir;
	}
}
