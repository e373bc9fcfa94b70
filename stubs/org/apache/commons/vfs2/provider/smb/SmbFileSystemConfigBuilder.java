/*
 * Stand-in for commons-vfs2's SMB provider (see SmbFileProvider): the options of an SMB server.
 */
package org.apache.commons.vfs2.provider.smb;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * The domain the user signs in to, and the buffer size of the file streams (0: unbuffered).
 */
public final class SmbFileSystemConfigBuilder extends FileSystemConfigBuilder {

	private static final SmbFileSystemConfigBuilder INSTANCE = new SmbFileSystemConfigBuilder();

	public static SmbFileSystemConfigBuilder getInstance() {
		return INSTANCE;
	}

	private SmbFileSystemConfigBuilder() {
		super("smb.");
	}

	public void setDomain(FileSystemOptions opts, String domain) {
		setParam(opts, "domain", domain);
	}

	public String getDomain(FileSystemOptions opts) {
		return getString(opts, "domain");
	}

	public void setStreamBufferSize(FileSystemOptions opts, int size) {
		setParam(opts, "streamBufferSize", size);
	}

	public int getStreamBufferSize(FileSystemOptions opts) {
		return getInteger(opts, "streamBufferSize", 0);
	}

	@Override
	protected Class<? extends FileSystem> getConfigClass() {
		return SmbFileSystem.class;
	}
}
