package obbetra.fpuemclgs.dataprovider.base;

import java.io.OutputStream;

import obbetra.fpuemclgs.dataprovider.FeLogicFile;

/**
 * Base of the files that can only be read, such as a list's folder, an archive's entry or a file
 * of a quick-send box: nothing can be written, made, renamed or deleted, there is no parent and
 * no folder delete. A subclass overrides what it does support.
 */
public abstract class ReadOnlyLogicFile implements FeLogicFile {

	@Override
	public OutputStream getOutputStream() {
		return null;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean mkdir() {
		return false;
	}

	@Override
	public boolean renameTo(String newPath) {
		return false;
	}

	@Override
	public boolean create(String name, int mode) {
		return false;
	}

	@Override
	public FeLogicFile getParentLogicFile() {
		return null;
	}

	@Override
	public boolean isSupportFolderDelete() {
		return false;
	}
}
