/*
 * Wraps a commons-vfs2 FileObject together with the VFSDataProvider it belongs to, forwarding each
 * operation to the FileObject or to VfsFileOperator. A FileSystemException is never thrown out: it
 * turns into null, false or 0, so callers must test those values. Children, the parent and files
 * from getFile are new wrappers sharing the same provider. Two wrappers are equal when their vfs
 * URIs match, since equals and hashCode both use getPath.
 */
package obbetra.fpuemclgs.dataprovider.vfs;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.provider.UriParser;

import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.util.VfsFileOperator;

/**
 * A file or folder on a network server, read and written through commons-vfs2. Its path is the
 * vfs url (with the user name and password); the readable path leaves the password out.
 */
public class VfsLogicFile implements FeLogicFile {

	private final FileObject mFile;
	private final VFSDataProvider mProvider;

	public VfsLogicFile(FileObject file, VFSDataProvider provider) {
		mFile = file;
		mProvider = provider;
	}

	public FileObject getFileObject() {
		return mFile;
	}

	@Override
	public InputStream getInputStream() {
		try {
			return mFile.getContent().getInputStream();
		} catch (FileSystemException e) {
			// A read failure gives null rather than an exception, so the caller must check the
			// stream before using it.
			return null;
		}
	}

	@Override
	public OutputStream getOutputStream() {
		try {
			return mFile.getContent().getOutputStream();
		} catch (FileSystemException e) {
			// Likewise null when the content cannot be opened for writing.
			return null;
		}
	}

	@Override
	public boolean delete() {
		return VfsFileOperator.delete(mFile);
	}

	@Override
	public boolean mkdir() {
		try {
			// Anything already at this path, folder or file, makes mkdir report false.
			if (mFile.exists())
				return false;
			mFile.createFolder();
			return true;
		} catch (FileSystemException e) {
			return false;
		}
	}

	@Override
	public boolean renameTo(String newPath) {
		return VfsFileOperator.rename(mFile, newPath);
	}

	@Override
	public boolean create(String name, int mode) {
		// Mode 1 is the folder type that getType returns, so 1 creates a folder; any other mode is
		// passed as false.
		return VfsFileOperator.create(mFile, name, mode == 1);
	}

	@Override
	public int getType() {
		try {
			// A folder is 1; a file, a missing path or a failed lookup is 0.
			return mFile.isFolder() ? 1 : 0;
		} catch (FileSystemException e) {
			return 0;
		}
	}

	@Override
	public FeLogicFile[] listFiles() {
		try {
			FileObject[] children = mFile.getChildren();
			FeLogicFile[] files = new FeLogicFile[children.length];
			for (int i = 0; i < children.length; i++)
				files[i] = new VfsLogicFile(children[i], mProvider);
			return files;
		} catch (FileSystemException e) {
			// A failed listing gives null, while an empty folder gives an empty array.
			return null;
		}
	}

	/**
	 * The base name as the server has it (vfs keeps a "%" in a name escaped); the root of a server
	 * is named by its host.
	 */
	@Override
	public String getName() {
		String name = mFile.getName().getBaseName();
		// When the base name is empty and the name carries a host, the host name is used; other
		// name kinds keep the empty name.
		if (name.length() == 0 && mFile.getName() instanceof GenericFileName)
			name = ((GenericFileName) mFile.getName()).getHostName();
		try {
			return UriParser.decode(name);
		} catch (FileSystemException e) {
			// A name whose escapes cannot be decoded is shown as it stands.
			return name;
		}
	}

	@Override
	public String getHumanReadablePath() {
		return VfsFileOperator.getFriendlyUrl(mFile);
	}

	@Override
	public boolean exists() {
		try {
			return mFile.exists();
		} catch (FileSystemException e) {
			return false;
		}
	}

	@Override
	public FeLogicFile getFile(FeLogicFile parent, String name) {
		try {
			// A parent from another provider is resolved again from its path string.
			FileObject dir = parent instanceof VfsLogicFile ? ((VfsLogicFile) parent).mFile
					: VfsFileOperator.resolveFile(parent.getPath());
			// name is a plain name: a "%" in it is not an escape
			return new VfsLogicFile(dir.resolveFile(UriParser.encode(name)), mProvider);
		} catch (FileSystemException e) {
			return null;
		}
	}

	@Override
	public FeDataProvider getAttachedDataProvider() {
		return mProvider;
	}

	@Override
	public long getSize() {
		// Same as length, so folders report 0.
		return length();
	}

	@Override
	public long lastModified() {
		try {
			return mFile.getContent().getLastModifiedTime();
		} catch (FileSystemException e) {
			return 0;
		}
	}

	@Override
	public long length() {
		try {
			// Folders and failed lookups report 0.
			return mFile.isFile() ? mFile.getContent().getSize() : 0;
		} catch (FileSystemException e) {
			return 0;
		}
	}

	@Override
	public String getPath() {
		return mFile.getName().getURI();
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public FeLogicFile getParentLogicFile() {
		try {
			FileObject parent = mFile.getParent();
			// A root has no parent and gives null.
			return parent == null ? null : new VfsLogicFile(parent, mProvider);
		} catch (FileSystemException e) {
			return null;
		}
	}

	/**
	 * A folder is deleted with all it holds in one call.
	 */
	@Override
	public boolean isSupportFolderDelete() {
		return true;
	}

	@Override
	public boolean equals(Object o) {
		// The whole URI, user name included, is compared, so wrappers from different providers
		// with the same URI are equal.
		return o instanceof VfsLogicFile && ((VfsLogicFile) o).getPath().equals(getPath());
	}

	@Override
	public int hashCode() {
		return getPath().hashCode();
	}
}
