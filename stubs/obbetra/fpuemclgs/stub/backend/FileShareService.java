/*
 * Stand-in for the file-share server of iShareUtil (iShareUtil.SERVER_IP): POST /fileshare/reg
 * registers a device and gives a token in the "TOKEN" header; POST /fileshare/upload with form
 * field "Msg" checks by MD5 whether the file is already held, and as multipart (parts "STREAM" and
 * "FILE_NAME") stores it. Files are kept under <folder>/fileshare/<FILE_ID>; FILE_ID is the share code.
 */
package obbetra.fpuemclgs.stub.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * ECHO codes as iShareUtil names them: 200 held/stored, 190 upload needed, 619 unknown token,
 * 110 no file part.
 */
public class FileShareService {

	public static final int SUCCESS = 200;
	public static final int UPLOAD = 190;
	public static final int TOKEN_EXPIRE = 619;
	public static final int PARA_ERROR = 110;

	/** One shared file. */
	public static class Upload {
		public String fileId;
		public String name;
		public String md5;
		public long size;
	}

	private File mRoot;
	/** token to the device's SN header */
	private final Map<String, String> mDevices = new HashMap<String, String>();
	private final Map<String, Upload> mUploads = new LinkedHashMap<String, Upload>();
	private final SecureRandom mRandom = new SecureRandom();

	void setRoot(File root) {
		mRoot = root;
		root.mkdirs();
	}

	// ---- for tests ----

	public synchronized List<Upload> getUploads() {
		return new ArrayList<Upload>(mUploads.values());
	}

	/** The bytes shared under a code, or null. */
	public byte[] getFile(String fileId) throws IOException {
		File f = new File(mRoot, fileId);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** The SN of each registered device. */
	public synchronized List<String> getDevices() {
		return new ArrayList<String>(mDevices.values());
	}

	// ---- HTTP ----

	void handle(HttpExchange ex, String action) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (!ex.getRequestMethod().equals("POST")) {
			BackendServer.sendStatus(ex, 405);
		} else if (action.equals("reg")) {
			BackendServer.readJson(ex);
			String token = UUID.randomUUID().toString().replace("-", "");
			synchronized (this) {
				String sn = ex.getRequestHeaders().getFirst("SN");
				mDevices.put(token, sn == null ? "" : sn);
			}
			ex.getResponseHeaders().set("TOKEN", token);
			BackendServer.sendJson(ex, echo(SUCCESS));
		} else if (action.equals("upload") && type != null && type.startsWith("multipart/")) {
			upload(ex, type);
		} else if (action.equals("upload")) {
			JsonObject req = BackendServer.readJson(ex);
			if (!known(ex)) {
				BackendServer.sendJson(ex, echo(TOKEN_EXPIRE));
				return;
			}
			String md5 = BackendServer.optString(req, "MD5");
			Upload held = null;
			synchronized (this) {
				for (Upload u : mUploads.values()) {
					if (u.md5.equalsIgnoreCase(md5 == null ? "" : md5)) {
						held = u;
						break;
					}
				}
			}
			BackendServer.sendJson(ex, held != null ? answer(held) : echo(UPLOAD));
		} else {
			BackendServer.sendStatus(ex, 404);
		}
	}

	private synchronized boolean known(HttpExchange ex) {
		String token = ex.getRequestHeaders().getFirst("TOKEN");
		return token != null && mDevices.containsKey(token);
	}

	/** Stores the "STREAM" part; an unknown token gets HTTP 403 (iShareUtil.Upload reads it as failed). */
	private void upload(HttpExchange ex, String type) throws IOException {
		byte[] body = BackendServer.readBody(ex);
		if (!known(ex)) {
			BackendServer.sendStatus(ex, 403);
			return;
		}
		Map<String, byte[]> parts = parts(body, type);
		byte[] data = parts.get("STREAM");
		if (data == null) {
			BackendServer.sendJson(ex, echo(PARA_ERROR));
			return;
		}
		Upload u = new Upload();
		byte[] name = parts.containsKey("FILE_NAME") ? parts.get("FILE_NAME") : parts.get("STREAM#filename");
		u.name = name == null ? "" : new String(name, StandardCharsets.UTF_8);
		u.size = data.length;
		u.md5 = ObjectStore.hex(ObjectStore.md5().digest(data));
		synchronized (this) {
			do {
				u.fileId = Integer.toString(100000 + mRandom.nextInt(900000));
			} while (mUploads.containsKey(u.fileId));
			mUploads.put(u.fileId, u);
		}
		Files.write(new File(mRoot, u.fileId).toPath(), data);
		BackendServer.sendJson(ex, answer(u));
	}

	private static JsonObject echo(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("ECHO", code);
		return o;
	}

	private static JsonObject answer(Upload u) {
		JsonObject o = echo(SUCCESS);
		JsonObject data = new JsonObject();
		data.addProperty("FILE_ID", u.fileId);
		data.addProperty("FILE_NAME", u.name);
		o.add("DATA", data);
		return o;
	}

	/**
	 * The parts of a multipart body by their form name; a file part's file name is under
	 * "<name>#filename".
	 */
	static Map<String, byte[]> parts(byte[] body, String contentType) {
		Map<String, byte[]> out = new HashMap<String, byte[]>();
		int b = contentType.indexOf("boundary=");
		if (b < 0) {
			return out;
		}
		String boundary = contentType.substring(b + 9).split(";")[0].trim();
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0) {
				break;
			}
			String name = param(head, "name");
			if (name != null) {
				byte[] data = new byte[end - headEnd - 4];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				out.put(name, data);
				String fileName = param(head, "filename");
				if (fileName != null) {
					out.put(name + "#filename", fileName.getBytes(StandardCharsets.UTF_8));
				}
			}
			pos = end + 2;
		}
		return out;
	}

	private static String param(String head, String key) {
		for (String line : head.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:")) {
				continue;
			}
			for (String p : line.split(";")) {
				p = p.trim();
				if (p.startsWith(key + "=")) {
					String v = p.substring(key.length() + 1);
					return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
