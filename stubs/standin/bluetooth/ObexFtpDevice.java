package standin.bluetooth;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OBEX File Transfer profile over Bluetooth: the folder tree of a paired device
 * and the OBEX transport between it and this phone. connect(context, address) opens a session on
 * the device with that address, whose tree is kept under files/bt_obex_ftp/&lt;address&gt;/ (made on
 * first use). The phone's own OBEX FTP server listens with listen(root); a remote device (a test)
 * then reaches that folder through connectToServer(), until close().
 * Paths are folder paths inside the tree ("/" is its root); "." and ".." are refused.
 */
public class ObexFtpDevice {

	private static File sServedRoot;

	private final File mRoot;

	/** An entry of a folder listing. */
	public static class Entry {
		public final String name;
		public final boolean folder;
		public final long size;
		public final long modified;

		Entry(File f) {
			name = f.getName();
			folder = f.isDirectory();
			size = folder ? 0 : f.length();
			modified = f.lastModified();
		}
	}

	private ObexFtpDevice(File root) {
		mRoot = root;
	}

	/** The folder holding the tree of the device with address. */
	public static File getFolder(Context context, String address) {
		return new File(new File(context.getFilesDir(), "bt_obex_ftp"), address.replace(':', '_'));
	}

	/** Opens a session on the device with address. */
	public static ObexFtpDevice connect(Context context, String address) throws IOException {
		if (address == null || !address.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}"))
			throw new IOException("no device " + address);
		File root = getFolder(context, address);
		if (!root.isDirectory() && !root.mkdirs())
			throw new IOException("cannot reach " + address);
		return new ObexFtpDevice(root);
	}

	/** The phone's server side starts taking sessions on root. */
	public static synchronized void listen(File root) {
		sServedRoot = root;
	}

	/** The phone's server side stops; sessions are refused from now on. */
	public static synchronized void close() {
		sServedRoot = null;
	}

	public static synchronized boolean isListening() {
		return sServedRoot != null;
	}

	/** A remote device's session on the folder the phone serves. */
	public static synchronized ObexFtpDevice connectToServer() throws IOException {
		if (sServedRoot == null)
			throw new IOException("connection refused");
		return new ObexFtpDevice(sServedRoot);
	}

	/** The folder listing of path. */
	public List<Entry> list(String path) throws IOException {
		File[] children = file(path).listFiles();
		if (children == null)
			throw new IOException("not a folder: " + path);
		List<Entry> entries = new ArrayList<Entry>();
		for (File f : children)
			entries.add(new Entry(f));
		return entries;
	}

	/** The entry at path, or null. */
	public Entry stat(String path) throws IOException {
		File f = file(path);
		return f.exists() ? new Entry(f) : null;
	}

	/** OBEX GET of the file at path. */
	public InputStream get(String path) throws IOException {
		return new FileInputStream(file(path));
	}

	/** OBEX PUT of the file at path; its folder must exist. */
	public OutputStream put(String path) throws IOException {
		File f = file(path);
		if (!f.getParentFile().isDirectory())
			throw new IOException("no folder for " + path);
		return new FileOutputStream(f);
	}

	/** SETPATH with create: makes the folder path. */
	public void mkdir(String path) throws IOException {
		if (!file(path).mkdir())
			throw new IOException("cannot make folder " + path);
	}

	/** PUT with no body: deletes the file or the empty folder at path. */
	public void delete(String path) throws IOException {
		File f = file(path);
		if (f.equals(mRoot) || !f.delete())
			throw new IOException("cannot delete " + path);
	}

	private File file(String path) throws IOException {
		File f = mRoot;
		for (String part : (path == null ? "" : path).split("/")) {
			if (part.length() == 0)
				continue;
			if (part.equals(".") || part.equals(".."))
				throw new IOException("bad path " + path);
			f = new File(f, part);
		}
		return f;
	}
}
