/*
 * Stand-in for the object storage behind GCloud and quick send (the S3 and SNDA stores that
 * CloudUploadFile writes to, bucket "gkcloud"): objects are files under <folder>/objects/<bucket>/<key>.
 * PUT, GET and DELETE /objects/<bucket>/<key>; both store kinds (1 = S3, 3 = SNDA) use it.
 */
package obbetra.fpuemclgs.stub.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keys are "/"-separated; empty segments are dropped, so "download//a" and "download/a" name the
 * same object, and a key with ".." is refused (400).
 */
public class ObjectStore {

	private File mRoot;

	void setRoot(File root) {
		mRoot = root;
		root.mkdirs();
	}

	/** The file of an object, or null for a bucket or key that is not a plain name. */
	File file(String bucket, String key) {
		String k = normalize(key);
		if (k == null || k.isEmpty() || normalize(bucket) == null || bucket.contains("/") || bucket.isEmpty()) {
			return null;
		}
		return new File(new File(mRoot, bucket), k);
	}

	static String normalize(String key) {
		StringBuilder sb = new StringBuilder();
		for (String s : key.split("/")) {
			if (s.isEmpty() || s.equals(".")) {
				continue;
			}
			if (s.equals("..")) {
				return null;
			}
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(s);
		}
		return sb.toString();
	}

	void handle(HttpExchange ex, String rest) throws IOException {
		String path = java.net.URLDecoder.decode(rest.replace("+", "%2B"), "UTF-8");
		int slash = path.indexOf('/');
		File f = slash < 0 ? null : file(path.substring(0, slash), path.substring(slash + 1));
		if (f == null) {
			BackendServer.sendStatus(ex, 400);
			return;
		}
		String method = ex.getRequestMethod();
		if (method.equals("PUT") || method.equals("POST")) {
			f.getParentFile().mkdirs();
			MessageDigest md = md5();
			long size = 0;
			InputStream in = ex.getRequestBody();
			OutputStream out = new FileOutputStream(f);
			try {
				byte[] buf = new byte[32768];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					md.update(buf, 0, n);
					size += n;
				}
			} finally {
				out.close();
			}
			String etag = hex(md.digest());
			JsonObject o = BackendServer.status(200);
			o.addProperty("Size", size);
			o.addProperty("ETag", etag);
			ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
			BackendServer.sendJson(ex, o);
		} else if (method.equals("GET") || method.equals("HEAD")) {
			if (!f.isFile()) {
				BackendServer.sendStatus(ex, 404);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			if (method.equals("HEAD")) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
				ex.sendResponseHeaders(200, -1);
				return;
			}
			ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
			if (f.length() > 0) {
				OutputStream out = ex.getResponseBody();
				InputStream in = new FileInputStream(f);
				try {
					byte[] buf = new byte[32768];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					in.close();
					out.close();
				}
			}
		} else if (method.equals("DELETE")) {
			BackendServer.sendStatus(ex, f.delete() ? 204 : 404);
		} else {
			BackendServer.sendStatus(ex, 405);
		}
	}

	// ---- for the services and for tests ----

	public boolean exists(String bucket, String key) {
		File f = file(bucket, key);
		return f != null && f.isFile();
	}

	/** Length in bytes, or -1 when there is no such object. */
	public long length(String bucket, String key) {
		return exists(bucket, key) ? file(bucket, key).length() : -1;
	}

	/** The object's bytes, or null when there is none. */
	public byte[] get(String bucket, String key) throws IOException {
		return exists(bucket, key) ? Files.readAllBytes(file(bucket, key).toPath()) : null;
	}

	public void put(String bucket, String key, byte[] data) throws IOException {
		File f = file(bucket, key);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	public boolean delete(String bucket, String key) {
		File f = file(bucket, key);
		return f != null && f.delete();
	}

	/** Every key of a bucket, sorted. */
	public List<String> keys(String bucket) {
		List<String> out = new ArrayList<String>();
		collect(new File(mRoot, bucket), "", out);
		java.util.Collections.sort(out);
		return out;
	}

	private static void collect(File dir, String prefix, List<String> out) {
		File[] list = dir.listFiles();
		if (list == null) {
			return;
		}
		for (File f : list) {
			if (f.isDirectory()) {
				collect(f, prefix + f.getName() + "/", out);
			} else {
				out.add(prefix + f.getName());
			}
		}
	}

	static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
