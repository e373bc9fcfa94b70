/*
 * Stand-in for the app's own backend servers (ServerAddress and iShareUtil hosts): one small HTTP
 * server on 127.0.0.1 holding accounts and tokens, GCloud backup records, the object storage,
 * quick-send items, offline downloads, statistics posts and file-share uploads. Objects and
 * uploaded files are kept under the folder given to start(); records are kept in memory.
 * Point the app at it with ServerAddress.setServerBase(server.getBaseUrl()).
 */
package obbetra.fpuemclgs.stub.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the HTTP server, the accounts and tokens, and the account pages (/Account...). Each other
 * service (GCloudService, QuickSendService, ClientService, FileShareService) answers its own paths.
 * Every JSON answer is sent with HTTP 200 and carries its result in the body, as the app reads it,
 * except where a service says otherwise.
 */
public class BackendServer {

	public static final long DEFAULT_GCLOUD_QUOTA = 100L * 1024 * 1024;
	public static final long DEFAULT_QUICKSEND_QUOTA = 50L * 1024 * 1024;

	/** One account of the login pages. */
	public static class Account {
		public final String name;
		public final String password;
		public long gcloudQuota = DEFAULT_GCLOUD_QUOTA;
		public long quickSendQuota = DEFAULT_QUICKSEND_QUOTA;

		Account(String name, String password) {
			this.name = name;
			this.password = password;
		}
	}

	private HttpServer mServer;
	private ExecutorService mExecutor;
	private File mDir;
	private int mPort;

	private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
	/** token to account name */
	private final Map<String, String> mTokens = new HashMap<String, String>();
	private final List<String> mRequests = new ArrayList<String>();

	final ObjectStore objects = new ObjectStore();
	final GCloudService gcloud = new GCloudService(this);
	final QuickSendService quickSend = new QuickSendService(this);
	final ClientService client = new ClientService(this);
	final FileShareService fileShare = new FileShareService();

