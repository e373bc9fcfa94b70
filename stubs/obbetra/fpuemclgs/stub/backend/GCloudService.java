/*
 * Stand-in for the GCloud backup server and the offline-download server (ServerAddress.getGCloudBase()):
 * POST /gcloud/<folder>/create|update|list|delete and POST /gcloud/storage with the JSON
 * GCloudNetWork and DownloaderActivity send. Records are held in memory; the files themselves are
 * objects of the ObjectStore in bucket "gkcloud" under "<folder>/<ObjectName>".
 */
package obbetra.fpuemclgs.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Status rules: 403 for a missing, unknown or expired token; 400 when the new size would take the
 * account past its GCloud quota; 404 for an unknown id or a file not yet in the storage; 200 otherwise.
 * The quota counts the Size and DataSize of finished records.
 */
public class GCloudService {

	public static final String BUCKET = "gkcloud";
	public static final int S3 = 1;
	public static final int SNDA = 3;

	/** One backed-up file or app, or one offline download (folder "download" with a sourceUrl). */
	public static class Record {
		public String id;
		public String user;
		public String folder;
		public String name;
		public String objectName;
		public long size;
		public long dataSize;
		public int storage;
		public String packageName;
		public String versionName;
		public long versionCode;
		public long time;
		/** true once "update" confirmed the upload, or the offline download finished */
		public boolean done;
		/** offline downloads only: the address the server fetches */
		public String sourceUrl;
		/** offline downloads only: "downloading", "done" or "failed" */
		public String state;

		public String key() {
			return folder.isEmpty() ? objectName : folder + "/" + objectName;
		}
	}

	private final BackendServer mServer;
	private final Map<String, Record> mRecords = new LinkedHashMap<String, Record>();
	private int mPreferredStorage = S3;
	private ExecutorService mFetcher = Executors.newSingleThreadExecutor();

	GCloudService(BackendServer server) {
		mServer = server;
	}

	void shutdown() {
		mFetcher.shutdownNow();
	}

	// ---- for tests ----

	/** Records of an account (all when user is null), oldest first. */
	public synchronized List<Record> getRecords(String user) {
		List<Record> out = new ArrayList<Record>();
		for (Record r : mRecords.values()) {
			if (user == null || r.user.equals(user)) {
				out.add(r);
			}
		}
		return out;
	}

	/** Bytes of an account's finished records, as the quota counts them. */
	public synchronized long getUsed(String user) {
		long used = 0;
		for (Record r : mRecords.values()) {
			if (r.user.equals(user) && r.done) {
				used += r.size + r.dataSize;
			}
		}
		return used;
	}

	/** The storage "create" answers when the app supports it: S3 (1, the default) or SNDA (3). */
	public synchronized void setPreferredStorage(int storage) {
		mPreferredStorage = storage;
	}

	/** Waits until every offline download has finished or failed; false on timeout. */
	public boolean waitForOfflineDownloads(long timeoutMs) throws InterruptedException {
		ExecutorService old;
		synchronized (this) {
			old = mFetcher;
			mFetcher = Executors.newSingleThreadExecutor();
		}
		old.shutdown();
		return old.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
	}

	// ---- HTTP ----

	void handle(HttpExchange ex, String rest) throws IOException {
		JsonObject req = BackendServer.readJson(ex);
		String user = mServer.userOf(BackendServer.optString(req, "Token"));
		if (!ex.getRequestMethod().equals("POST")) {
			BackendServer.sendStatus(ex, 405);
			return;
		}
		if (user == null) {
			BackendServer.sendJson(ex, BackendServer.status(403));
			return;
		}
		if (rest.equals("storage")) {
			JsonObject o = BackendServer.status(200);
			synchronized (this) {
				o.addProperty("Used", getUsed(user));
				o.addProperty("Total", mServer.getAccount(user).gcloudQuota);
			}
			BackendServer.sendJson(ex, o);
			return;
		}
		int slash = rest.lastIndexOf('/');
		if (slash < 0) {
			BackendServer.sendStatus(ex, 404);
			return;
		}
		String folder = URLDecoder.decode(rest.substring(0, slash), "UTF-8");
		String action = rest.substring(slash + 1);
		JsonObject out;
		if (action.equals("create")) {
			out = req.has("Url") ? createOffline(user, folder, req) : create(user, folder, req);
		} else if (action.equals("update")) {
			out = update(user, BackendServer.optString(req, "Id"));
		} else if (action.equals("list")) {
			out = list(user, folder);
		} else if (action.equals("delete")) {
			out = delete(user, req.getAsJsonArray("Ids"));
		} else {
			BackendServer.sendStatus(ex, 404);
			return;
		}
		BackendServer.sendJson(ex, out);
	}

	/** A backup: answers the Id, the ObjectName to upload under and the Storage to upload to. */
	private synchronized JsonObject create(String user, String folder, JsonObject req) {
		long size = BackendServer.optLong(req, "Size");
		long dataSize = BackendServer.optLong(req, "DataSize");
		if (getUsed(user) + size + dataSize > mServer.getAccount(user).gcloudQuota) {
			return BackendServer.status(400);
		}
		int storage = 0;
		JsonArray locations = req.getAsJsonArray("SupportedLocations");
		if (locations != null) {
			for (JsonElement e : locations) {
				int l = e.getAsInt();
				if (l == mPreferredStorage) {
					storage = l;
					break;
				}
				if (storage == 0 && (l == S3 || l == SNDA)) {
					storage = l;
				}
			}
		}
		if (storage == 0) {
			return BackendServer.status(500);
		}
		Record r = newRecord(user, folder, BackendServer.optString(req, "Name"));
		r.size = size;
		r.dataSize = dataSize;
		r.storage = storage;
		r.packageName = BackendServer.optString(req, "Package");
		r.versionName = BackendServer.optString(req, "VersionName");
		r.versionCode = BackendServer.optLong(req, "VersionCode");
		JsonObject o = BackendServer.status(200);
		o.addProperty("Id", r.id);
		o.addProperty("ObjectName", r.objectName);
		o.addProperty("Storage", storage);
		return o;
	}

