/*
 * Stand-in for commons-vfs2's SMB provider, which lived in the library's sandbox that no registry
 * serves: smb://user:password@host:port/share/path urls, every call handed on to jcifs.
 */
package org.apache.commons.vfs2.provider.smb;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.HostFileNameParser;

/**
 * The provider of the "smb" scheme: one file system a server, user and options.
 */
public class SmbFileProvider extends AbstractOriginatingFileProvider {

	static final Collection<Capability> CAPABILITIES = Collections.unmodifiableCollection(Arrays
			.asList(Capability.CREATE, Capability.DELETE, Capability.RENAME, Capability.GET_TYPE,
					Capability.LIST_CHILDREN, Capability.READ_CONTENT, Capability.WRITE_CONTENT,
					Capability.GET_LAST_MODIFIED, Capability.URI));

	public SmbFileProvider() {
		setFileNameParser(new HostFileNameParser(445));
	}

	@Override
	protected FileSystem doCreateFileSystem(FileName rootName, FileSystemOptions opts) {
		return new SmbFileSystem(rootName, opts);
	}

	@Override
	public Collection<Capability> getCapabilities() {
		return CAPABILITIES;
	}
}