	/**
	 * Starts the server on 127.0.0.1.
	 *
	 * @param port the port, 0 for any free one
	 * @param dir folder for objects and uploaded files (created when missing)
	 * @return the port the server listens on
	 */
	public synchronized int start(int port, File dir) throws IOException {
		mDir = dir;
		dir.mkdirs();
		objects.setRoot(new File(dir, "objects"));
		fileShare.setRoot(new File(dir, "fileshare"));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", exchange -> handle(exchange));
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.start();
		mPort = mServer.getAddress().getPort();
		return mPort;
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mExecutor.shutdownNow();
			gcloud.shutdown();
			mServer = null;
		}
	}

	public int getPort() {
		return mPort;
	}

	/** "http://127.0.0.1:<port>", the base to give ServerAddress.setServerBase. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + mPort;
	}

	public File getDir() {
		return mDir;
	}

	// ---- methods for tests: accounts and tokens ----

	public synchronized void addAccount(String name, String password) {
		mAccounts.put(name, new Account(name, password));
	}

	/** Sets the GCloud and the quick-send quota of an account, in bytes. */
	public synchronized void setQuota(String name, long gcloudBytes, long quickSendBytes) {
		Account a = mAccounts.get(name);
		a.gcloudQuota = gcloudBytes;
		a.quickSendQuota = quickSendBytes;
	}

	public synchronized Account getAccount(String name) {
		return mAccounts.get(name);
	}

	/** Signs in as the login page does; returns the new token, or null for a wrong password. */
	public synchronized String login(String name, String password) {
		Account a = mAccounts.get(name);
		if (a == null || !a.password.equals(password)) {
			return null;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, name);
		return token;
	}

	/** Makes the token unknown, as an expired one: later requests with it get Status 403. */
	public synchronized void expireToken(String token) {
		mTokens.remove(token);
	}

	public synchronized boolean isTokenValid(String token) {
		return token != null && mTokens.containsKey(token);
	}

	/** The account name of a token, or null when it is unknown or expired. */
	synchronized String userOf(String token) {
		return token == null ? null : mTokens.get(token);
	}

	/** Every request seen, as "METHOD /path", oldest first. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}

	// ---- methods for tests: the services' records ----

	public GCloudService getGCloud() {
		return gcloud;
	}

	public QuickSendService getQuickSend() {
		return quickSend;
	}

	public ClientService getClient() {
		return client;
	}

	public FileShareService getFileShare() {
		return fileShare;
	}

	public ObjectStore getObjects() {
		return objects;
	}

	// ---- dispatch ----

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		synchronized (this) {
			mRequests.add(ex.getRequestMethod() + " " + path);
		}
		try {
			if (path.equals("/Account") || path.startsWith("/Account/")) {
				account(ex, path);
			} else if (path.startsWith("/gcloud/")) {
				gcloud.handle(ex, path.substring("/gcloud/".length()));
			} else if (path.startsWith("/objects/")) {
				objects.handle(ex, path.substring("/objects/".length()));
			} else if (path.startsWith("/quicksend/")) {
				quickSend.handle(ex, path.substring("/quicksend/".length()));
			} else if (path.startsWith("/client/") || path.equals("/service.ashx")) {
				client.handle(ex, path);
			} else if (path.startsWith("/fileshare/")) {
				fileShare.handle(ex, path.substring("/fileshare/".length()));
			} else {
				sendStatus(ex, 404);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendStatus(ex, 500);
		} finally {
			ex.close();
		}
	}

	// ---- account pages ----

	/**
	 * GET /Account and /Account/signup give the forms; both post to /Account/Success, whose page
	 * title is "user;token" once signed in (FeLoginActiviy reads it). GET /Account/Logout?token=
	 * drops the token and answers JSON.
	 */
	private void account(HttpExchange ex, String path) throws IOException {
		String method = ex.getRequestMethod();
		if (path.equals("/Account") && method.equals("GET")) {
			sendHtml(ex, "Login", form("Sign in", false, ""));
		} else if (path.equalsIgnoreCase("/Account/signup") && method.equals("GET")) {
			sendHtml(ex, "Sign up", form("Create account", true, ""));
		} else if (path.equals("/Account/Success") && method.equals("POST")) {
			Map<String, String> f = formParams(readBody(ex));
			String name = f.get("UserName");
			String password = f.get("Password");
			boolean signup = "1".equals(f.get("Signup"));
			String error = null;
			if (name == null || name.isEmpty() || name.contains(";") || password == null || password.isEmpty()) {
				error = "Enter a user name (without ';') and a password.";
			} else if (signup) {
				synchronized (this) {
					if (mAccounts.containsKey(name)) {
						error = "That user name is taken.";
					} else {
						addAccount(name, password);
					}
				}
			}
			String token = error == null ? login(name, password) : null;
			if (token == null) {
				if (error == null) {
					error = "Wrong user name or password.";
				}
				sendHtml(ex, signup ? "Sign up" : "Login", form(signup ? "Create account" : "Sign in", signup, error));
			} else {
				sendHtml(ex, name + ";" + token, "<p>Signed in as " + esc(name) + ".</p>");
			}
		} else if (path.equals("/Account/Success")) {
			sendHtml(ex, "Not signed in", "<p><a href=\"/Account\">Sign in</a></p>");
		} else if (path.equals("/Account/Logout")) {
			String token = queryParams(ex).get("token");
			JsonObject out = new JsonObject();
			synchronized (this) {
				out.addProperty("Status", mTokens.remove(token) != null ? 200 : 403);
			}
			sendJson(ex, out);
		} else {
			sendStatus(ex, 404);
		}
	}

	private static String form(String button, boolean signup, String error) {
		return (error.isEmpty() ? "" : "<p class=\"error\">" + esc(error) + "</p>")
				+ "<form method=\"post\" action=\"/Account/Success\">"
				+ (signup ? "<input type=\"hidden\" name=\"Signup\" value=\"1\">" : "")
				+ "<p>User name <input name=\"UserName\"></p>"
				+ "<p>Password <input type=\"password\" name=\"Password\"></p>"
				+ "<p><input type=\"submit\" value=\"" + button + "\"></p></form>"
				+ (signup ? "" : "<p><a href=\"/Account/signup\">Create an account</a></p>");
	}

	// ---- helpers shared by the services ----

	static byte[] readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The request's JSON: the body itself, or (form-encoded) the first field whose value is a
	 * JSON object, as iShareUtil sends it in "MSG"/"Msg". An empty object when there is none.
	 */
	static JsonObject readJson(HttpExchange ex) throws IOException {
		String body = new String(readBody(ex), StandardCharsets.UTF_8).trim();
		if (!body.startsWith("{")) {
			String found = "";
			for (String v : formParams(body.getBytes(StandardCharsets.UTF_8)).values()) {
				if (v.trim().startsWith("{")) {
					found = v.trim();
					break;
				}
			}
			body = found;
		}
		if (body.isEmpty()) {
			return new JsonObject();
		}
		return JsonParser.parseString(body).getAsJsonObject();
	}

	static Map<String, String> formParams(byte[] body) {
		return parseQuery(new String(body, StandardCharsets.UTF_8));
	}

	static Map<String, String> queryParams(HttpExchange ex) {
		String q = ex.getRequestURI().getRawQuery();
		return parseQuery(q == null ? "" : q);
	}

	private static Map<String, String> parseQuery(String q) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			out.put(decode(k), decode(v));
		}
		return out;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String optString(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	static long optLong(JsonObject o, String key) {
		try {
			return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static JsonObject status(int status) {
		JsonObject o = new JsonObject();
		o.addProperty("Status", status);
		return o;
	}

	static void sendJson(HttpExchange ex, JsonObject o) throws IOException {
		sendJson(ex, 200, o);
	}

	static void sendJson(HttpExchange ex, int code, JsonObject o) throws IOException {
		send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void sendHtml(HttpExchange ex, String title, String body) throws IOException {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head><body>" + body + "</body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static void sendStatus(HttpExchange ex, int code) throws IOException {
		ex.sendResponseHeaders(code, -1);
	}

	static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(data);
			out.close();
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
