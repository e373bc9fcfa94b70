/*
 * Stand-in for the quick-send server (ServerAddress.getQkServerBaseAddress()): POST
 * /quicksend/create|update|sent|received|delete|storage with JSON and the account token in the
 * "Token" header (or the body). A sent file is an object of the ObjectStore, bucket "gkcloud",
 * key "quicksend/<ObjectName>"; recipients are account names (e-mail addresses or phone numbers)
 * separated by ";".
 */
package obbetra.fpuemclgs.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Status rules as GCloudService: 403 token, 400 over the account's quick-send quota (counting the
 * files it has registered and not withdrawn), 404 unknown file or file not uploaded, 200 otherwise.
 */
public class QuickSendService {

	public static final String FOLDER = "quicksend";

	/** One file sent to one or more recipients. */
	public static class Item {
		public String fid;
		public String sender;
		public String dest;
		public String name;
		public String mime;
		public String objectName;
		public long size;
		public long time;
		/** true once "update" confirmed the upload */
		public boolean sent;
		/** recipients that deleted it from their received list */
		public final Set<String> deletedBy = new HashSet<String>();

		public String key() {
			return FOLDER + "/" + objectName;
		}

		/** Whether name is one of the ";"- or ","-separated recipients (case ignored). */
		public boolean isFor(String name) {
			for (String d : dest.split("[;,]")) {
				if (d.trim().equalsIgnoreCase(name)) {
					return true;
				}
			}
			return false;
		}
	}

	private final BackendServer mServer;
	private final Map<String, Item> mItems = new LinkedHashMap<String, Item>();

	QuickSendService(BackendServer server) {
		mServer = server;
	}

	// ---- for tests ----

	/** Every item, oldest first. */
	public synchronized List<Item> getItems() {
		return new ArrayList<Item>(mItems.values());
	}

	public synchronized long getUsed(String user) {
		long used = 0;
		for (Item i : mItems.values()) {
			if (i.sender.equals(user)) {
				used += i.size;
			}
		}
		return used;
	}

	// ---- HTTP ----

	void handle(HttpExchange ex, String action) throws IOException {
		JsonObject req = BackendServer.readJson(ex);
		String token = ex.getRequestHeaders().getFirst("Token");
		if (token == null) {
			token = BackendServer.optString(req, "Token");
		}
		String user = mServer.userOf(token);
		if (!ex.getRequestMethod().equals("POST")) {
			BackendServer.sendStatus(ex, 405);
			return;
		}
		if (user == null) {
			BackendServer.sendJson(ex, BackendServer.status(403));
			return;
		}
		JsonObject out;
		if (action.equals("create")) {
			out = create(user, req);
		} else if (action.equals("update")) {
			out = update(user, req.getAsJsonArray("Fids"));
		} else if (action.equals("sent")) {
			out = list(user, true);
		} else if (action.equals("received")) {
			out = list(user, false);
		} else if (action.equals("delete")) {
			out = delete(user, "received".equals(BackendServer.optString(req, "Box")), req.getAsJsonArray("Fids"));
		} else if (action.equals("storage")) {
			out = storage(user, BackendServer.status(200));
		} else {
			BackendServer.sendStatus(ex, 404);
			return;
		}
		BackendServer.sendJson(ex, out);
	}

	private JsonObject storage(String user, JsonObject o) {
		o.addProperty("TotalSize", getUsed(user));
		o.addProperty("MaxSize", mServer.getAccount(user).quickSendQuota);
		return o;
	}

	/** Registers the files; each answer gives the Fid and the ObjectName to upload under. */
	private synchronized JsonObject create(String user, JsonObject req) {
		JsonArray files = req.getAsJsonArray("Files");
		String dest = BackendServer.optString(req, "Dest");
		long need = 0;
		if (files != null) {
			for (JsonElement e : files) {
				need += BackendServer.optLong(e.getAsJsonObject(), "Size");
			}
		}
		if (getUsed(user) + need > mServer.getAccount(user).quickSendQuota) {
			return storage(user, BackendServer.status(400));
		}
		JsonArray out = new JsonArray();
		int index = 0;
		if (files != null) {
			for (JsonElement e : files) {
				JsonObject f = e.getAsJsonObject();
				Item i = new Item();
				i.fid = UUID.randomUUID().toString().replace("-", "");
				i.objectName = UUID.randomUUID().toString().replace("-", "");
				i.sender = user;
				i.dest = dest == null ? "" : dest;
				i.name = BackendServer.optString(f, "Name");
				i.mime = BackendServer.optString(f, "Mime");
				i.size = BackendServer.optLong(f, "Size");
				i.time = System.currentTimeMillis();
				mItems.put(i.fid, i);
				JsonObject o = new JsonObject();
				o.addProperty("Index", index++);
				o.addProperty("Fid", i.fid);
				o.addProperty("ObjectName", i.objectName);
				o.addProperty("Storage", GCloudService.S3);
				out.add(o);
			}
		}
		JsonObject o = storage(user, BackendServer.status(200));
		o.add("Files", out);
		return o;
	}

	/** Marks uploaded files as sent; their recipients see them from then on. */
	private synchronized JsonObject update(String user, JsonArray fids) {
		boolean all = fids != null;
		if (fids != null) {
			for (JsonElement e : fids) {
				Item i = mItems.get(e.getAsString());
				if (i == null || !i.sender.equals(user) || !mServer.objects.exists(GCloudService.BUCKET, i.key())) {
					all = false;
					continue;
				}
				i.size = mServer.objects.length(GCloudService.BUCKET, i.key());
				i.sent = true;
				i.time = System.currentTimeMillis();
			}
		}
		return BackendServer.status(all ? 200 : 404);
	}

	private synchronized JsonObject list(String user, boolean sentBox) {
		String base = mServer.getBaseUrl() + "/objects/" + GCloudService.BUCKET + "/";
		JsonArray files = new JsonArray();
		for (Item i : mItems.values()) {
			if (!i.sent || (sentBox ? !i.sender.equals(user) : !i.isFor(user) || i.deletedBy.contains(user))) {
				continue;
			}
			JsonObject o = new JsonObject();
			o.addProperty("Fid", i.fid);
			o.addProperty("Name", i.name);
			o.addProperty("Size", i.size);
			o.addProperty("Mime", i.mime);
			o.addProperty("Time", i.time);
			o.addProperty("Url", base + i.key());
			if (sentBox) {
				o.addProperty("Dest", i.dest);
			} else {
				o.addProperty("From", i.sender);
			}
			files.add(o);
		}
		JsonObject o = storage(user, BackendServer.status(200));
		o.add("Files", files);
		return o;
	}

	/**
	 * From the sent box a file is withdrawn (item and object removed); from the received box it is
	 * only hidden for that recipient.
	 */
	private synchronized JsonObject delete(String user, boolean receivedBox, JsonArray fids) {
		boolean all = fids != null;
		if (fids != null) {
			for (JsonElement e : fids) {
				Item i = mItems.get(e.getAsString());
				if (i == null || (receivedBox ? !i.isFor(user) : !i.sender.equals(user))) {
					all = false;
				} else if (receivedBox) {
					i.deletedBy.add(user);
				} else {
					mItems.remove(i.fid);
					mServer.objects.delete(GCloudService.BUCKET, i.key());
				}
			}
		}
		return BackendServer.status(all ? 200 : 404);
	}
}
