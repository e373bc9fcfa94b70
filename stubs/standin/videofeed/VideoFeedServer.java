/*
 * Stand-in for the online video service that the Video page's online row (YoutubePageData) reads:
 * a small HTTP server on 127.0.0.1 whose feed lists the video files of a folder it is given.
 * GET /feeds/videos answers an Atom feed, one <entry> per video file (id = MD5 of the name, title,
 * updated in ms, <link rel="enclosure" href type length>); GET /media/<name> answers that file.
 * Point the app at it with YouTubeUtil.setFeedBase(server.getBaseUrl()); the app's default base
 * is http://127.0.0.1:8730, this server's DEFAULT_PORT.
 */
package standin.videofeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VideoFeedServer {

	public static final int DEFAULT_PORT = 8730;

	private static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		TYPES.put("mp4", "video/mp4");
		TYPES.put("m4v", "video/mp4");
		TYPES.put("3gp", "video/3gpp");
		TYPES.put("webm", "video/webm");
		TYPES.put("mkv", "video/x-matroska");
		TYPES.put("avi", "video/x-msvideo");
		TYPES.put("mov", "video/quicktime");
	}

	private final File mFolder;
	private HttpServer mServer;

	public VideoFeedServer(File folder) {
		mFolder = folder;
	}

	/**
	 * Starts serving on 127.0.0.1:port (0 = any free port).
	 */
	public void start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.createContext("/feeds/videos", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				send(ex, 200, "application/atom+xml; charset=utf-8",
						buildFeed().getBytes(StandardCharsets.UTF_8));
			}
		});
		mServer.createContext("/media/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/media/".length()), "UTF-8");
				File f = new File(mFolder, name);
				String type = typeOf(name);
				if (name.contains("/") || type == null || !f.isFile()) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(200, f.length());
				OutputStream out = ex.getResponseBody();
				InputStream in = new FileInputStream(f);
				try {
					byte[] buf = new byte[16384];
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
				} finally {
					in.close();
					out.close();
				}
			}
		});
		mServer.start();
	}

	public void stop() {
		if (mServer != null)
			mServer.stop(0);
		mServer = null;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	private static String typeOf(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase());
	}

	/**
	 * The feed of the folder's video files, sorted by name.
	 */
	String buildFeed() throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<title>Videos</title>\n");
		File[] files = mFolder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				String type = typeOf(f.getName());
				if (type == null || !f.isFile())
					continue;
				String href = getBaseUrl() + "/media/" + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");
				sb.append("<entry>\n<id>").append(md5(f.getName())).append("</id>\n<title>")
						.append(escape(f.getName())).append("</title>\n<updated>")
						.append(f.lastModified()).append("</updated>\n<link rel=\"enclosure\" href=\"")
						.append(escape(href)).append("\" type=\"").append(type).append("\" length=\"")
						.append(f.length()).append("\"/>\n</entry>\n");
			}
		}
		return sb.append("</feed>\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
