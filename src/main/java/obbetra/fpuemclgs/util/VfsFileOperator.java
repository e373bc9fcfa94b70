package obbetra.fpuemclgs.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.smb.SmbFileProvider;
import org.apache.commons.vfs2.provider.smb.SmbFileSystemConfigBuilder;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerMgr;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerMgr.networkServer;

/**
 * File operations on network places through commons-vfs2 (FTP, SFTP and SMB servers), and the
 * media rescan of the storage after files on it changed.
 */
public class VfsFileOperator {

	private static final Duration TIMEOUT = Duration.ofSeconds(20);

	/** The options of the servers opened in this run (encoding), by "scheme://host:port". */
	private static final Map<String, FileSystemOptions> sOptions = new HashMap<String, FileSystemOptions>();

	static {
		try {
			// commons-vfs2 has no SMB provider of its own
			((DefaultFileSystemManager) VFS.getManager()).addProvider("smb", new SmbFileProvider());
		} catch (FileSystemException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the media scanner to scan the storage again, so that files deleted or added there leave
	 * or join the media lists.
	 */
	public static void scanSdCard(Context context) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.fromFile(Environment.getExternalStorageDirectory())));
	}

	/**
	 * The url scheme of a server type, or null for a type that cannot be opened.
	 */
	public static String getScheme(int type) {
		switch (type) {
		case NetworkServerMgr.TYPE_FTP:
			return "ftp";
		case NetworkServerMgr.TYPE_SFTP:
			return "sftp";
		case NetworkServerMgr.TYPE_SMB:
			return "smb";
		default:
			return null;
		}
	}

	/**
	 * The default port of a server type.
	 */
	public static int getDefaultPort(int type) {
		switch (type) {
		case NetworkServerMgr.TYPE_FTP:
			return 21;
		case NetworkServerMgr.TYPE_SFTP:
			return 22;
		case NetworkServerMgr.TYPE_SMB:
			return 445;
		default:
			return 80;
		}
	}

	/**
	 * The root url of server, with its user name and password; null when its type cannot be
	 * opened. The server's options (its file name encoding, an SMB server's domain) are kept for
	 * the urls under it.
	 */
	public static String buildUrl(networkServer server) {
		String scheme = getScheme(server.mType);
		if (scheme == null)
			return null;
		int port = server.mPort > 0 ? server.mPort : getDefaultPort(server.mType);
		StringBuilder url = new StringBuilder(scheme).append("://");
		if (!server.mAny && server.mUser != null && server.mUser.length() > 0) {
			url.append(encode(server.mUser));
			if (server.mPassword != null && server.mPassword.length() > 0)
				url.append(':').append(encode(server.mPassword));
			url.append('@');
		}
		String host = server.mIp.trim();
		url.append(host).append(':').append(port).append('/');
		FileSystemOptions opts = createOptions(scheme, server.encode);
		if (server.mType == NetworkServerMgr.TYPE_SMB)
			SmbFileSystemConfigBuilder.getInstance().setDomain(opts, server.mDomain);
		synchronized (sOptions) {
			sOptions.put(scheme + "://" + host.toLowerCase(Locale.US) + ":" + port, opts);
		}
		return url.toString();
	}

	/**
	 * The file or folder at url, with the options of its server.
	 */
	public static FileObject resolveFile(String url) throws FileSystemException {
		FileName name = VFS.getManager().resolveURI(url);
		FileSystemOptions opts = null;
		if (name instanceof GenericFileName) {
			GenericFileName g = (GenericFileName) name;
			synchronized (sOptions) {
				opts = sOptions.get(g.getScheme() + "://" + g.getHostName().toLowerCase(Locale.US)
						+ ":" + g.getPort());
			}
		}
		if (opts == null)
			opts = createOptions(name.getScheme(), null);
		return VFS.getManager().resolveFile(url, opts);
	}

	/**
	 * file's url without its password, to show.
	 */
	public static String getFriendlyUrl(FileObject file) {
		return file.getName().getFriendlyURI();
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static boolean delete(FileObject file) {
		try {
			if (file.isFolder())
				return file.delete(Selectors.SELECT_ALL) > 0;
			return file.delete();
		} catch (FileSystemException e) {
			return false;
		}
	}

	/**
	 * Moves file to newUrl on the same server; false for any other place.
	 */
	public static boolean rename(FileObject file, String newUrl) {
		try {
			FileObject target = resolveFile(newUrl);
			if (!file.canRenameTo(target) || target.exists())
				return false;
			file.moveTo(target);
			return true;
		} catch (FileSystemException e) {
			return false;
		}
	}

	/**
	 * Makes the folder (folder true) or the empty file name in dir.
	 */
	public static boolean create(FileObject dir, String name, boolean folder) {
		try {
			FileObject child = dir.resolveFile(name);
			if (child.exists())
				return false;
			if (folder)
				child.createFolder();
			else
				child.createFile();
			return true;
		} catch (FileSystemException e) {
			return false;
		}
	}

	private static FileSystemOptions createOptions(String scheme, String encoding) {
		FileSystemOptions opts = new FileSystemOptions();
		if ("ftp".equals(scheme)) {
			FtpFileSystemConfigBuilder ftp = FtpFileSystemConfigBuilder.getInstance();
			// 0 = passive, 1 = active (general settings)
			ftp.setPassiveMode(opts, FeApp.getSettings().getFtpPassiveModeInt() == 0);
			ftp.setConnectTimeout(opts, TIMEOUT);
			ftp.setDataTimeout(opts, TIMEOUT);
			if (encoding != null && encoding.length() > 0)
				ftp.setControlEncoding(opts, encoding);
		} else if ("sftp".equals(scheme)) {
			SftpFileSystemConfigBuilder sftp = SftpFileSystemConfigBuilder.getInstance();
			try {
				// the phone keeps no known_hosts file
				sftp.setStrictHostKeyChecking(opts, "no");
			} catch (FileSystemException e) {
				e.printStackTrace();
			}
			sftp.setConnectTimeout(opts, TIMEOUT);
			if (encoding != null && encoding.length() > 0)
				sftp.setFileNameEncoding(opts, encoding);
		} else if ("smb".equals(scheme)) {
			try {
				SmbFileSystemConfigBuilder.getInstance().setStreamBufferSize(opts,
						Integer.parseInt(FeApp.getSettings().getSmbStreamBufSize()));
			} catch (NumberFormatException e) {
				// no size set: the streams are jcifs's own
			}
		}
		return opts;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
