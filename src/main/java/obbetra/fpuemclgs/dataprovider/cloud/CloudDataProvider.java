package obbetra.fpuemclgs.dataprovider.cloud;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.valvolio.java.task.FeAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerMgr;
import obbetra.fpuemclgs.dataprovider.network.RemoteFileDataProvider;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;

import standin.cloud.CloudDriveServer;

/**
 * The shared base of the cloud-drive pages; a subclass names its service. The page url is a path
 * in the account ("/" is its root) or a row's url, cloud://&lt;service&gt;/path. Without a sign-in
 * the page asks for one; once signed in the account is also listed among the network places.
 * Folder listings are kept until a refresh, or until a copy into the drive asks for a reload.
 */
public abstract class CloudDataProvider extends RemoteFileDataProvider {

	/** The services with their page modes and names, in ProviderFactory's order. */
	private static final String[] SERVICES = { "boxnet", "dropbox", "kanbox", "sugarsync", "vdisk",
			"kdrive", "baidu", "skydrive", "gdrive", "ubuntu" };
	private static final int[] MODES = { Mode.BOXNET_MODE, Mode.DROPBOX_MODE, Mode.KANBOX_MODE,
			Mode.SugarSyncMode, Mode.VDISK_MODE, Mode.KDRIVE_MODE, Mode.BAIDU_CLOUD_DISK,
			Mode.SKYDRIVE_MODE, Mode.GDRIVE_MODE, Mode.UBUNTU_ONE_MODE };
	private static final int[] NAMES = { R.string.cloud_boxnet, R.string.cloud_dropbox,
			R.string.cloud_kanbox, R.string.cloud_sugarsync, R.string.cloud_vdisk,
			R.string.cloud_kdrive, R.string.cloud_baidu, R.string.cloud_skydrive,
			R.string.cloud_gdrive, R.string.cloud_ubuntu };

	/** Where the tokens and account names of the services are kept. */
	public static final String PREF_NAME = "FE_CLOUD_ACCOUNTS";

	private static final String URL_PREFIX = "cloud://";

	/** Folder listings by "service|token|path". */
	private static final Map<String, List<CloudDriveServer.Entry>> sListings = new HashMap<String, List<CloudDriveServer.Entry>>();

	/** The sign-in dialog on screen, so that a page listed again does not ask twice. */
	private static AlertDialog sSignInDialog;

	private final String mService;
	private boolean mForceReload;

	public CloudDataProvider(LegacyPageData pageData, DataViewProvider viewProvider, String service) {
		super(pageData, viewProvider);
		mService = service;
	}

	/** The service's page mode, or -1. */
	public static int getModeOfService(String service) {
		for (int i = 0; i < SERVICES.length; i++) {
			if (SERVICES[i].equals(service))
				return MODES[i];
		}
		return -1;
	}

	/** The service's name as the app shows it. */
	public static String getServiceName(Context context, String service) {
		for (int i = 0; i < SERVICES.length; i++) {
			if (SERVICES[i].equals(service))
				return context.getString(NAMES[i]);
		}
		return service;
	}

	/** The uuid of the service's account among the network places. */
	public static String getAccountUuid(String service) {
		return UUID.nameUUIDFromBytes(("cloud:" + service).getBytes()).toString();
	}

	/** The service whose account has uuid among the network places, or null. */
	public static String getServiceOfUuid(String uuid) {
		for (String s : SERVICES) {
			if (getAccountUuid(s).equals(uuid))
				return s;
		}
		return null;
	}

	/** The service, as the stand-in names it ("dropbox"). */
	public String getService() {
		return mService;
	}

	@Override
	public int getHandleMode() {
		return getModeOfService(mService);
	}

	/**
	 * The listings of the drive are read again from now on (after files were copied into it).
	 */
	public void setForceReload() {
		mForceReload = true;
		synchronized (sListings) {
			Iterator<String> keys = sListings.keySet().iterator();
			while (keys.hasNext()) {
				if (keys.next().startsWith(mService + "|"))
					keys.remove();
			}
		}
	}

	@Override
	public int gotoDir(String url, DIR_ENTER_MODE mode) {
		String path = toAccountPath(url);
		mCurrentDir = new CloudFile(path, null);
		mFiles = new ArrayList<FeLogicFile>();
		String token = getToken();
		if (token == null) {
			showSignInDialog();
			return 0;
		}
		String key = mService + "|" + token + "|" + path;
		List<CloudDriveServer.Entry> entries = null;
		synchronized (sListings) {
			if (mode != DIR_ENTER_MODE.REFRESH && !mForceReload)
				entries = sListings.get(key);
		}
		if (entries == null) {
			try {
				entries = server().list(token, path);
			} catch (CloudDriveServer.AuthException e) {
				// the service no longer takes the saved sign-in
				clearToken();
				showSignInDialog();
				return 0;
			} catch (IOException e) {
				FeUtil.showToastSafeWay(R.string.network_open_failed);
				return -1;
			}
			synchronized (sListings) {
				sListings.put(key, entries);
			}
		}
		mForceReload = false;
		for (CloudDriveServer.Entry e : entries) {
			if (isShown(e.name))
				mFiles.add(new CloudFile(e.path, e));
		}
		return mFiles.size();
	}

