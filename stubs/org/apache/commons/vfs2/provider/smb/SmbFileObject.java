/*
 * Stand-in for commons-vfs2's SMB provider (see SmbFileProvider): a file, folder or share, each
 * call handed on to jcifs.
 */
package org.apache.commons.vfs2.provider.smb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * A file or folder of an SMB server; the server's root holds its shares.
 */
public class SmbFileObject extends AbstractFileObject<SmbFileSystem> {

	private SmbFile mFile;

	protected SmbFileObject(AbstractFileName name, SmbFileSystem fileSystem) {
		super(name, fileSystem);
	}

	@Override
	protected void doAttach() throws Exception {
		mFile = getAbstractFileSystem().smbFile(getName().getPathDecoded());
	}

	@Override
	protected void doDetach() {
		mFile = null;
	}

	@Override
	protected FileType doGetType() throws Exception {
		if (!mFile.exists())
			return FileType.IMAGINARY;
		return mFile.isDirectory() ? FileType.FOLDER : FileType.FILE;
	}

	/**
	 * This folder as jcifs lists and deletes it: by a url that ends in "/".
	 */
	private SmbFile folder() throws Exception {
		String path = getName().getPathDecoded();
		return getAbstractFileSystem().smbFile(path.endsWith("/") ? path : path + "/");
	}

	/**
	 * The names in the folder; a server's named pipe (IPC$) is no folder and is left out.
	 */
	@Override
	protected String[] doListChildren() throws Exception {
		List<String> names = new ArrayList<String>();
		for (SmbFile f : folder().listFiles()) {
			if (f.getType() != SmbFile.TYPE_NAMED_PIPE)
				names.add(UriParser.encode(f.getName().replaceAll("/$", "")));
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	protected long doGetContentSize() throws Exception {
		return mFile.length();
	}

	@Override
	protected long doGetLastModifiedTime() throws Exception {
		return mFile.lastModified();
	}

	@Override
	protected InputStream doGetInputStream(int bufferSize) throws Exception {
		InputStream in = new SmbFileInputStream(mFile);
		int size = getAbstractFileSystem().getStreamBufferSize();
		return size > 0 ? new BufferedInputStream(in, size) : in;
	}

	@Override
	protected OutputStream doGetOutputStream(boolean append) throws Exception {
		OutputStream out = new SmbFileOutputStream(mFile, append);
		int size = getAbstractFileSystem().getStreamBufferSize();
		return size > 0 ? new BufferedOutputStream(out, size) : out;
	}

	@Override
	protected void doCreateFolder() throws Exception {
		mFile.mkdir();
	}

	@Override
	protected void doDelete() throws Exception {
		(getType() == FileType.FOLDER ? folder() : mFile).delete();
	}

	@Override
	protected void doRename(FileObject newFile) throws Exception {
		mFile.renameTo(getAbstractFileSystem().smbFile(newFile.getName().getPathDecoded()));
	}
}
