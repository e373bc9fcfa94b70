package obbetra.fpuemclgs.webserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.json.JSONObject;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.servlet.mutilan.Strings;

/**
 * Base of the web share servlets. The server makes one instance per request and then, in this
 * order: attaches the request (setup), calls execute(), sends getHttpStatusCode() as the status,
 * takes getEntity() (typed with getContentType() when isContentTypeSet()) and streams it, which
 * for the default entity calls writeTo().
 */
public abstract class FeServletBase implements ContentProducer {

	/** Token of an asset page replaced by the texts of Strings.getMutilan2(), as a JSON object. */
	public static final String MUTILAN2_TOKEN = "##mutilan2##";

	private static final String NOT_FOUND_HTML = "<html><body><h1>404 Not Found</h1></body></html>";

	private HttpRequest mRequest;
	private HttpResponse mResponse;
	private Map<String, String> mParams = new HashMap<String, String>();
	private String mSessionId;
	private File mRoot;
	private File mFile;
	private boolean m404 = false;

	public FeServletBase() {
	}

	// ---------------------------------------------------------------- 1-2: attach the request

	/**
	 * Attaches one request. file is the request path under the share root.
	 */
	void setup(HttpRequest request, HttpResponse response, String sessionId,
			File root, File file) {
		mRequest = request;
		mResponse = response;
		mSessionId = sessionId;
		mRoot = root;
		mFile = file;
		mParams = parseQuery(getTargetUrl());
	}

	public HttpRequest getHttpRequest() {
		return mRequest;
	}

	public HttpResponse getHttpResponse() {
		return mResponse;
	}

	/** Upper-case method name, e.g. "POST". */
	public String getHttpMethod() {
		return mRequest.getRequestLine().getMethod().toUpperCase();
	}

	/** The request URI as sent, with its query string. */
	public String getTargetUrl() {
		return mRequest.getRequestLine().getUri();
	}

	/** The browser session of this request (the server's session cookie). */
	public String getSessionId() {
		return mSessionId;
	}

	/** The URL-decoded query parameter, or null when the request has none of that name. */
	public String getValue(String name) {
		return mParams.get(name);
	}

	/** The share root directory. */
	public File getRoot() {
		return mRoot;
	}

	/** The file the request path names under the share root; never null. */
	public File getFile() {
		return mFile;
	}

	/**
	 * Resolves a client path against root and keeps it inside: separators and "." are dropped
	 * and ".." never climbs above root. A null path gives root.
	 */
	public File inputPathToChrootedFile(File root, String path) {
		return toChrootedFile(root, path);
	}

	static File toChrootedFile(File root, String path) {
		if (path == null) {
			return root;
		}
		LinkedList<String> parts = new LinkedList<String>();
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.length() == 0 || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				if (!parts.isEmpty()) {
					parts.removeLast();
				}
				continue;
			}
			parts.add(part);
		}
		File file = root;
		for (String part : parts) {
			file = new File(file, part);
		}
		return file;
	}

	/**
	 * The browser family from User-Agent: "MSIE", "Opera", "Firefox", "Chrome", "Safari" or
	 * "Other". Opera and Edge UAs also name Chrome, and Chrome UAs also name Safari, hence the
	 * order.
	 */
	public String getBrowerType() {
		Header header = mRequest.getFirstHeader("User-Agent");
		String agent = header == null ? "" : header.getValue();
		if (agent.contains("MSIE") || agent.contains("Trident")) {
			return "MSIE";
		} else if (agent.contains("OPR/") || agent.contains("Opera")) {
			return "Opera";
		} else if (agent.contains("Firefox")) {
			return "Firefox";
		} else if (agent.contains("Chrome")) {
			return "Chrome";
		} else if (agent.contains("Safari")) {
			return "Safari";
		}
		return "Other";
	}

	// ---------------------------------------------------------------- 3: execute

	/** Does the request's work before status and headers are sent. */
	public void execute() throws Exception {
	}

	// ---------------------------------------------------------------- 4: status

	/** 404 once set404(true) was called, else 200. */
	public int getHttpStatusCode() {
		return m404 ? HttpStatus.SC_NOT_FOUND : HttpStatus.SC_OK;
	}

	// ---------------------------------------------------------------- 5: entity

	/**
	 * An entity whose bytes writeTo writes, sent chunked as its length is not known. Headers
	 * added here are still sent.
	 */
	public AbstractHttpEntity getEntity() {
		EntityTemplate entity = new EntityTemplate(this);
		entity.setChunked(true);
		return entity;
	}

	/** When true the entity is sent with getContentType(); when false no type is added. */
	public boolean isContentTypeSet() {
		return false;
	}

	public String getContentType() {
		return "text/html; charset=utf-8";
	}

	// ---------------------------------------------------------------- 6: body

	public abstract void writeTo(OutputStream outstream) throws IOException;

	/**
	 * Sends an asset page with its placeholders replaced: each ##token## of
	 * Strings.getMutilan1() by its text, and MUTILAN2_TOKEN by a JSON object of the
	 * Strings.getMutilan2() texts for the page's script.
	 */
	public void sendAssetHtml(String fileName, OutputStream outstream)
			throws IOException {
		InputStream in = FeApp.getInstance().getAssets().open(fileName);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				buf.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		String html = new String(buf.toByteArray(), "UTF-8");
		for (Map.Entry<String, Integer> e : Strings.getMutilan1().entrySet()) {
			html = html.replace(e.getKey(),
					escapeHtml(FeApp.getInstance().getString(e.getValue())));
		}
		if (html.contains(MUTILAN2_TOKEN)) {
			JSONObject texts = new JSONObject();
			try {
				for (Map.Entry<String, Integer> e : Strings.getMutilan2().entrySet()) {
					texts.put(e.getKey(), FeApp.getInstance().getString(e.getValue()));
				}
			} catch (org.json.JSONException e) {
				throw new IOException(e.toString());
			}
			// "</" is escaped so no text can close the page's script element
			html = html.replace(MUTILAN2_TOKEN, texts.toString().replace("</", "<\\/"));
		}
		outString(outstream, html);
	}

	/** Writes a "not found" page; the status line is already sent. */
	public void forceSend404(OutputStream outstream) throws IOException {
		outString(outstream, NOT_FOUND_HTML);
	}

	/** Writes the "not found" page and returns true when set404(true) was called. */
	public boolean send404IfNeeded(OutputStream outstream) throws IOException {
		if (m404) {
			forceSend404(outstream);
			return true;
		}
		return false;
	}

	public void set404(boolean notFound) {
		m404 = notFound;
	}

	/** Writes the string as UTF-8. */
	public void outString(OutputStream outstream, String text) throws IOException {
		outstream.write(text.getBytes("UTF-8"));
		outstream.flush();
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, String> parseQuery(String uri) {
		Map<String, String> params = new HashMap<String, String>();
		int q = uri.indexOf('?');
		if (q < 0) {
			return params;
		}
		for (String pair : uri.substring(q + 1).split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			name = decode(name);
			if (!params.containsKey(name)) {
				params.put(name, decode(value));
			}
		}
		return params;
	}

	static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			// a stray '%' is kept as typed
			return text;
		}
	}

	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