	@Override
	public FeLogicFile getWritableLogicFileFromFullPath(String url) {
		return new CloudFile(toAccountPath(url), null);
	}

	@Override
	public void setCurrentPathLogicFile(String url) {
		mCurrentDir = new CloudFile(toAccountPath(url), null);
	}

	/** The saved access token of the service, or null when not signed in. */
	protected String getToken() {
		return prefs().getString(mService + "_token", null);
	}

	/** Forgets the saved sign-in. */
	protected void clearToken() {
		prefs().edit().remove(mService + "_token").commit();
	}

	/**
	 * Signs in to the service; on success the account joins the network places and the page is
	 * listed.
	 */
	protected void signIn(final String user, final String password) {
		new FeAsyncTask<Void, Void, String>(getLister()) {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return server().signIn(user, password);
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String token) {
				super.onPostExecute(token);
				if (token == null) {
					FeUtil.showToast(getLister(), R.string.cloud_sign_in_failed);
					return;
				}
				prefs().edit().putString(mService + "_token", token).commit();
				NetworkServerMgr.getInstance(getLister()).update(getAccountUuid(mService), user);
				getLister().refresh();
			}
		}.setShowProgress(true, this).execute();
	}

	private void showSignInDialog() {
		if (sSignInDialog != null && sSignInDialog.isShowing())
			return;
		View view = LayoutInflater.inflate(getLister(), R.layout.cloud_sign_in);
		final EditText user = (EditText) view.findViewById(R.id.cloud_sign_in_user);
		final EditText password = (EditText) view.findViewById(R.id.cloud_sign_in_password);
		sSignInDialog = new AlertDialog.Builder(getLister())
				.setTitle(getLister().getString(R.string.cloud_sign_in_title,
						getServiceName(getLister(), mService))).setView(view)
				.setPositiveButton(R.string.cloud_sign_in, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						signIn(user.getText().toString().trim(), password.getText().toString());
					}
				}).setNegativeButton(R.string.cancel, null).create();
		sSignInDialog.show();
	}

	private CloudDriveServer server() {
		return CloudDriveServer.get(getLister(), mService);
	}

	private SharedPreferences prefs() {
		return getLister().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** The account path of a page url or a row's url; null or "" is the root. */
	private String toAccountPath(String url) {
		String path = url == null ? "" : url;
		if (path.startsWith(URL_PREFIX)) {
			int slash = path.indexOf('/', URL_PREFIX.length());
			path = slash < 0 ? "" : path.substring(slash);
		}
		while (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path.startsWith("/") ? path : "/" + path;
	}

	/**
	 * A file or folder of the signed-in account. entry is what a listing said about it; without
	 * one the service is asked each time.
	 */
	public class CloudFile extends RemoteFile {

		private final CloudDriveServer.Entry mEntry;

		CloudFile(String path, CloudDriveServer.Entry entry) {
			super(path);
			mEntry = entry;
		}

		@Override
		protected RemoteFile newFile(String path) {
			return new CloudFile(path, null);
		}

		@Override
		protected String toPlacePath(String url) {
			return toAccountPath(url);
		}

		/** The root is named after the service. */
		@Override
		protected String getPlaceName() {
			return getServiceName(getLister(), mService);
		}

		private CloudDriveServer.Entry entry() {
			if (mEntry != null)
				return mEntry;
			try {
				return server().stat(getToken(), mPath);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public InputStream getInputStream() {
			try {
				return server().download(getToken(), mPath);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public OutputStream getOutputStream() {
			try {
				return server().upload(getToken(), mPath);
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public boolean delete() {
			try {
				server().delete(getToken(), mPath);
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public boolean mkdir() {
			try {
				server().mkdir(getToken(), mPath);
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Moves this to another path of the same drive; any other place is refused.
		 */
		@Override
		public boolean renameTo(String newPath) {
			if (newPath == null || !newPath.startsWith(URL_PREFIX + mService + "/"))
				return false;
			try {
				server().move(getToken(), mPath, toAccountPath(newPath));
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public boolean create(String name, int mode) {
			String child = join(mPath, name);
			try {
				if (server().stat(getToken(), child) != null)
					return false;
				if (mode == 1)
					server().mkdir(getToken(), child);
				else
					server().upload(getToken(), child).close();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public int getType() {
			CloudDriveServer.Entry e = entry();
			return e != null && e.folder ? 1 : 0;
		}

		@Override
		public FeLogicFile[] listFiles() {
			try {
				List<CloudDriveServer.Entry> entries = server().list(getToken(), mPath);
				FeLogicFile[] files = new FeLogicFile[entries.size()];
				for (int i = 0; i < files.length; i++)
					files[i] = new CloudFile(entries.get(i).path, entries.get(i));
				return files;
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public boolean exists() {
			try {
				return server().stat(getToken(), mPath) != null;
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public long lastModified() {
			CloudDriveServer.Entry e = entry();
			return e == null ? 0 : e.modified;
		}

		@Override
		public long length() {
			CloudDriveServer.Entry e = entry();
			return e == null ? 0 : e.size;
		}

		@Override
		public String getPath() {
			return URL_PREFIX + mService + mPath;
		}

		/** The service deletes a folder with all it holds. */
		@Override
		public boolean isSupportFolderDelete() {
			return true;
		}
	}
}
