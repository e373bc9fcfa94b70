/*
 * Stand-in for commons-vfs2's SMB provider (see SmbFileProvider): one server signed in to with
 * jcifs.
 */
package org.apache.commons.vfs2.provider.smb;

import java.net.MalformedURLException;
import java.util.Collection;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * The files of one server, reached with the user and password of the root url and the domain of
 * the options.
 */
public class SmbFileSystem extends AbstractFileSystem {

	private final NtlmPasswordAuthentication mAuth;

	protected SmbFileSystem(FileName rootName, FileSystemOptions opts) {
		super(rootName, null, opts);
		GenericFileName root = (GenericFileName) rootName;
		mAuth = new NtlmPasswordAuthentication(SmbFileSystemConfigBuilder.getInstance().getDomain(
				opts), root.getUserName(), root.getPassword());
	}

	@Override
	protected void addCapabilities(Collection<Capability> caps) {
		caps.addAll(SmbFileProvider.CAPABILITIES);
	}

	@Override
	protected FileObject createFile(AbstractFileName name) {
		return new SmbFileObject(name, this);
	}

	/**
	 * The jcifs file at path (plain, not url-escaped) on this server.
	 */
	SmbFile smbFile(String path) throws MalformedURLException {
		GenericFileName root = (GenericFileName) getRootName();
		return new SmbFile("smb://" + root.getHostName() + ":" + root.getPort() + path, mAuth);
	}

	int getStreamBufferSize() {
		return SmbFileSystemConfigBuilder.getInstance().getStreamBufferSize(getFileSystemOptions());
	}
}