	/** An offline download: the server fetches Url into the storage itself. */
	private synchronized JsonObject createOffline(String user, String folder, JsonObject req) {
		long size = BackendServer.optLong(req, "Size");
		if (size > 0 && getUsed(user) + size > mServer.getAccount(user).gcloudQuota) {
			return BackendServer.status(400);
		}
		String url = BackendServer.optString(req, "Url");
		String name = BackendServer.optString(req, "Name");
		if (name == null || name.isEmpty()) {
			String p = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
			name = p.substring(p.lastIndexOf('/') + 1);
			if (name.isEmpty()) {
				name = "download";
			}
		}
		final Record r = newRecord(user, folder, name);
		r.size = Math.max(size, 0);
		r.storage = S3;
		r.sourceUrl = url;
		r.state = "downloading";
		mFetcher.execute(() -> fetch(r));
		JsonObject o = BackendServer.status(200);
		o.addProperty("Id", r.id);
		return o;
	}

	private void fetch(Record r) {
		long n = 0;
		boolean ok = false;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(r.sourceUrl).openConnection();
			con.setConnectTimeout(5000);
			java.io.File f = mServer.objects.file(BUCKET, r.key());
			f.getParentFile().mkdirs();
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(f);
			try {
				byte[] buf = new byte[32768];
				int k;
				while ((k = in.read(buf)) != -1) {
					out.write(buf, 0, k);
					n += k;
				}
			} finally {
				in.close();
				out.close();
				con.disconnect();
			}
			ok = true;
		} catch (IOException e) {
			// recorded as "failed" below
		}
		synchronized (this) {
			if (ok && getUsed(r.user) + n <= mServer.getAccount(r.user).gcloudQuota) {
				r.size = n;
				r.done = true;
				r.state = "done";
				r.time = System.currentTimeMillis();
			} else {
				r.state = "failed";
				mServer.objects.delete(BUCKET, r.key());
			}
		}
	}

	private Record newRecord(String user, String folder, String name) {
		Record r = new Record();
		r.id = UUID.randomUUID().toString().replace("-", "");
		r.user = user;
		r.folder = folder;
		r.name = name == null ? "" : name;
		r.objectName = UUID.randomUUID().toString().replace("-", "");
		r.time = System.currentTimeMillis();
		mRecords.put(r.id, r);
		return r;
	}

	/** Confirms an upload: the object must be in the storage. */
	private synchronized JsonObject update(String user, String id) {
		Record r = id == null ? null : mRecords.get(id);
		if (r == null || !r.user.equals(user) || !mServer.objects.exists(BUCKET, r.key())) {
			return BackendServer.status(404);
		}
		r.size = mServer.objects.length(BUCKET, r.key());
		r.done = true;
		r.time = System.currentTimeMillis();
		return BackendServer.status(200);
	}

	/**
	 * Finished records of the folder, and offline downloads in any state. Url is the object's
	 * address; ThumbUrl and DataUrl are given when those objects were uploaded.
	 */
	private synchronized JsonObject list(String user, String folder) {
		String base = mServer.getBaseUrl() + "/objects/" + BUCKET + "/";
		JsonArray list = new JsonArray();
		for (Record r : mRecords.values()) {
			if (!r.user.equals(user) || !r.folder.equals(folder) || !(r.done || r.sourceUrl != null)) {
				continue;
			}
			JsonObject o = new JsonObject();
			o.addProperty("Id", r.id);
			o.addProperty("Name", r.name);
			o.addProperty("Size", r.size);
			o.addProperty("Time", r.time);
			o.addProperty("State", r.done ? "done" : r.state);
			o.addProperty("Url", base + r.key());
			if (mServer.objects.exists(BUCKET, "thumb/" + r.objectName)) {
				o.addProperty("ThumbUrl", base + "thumb/" + r.objectName);
			}
			if (r.packageName != null) {
				o.addProperty("Package", r.packageName);
				o.addProperty("VersionName", r.versionName);
				o.addProperty("VersionCode", r.versionCode);
				o.addProperty("DataSize", r.dataSize);
				if (r.dataSize > 0) {
					o.addProperty("DataUrl", base + "data/" + r.objectName);
				}
			}
			if (r.sourceUrl != null) {
				o.addProperty("SourceUrl", r.sourceUrl);
			}
			list.add(o);
		}
		JsonObject o = BackendServer.status(200);
		o.add("List", list);
		return o;
	}

	/** Removes the records and their objects (file, thumbnail, app data); 404 if an id was not found. */
	private synchronized JsonObject delete(String user, JsonArray ids) {
		boolean all = ids != null;
		if (ids != null) {
			for (JsonElement e : ids) {
				Record r = mRecords.get(e.getAsString());
				if (r == null || !r.user.equals(user)) {
					all = false;
					continue;
				}
				mRecords.remove(r.id);
				mServer.objects.delete(BUCKET, r.key());
				mServer.objects.delete(BUCKET, "thumb/" + r.objectName);
				mServer.objects.delete(BUCKET, "data/" + r.objectName);
			}
		}
		return BackendServer.status(all ? 200 : 404);
	}
}
