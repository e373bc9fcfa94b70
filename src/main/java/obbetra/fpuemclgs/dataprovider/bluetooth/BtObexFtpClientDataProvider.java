/*
 * Browses the folders of a paired Bluetooth device over OBEX FTP. gotoDir splits the obex url into
 * the device address and folder path, opens a session into mSession and wraps each listed entry as
 * an ObexFile. Every ObexFile operation goes through that one session, so each of them gives null,
 * false or 0 until gotoDir has connected. An ObexFile keeps the entry it was listed with; without
 * one it asks the device with stat on each query.
 */
package obbetra.fpuemclgs.dataprovider.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.network.RemoteFileDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;

import standin.bluetooth.ObexFtpDevice;

/**
 * A folder of a paired Bluetooth device, over OBEX FTP (mode 18). The url is
 * obex://&lt;device address&gt;/folder/.
 */
public class BtObexFtpClientDataProvider extends RemoteFileDataProvider {

	public static final String URL_PREFIX = "obex://";

	private String mAddress;
	private ObexFtpDevice mSession;

	public BtObexFtpClientDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, viewProvider);
	}

	@Override
	public int gotoDir(String url, DIR_ENTER_MODE mode) {
		// The list and current folder are reset first, so a failed connection leaves an empty list
		// with the requested folder as current.
		mFiles = new ArrayList<FeLogicFile>();
		mAddress = getAddress(url);
		String path = getDevicePath(url);
		mCurrentDir = new ObexFile(path, null);
		try {
			// A new session is opened on every gotoDir and replaces mSession.
			mSession = ObexFtpDevice.connect(getLister(), mAddress);
			for (ObexFtpDevice.Entry e : mSession.list(path)) {
				if (isShown(e.name))
					mFiles.add(new ObexFile(join(path, e.name), e));
			}
			return mFiles.size();
		} catch (IOException e) {
			FeUtil.showToast(getLister(), R.string.bt_connect_failed);
			// -1 tells load that nothing could be listed; the toast has already told the user why.
			return -1;
		}
	}

	@Override
	public int getHandleMode() {
		return Mode.BT_OBEX_CLIENT_MODE;
	}

	/**
	 * The device's name, or its address.
	 */
	public String getDeviceName() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The address is checked first because getRemoteDevice throws IllegalArgumentException on
		// a malformed address.
		if (adapter != null && mAddress != null && BluetoothAdapter.checkBluetoothAddress(mAddress)) {
			BluetoothDevice device = adapter.getRemoteDevice(mAddress);
			if (device.getName() != null && device.getName().length() > 0)
				return device.getName();
		}
		return mAddress;
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String url) {
		// A url for another device gives null, because the session only reaches the device at
		// mAddress.
		if (!getAddress(url).equals(mAddress))
			return null;
		return new ObexFile(getDevicePath(url), null);
	}

	@Override
	public void setCurrentPathLogicFile(String url) {
		FeLogicFile dir = getWritableLogicFileFromFullPath(url);
		if (dir != null)
			mCurrentDir = dir;
	}

	private static String getAddress(String url) {
		String rest = url.startsWith(URL_PREFIX) ? url.substring(URL_PREFIX.length()) : url;
		int slash = rest.indexOf('/');
		return slash < 0 ? rest : rest.substring(0, slash);
	}

	/** The folder path on the device: "/" or "/a/b". */
	private static String getDevicePath(String url) {
		String rest = url.startsWith(URL_PREFIX) ? url.substring(URL_PREFIX.length()) : url;
		int slash = rest.indexOf('/');
		String path = slash < 0 ? "/" : rest.substring(slash);
		while (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	private ObexFtpDevice session() throws IOException {
		// Without a session from gotoDir, every device operation throws here.
		if (mSession == null)
			throw new IOException("not connected to " + mAddress);
		return mSession;
	}

	/**
	 * A file or folder of the device. OBEX FTP has no rename, and a folder is deleted once it is
	 * empty.
	 */
	public class ObexFile extends RemoteFile {

		private final ObexFtpDevice.Entry mEntry;

		ObexFile(String path, ObexFtpDevice.Entry entry) {
			super(path);
			mEntry = entry;
		}

		@Override
		protected RemoteFile newFile(String path) {
			return new ObexFile(path, null);
		}

		@Override
		protected String toPlacePath(String url) {
			return getDevicePath(url);
		}

		/** The root is named after the device. */
		@Override
		protected String getPlaceName() {
			return getDeviceName();
		}

		private ObexFtpDevice.Entry entry() {
			// A listed entry is reused. The root never has an entry, so it returns null without
			// asking the device. Any other path is looked up with stat on every call, and an error
			// counts as missing.
			if (mEntry != null || mPath.equals("/"))
				return mEntry;
			try {
				return session().stat(mPath);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public InputStream getInputStream() {
			try {
				return session().get(mPath);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public OutputStream getOutputStream() {
			try {
				return session().put(mPath);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public boolean delete() {
			try {
				session().delete(mPath);
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public boolean mkdir() {
			try {
				session().mkdir(mPath);
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public boolean renameTo(String newPath) {
			return false;
		}

		@Override
		public boolean create(String name, int mode) {
			String child = join(mPath, name);
			try {
				// An existing child makes create fail instead of overwriting it. Mode 1 makes a
				// folder; any other mode makes an empty file by opening and closing a put stream.
				if (session().stat(child) != null)
					return false;
				if (mode == 1)
					session().mkdir(child);
				else
					session().put(child).close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public int getType() {
			// The root is always a folder; any other path whose entry can't be found reads as a
			// file.
			if (mPath.equals("/"))
				return 1;
			ObexFtpDevice.Entry e = entry();
			return e != null && e.folder ? 1 : 0;
		}

		@Override
		public FeLogicFile[] listFiles() {
			try {
				List<ObexFtpDevice.Entry> entries = session().list(mPath);
				FeLogicFile[] files = new FeLogicFile[entries.size()];
				for (int i = 0; i < files.length; i++)
					files[i] = new ObexFile(join(mPath, entries.get(i).name), entries.get(i));
				return files;
			} catch (IOException e) {
				// A failed listing gives null, not an empty array.
				return null;
			}
		}

		@Override
		public boolean exists() {
			return mPath.equals("/") || entry() != null;
		}

		@Override
		public long lastModified() {
			ObexFtpDevice.Entry e = entry();
			return e == null ? 0 : e.modified;
		}

		@Override
		public long length() {
			ObexFtpDevice.Entry e = entry();
			return e == null ? 0 : e.size;
		}

		@Override
		public String getPath() {
			return URL_PREFIX + mAddress + mPath;
		}

		@Override
		public boolean isSupportFolderDelete() {
			return false;
		}
	}
}
