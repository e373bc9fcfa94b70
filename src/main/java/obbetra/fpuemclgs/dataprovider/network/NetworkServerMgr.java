package obbetra.fpuemclgs.dataprovider.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;

/**
 * The saved network places: servers (FTP, SFTP, SMB) and the signed-in cloud-drive
 * accounts. They are kept in the SharedPreferences "FE_SMB_SERVER" as one JSON array, each server
 * with the keys of the settings backup.
 */
public class NetworkServerMgr {

	public static final String PREF_NAME = "FE_SMB_SERVER";

	private static final String KEY_SERVERS = "servers";

	public static final int TYPE_FTP = 0;
	public static final int TYPE_SFTP = 1;
	public static final int TYPE_SMB = 2;
	/**
	 * A cloud-drive account. Its sign-in stays on this device, so the settings backup leaves it
	 * out.
	 */
	public static final int TYPE_CLOUD = 4;

	private static NetworkServerMgr sInstance;

	private final Context mContext;
	private final ArrayList<networkServer> mServers = new ArrayList<networkServer>();

	/**
	 * One saved server or cloud account.
	 */
	public static class networkServer {
		public String mIp = "";
		public String mUser = "";
		public String mPassword = "";
		/** Anonymous login: no user name or password is sent. */
		public boolean mAny;
		public String mDomain = "";
		public int mType;
		public int mPort;
		public String encode = "";
		public String alias = "";
		/** Cloud accounts: the service (see CloudDataProvider). */
		public String mCloudClassName = "";
		public String uuid = "";
		/** Cloud accounts: the service's tab name. */
		public String mCloudTagName = "";

		public networkServer() {
		}

		/**
		 * The name the list shows: the alias, else the host (cloud accounts: the service).
		 */
		public String getDisplayName() {
			if (alias != null && alias.length() > 0)
				return alias;
			if (mType == TYPE_CLOUD)
				return mCloudTagName;
			return mIp;
		}

		JSONObject toJson() throws JSONException {
			JSONObject o = new JSONObject();
			o.put("IP", mIp);
			o.put("USER", mUser);
			o.put("PASSWORD", mPassword);
			o.put("mAny", mAny);
			o.put("DOMAIN", mDomain);
			o.put("TYPE", mType);
			o.put("PORT", mPort);
			o.put("ENCODE", encode);
			o.put("ServerAlias", alias);
			o.put("CLOUD_CLASS_NAME", mCloudClassName);
			o.put("SERVER_UUID", uuid);
			o.put("CLOUD_TAG_NAME", mCloudTagName);
			return o;
		}

		static networkServer fromJson(JSONObject o) {
			networkServer s = new networkServer();
			s.mIp = o.optString("IP");
			s.mUser = o.optString("USER");
			s.mPassword = o.optString("PASSWORD");
			s.mAny = o.optBoolean("mAny");
			s.mDomain = o.optString("DOMAIN");
			s.mType = o.optInt("TYPE");
			s.mPort = o.optInt("PORT");
			s.encode = o.optString("ENCODE");
			s.alias = o.optString("ServerAlias");
			s.mCloudClassName = o.optString("CLOUD_CLASS_NAME");
			s.uuid = o.optString("SERVER_UUID");
			s.mCloudTagName = o.optString("CLOUD_TAG_NAME");
			return s;
		}
	}

	private NetworkServerMgr(Context context) {
		mContext = context;
		updateCache();
	}

	/**
	 * The manager of the app's saved places; context may be null (the application is used).
	 */
	public static synchronized NetworkServerMgr getInstance(Context context) {
		Context app = context != null ? context.getApplicationContext() : FeApp.getInstance();
		if (sInstance == null || sInstance.mContext != app)
			sInstance = new NetworkServerMgr(app);
		return sInstance;
	}

	public synchronized List<networkServer> getAllServers() {
		return Collections.unmodifiableList(new ArrayList<networkServer>(mServers));
	}

	/**
	 * Saves a new server.
	 */
	public synchronized void add(networkServer server) {
		if (server.uuid == null || server.uuid.length() == 0)
			server.uuid = UUID.randomUUID().toString();
		mServers.add(server);
		save();
	}

	/**
	 * Saves server in place of the saved one with the same uuid.
	 */
	public synchronized void edit(networkServer server) {
		int i = indexOf(server.uuid);
		if (i < 0)
			return;
		mServers.set(i, server);
		save();
	}

	public synchronized void remove(networkServer server) {
		int i = indexOf(server.uuid);
		if (i < 0)
			return;
		mServers.remove(i);
		save();
	}

	/**
	 * Records userName as the account of the place uuid; a cloud account not saved yet is added.
	 */
	public synchronized void update(String uuid, String userName) {
		int i = indexOf(uuid);
		networkServer server;
		if (i >= 0) {
			server = mServers.get(i);
		} else {
			String service = CloudDataProvider.getServiceOfUuid(uuid);
			if (service == null)
				return;
			server = new networkServer();
			server.mType = TYPE_CLOUD;
			server.uuid = uuid;
			server.mCloudClassName = service;
			server.mCloudTagName = CloudDataProvider.getServiceName(mContext, service);
			mServers.add(server);
		}
		server.mUser = userName;
		save();
	}

	/**
	 * Reads the saved places again (another screen, such as the settings restore, may have
	 * written them).
	 */
	public synchronized void updateCache() {
		mServers.clear();
		mServers.addAll(read(mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)));
	}

	/**
	 * Saves servers as the saved places. The cloud accounts of this device, which a backup does
	 * not hold, are kept.
	 */
	public static void commitSmbServers(ArrayList<networkServer> servers,
			SharedPreferences.Editor editor) {
		ArrayList<networkServer> all = new ArrayList<networkServer>(servers);
		Context app = FeApp.getInstance();
		if (app != null) {
			for (networkServer s : read(app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE))) {
				if (s.mType == TYPE_CLOUD)
					all.add(s);
			}
		}
		JSONArray array = new JSONArray();
		for (networkServer s : all) {
			if (s.uuid == null || s.uuid.length() == 0)
				s.uuid = UUID.randomUUID().toString();
			try {
				array.put(s.toJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		editor.putString(KEY_SERVERS, array.toString());
		editor.commit();
	}

	private void save() {
		JSONArray array = new JSONArray();
		for (networkServer s : mServers) {
			try {
				array.put(s.toJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(KEY_SERVERS, array.toString()).commit();
	}

	private static List<networkServer> read(SharedPreferences prefs) {
		List<networkServer> list = new ArrayList<networkServer>();
		try {
			JSONArray array = new JSONArray(prefs.getString(KEY_SERVERS, "[]"));
			for (int i = 0; i < array.length(); i++) {
				list.add(networkServer.fromJson(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	private int indexOf(String uuid) {
		for (int i = 0; i < mServers.size(); i++) {
			if (mServers.get(i).uuid.equals(uuid))
				return i;
		}
		return -1;
	}
}
