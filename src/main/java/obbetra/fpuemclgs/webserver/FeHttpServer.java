package obbetra.fpuemclgs.webserver;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import obbetra.fpuemclgs.servlet.servletFileTransfer;
import obbetra.fpuemclgs.servlet.servletRedirection;
import obbetra.fpuemclgs.servlet.welcomeServlet;

/**
 * The web share server: HttpCore's blocking server on one port, sharing one root folder.
 * <ul>
 * <li>"/" gives welcomeServlet (the login page, or the main page once logged in);</li>
 * <li>"/login" gives LoginServlet, which the login page posts to;</li>
 * <li>"/webapps/&lt;name&gt;" gives the servlet class obbetra.fpuemclgs.servlet.&lt;name&gt;
 * ("/webapps/file/uploader" is servlet.file.uploader), or 404 when there is none;</li>
 * <li>any other path names a file under the root: a folder is redirected (301) to the main page
 * opened at it, a file goes to servletFileTransfer.</li>
 * </ul>
 * Every path other than "/", "/login" and "/webapps/dlna_resource" (fetched by media renderers)
 * needs a logged-in session (LoginUtil); without one the answer is 403. The session is the cookie
 * SESSION_COOKIE, issued on the first request. A server made for one servlet (the media
 * server's dlna_resource) answers 404 on every other path.
 */
public class FeHttpServer {

	public static final String SESSION_COOKIE = "FESESSIONID";

	private static final String SERVLET_PACKAGE = "obbetra.fpuemclgs.servlet.";
	private static final String WEBAPPS = "/webapps/";
	private static final String OPEN_SERVLET = "dlna_resource";

	private final int mPort;
	private final File mRoot;
	private final String mOnlyServlet;
	private HttpServer mServer;

	/**
	 * @param port the port to listen on, 0 for any free port
	 * @param root the shared folder
	 */
	public FeHttpServer(int port, File root) {
		this(port, root, null);
	}

	/**
	 * @param onlyServlet the URL name of the one servlet served, or null for the whole share
	 */
	public FeHttpServer(int port, File root, String onlyServlet) {
		mPort = port;
		mRoot = root;
		mOnlyServlet = onlyServlet;
	}

	/** Binds the port and starts serving; throws when the port cannot be bound. */
	public synchronized void start() throws IOException {
		if (mServer != null) {
			return;
		}
		HttpServer server = ServerBootstrap.bootstrap()
				.setListenerPort(mPort)
				.setServerInfo("FeHttpServer/1.0")
				.setSocketConfig(SocketConfig.custom().setSoTimeout(30000)
						.setTcpNoDelay(true).setSoReuseAddress(true).build())
				// header characters are bytes: a Safari file name is written as raw UTF-8 bytes
				.setConnectionConfig(ConnectionConfig.custom().setCharset(StandardCharsets.ISO_8859_1).build())
				// ResponseContent(true): the entity decides the length and transfer coding
				.setHttpProcessor(HttpProcessorBuilder.create()
						.add(new ResponseDate())
						.add(new ResponseServer("FeHttpServer/1.0"))
						.add(new ResponseContent(true))
						.add(new ResponseConnControl()).build())
				.registerHandler("*", new Dispatcher())
				.create();
		server.start();
		mServer = server;
	}

	/** Stops listening and closes the open connections; returns once the port is free again. */
	public synchronized void stop() {
		if (mServer != null) {
			int port = mServer.getLocalPort();
			mServer.shutdown(1, TimeUnit.SECONDS);
			mServer = null;
			// the listening thread lets the port go a moment after shutdown returns
			try {
				for (int i = 0; i < 50 && !isFree(port); i++)
					Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static boolean isFree(int port) {
		try {
			new ServerSocket(port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public synchronized boolean isRunning() {
		return mServer != null;
	}

	/** The port listened on (the bound one when started with 0), or -1 when stopped. */
	public synchronized int getPort() {
		return mServer == null ? -1 : mServer.getLocalPort();
	}

	public File getRoot() {
		return mRoot;
	}

	private class Dispatcher implements HttpRequestHandler {

		@Override
		public void handle(HttpRequest request, HttpResponse response,
				HttpContext context) throws HttpException, IOException {
			String uri = request.getRequestLine().getUri();
			int q = uri.indexOf('?');
			String path = decodePath(q < 0 ? uri : uri.substring(0, q));

			String sessionId = readSessionId(request);
			boolean newSession = sessionId == null;
			if (newSession) {
				sessionId = LoginUtil.newSessionId();
			}

			FeServletBase servlet = null;
			if (mOnlyServlet != null && !path.equals(WEBAPPS + mOnlyServlet)) {
				sendText(response, HttpStatus.SC_NOT_FOUND, "<html><body><h1>404 Not Found</h1></body></html>");
			} else if (path.equals("/") || path.length() == 0) {
				servlet = new welcomeServlet();
			} else if (path.equals("/login")) {
				servlet = new LoginServlet();
			} else if (!LoginUtil.isSessionIdAuthAlready(sessionId)
					&& !path.equals(WEBAPPS + OPEN_SERVLET)) {
				sendText(response, HttpStatus.SC_FORBIDDEN, "<html><body><h1>403 Forbidden</h1>"
						+ "<p><a href=\"/\">Log in</a></p></body></html>");
			} else if (path.startsWith(WEBAPPS)) {
				servlet = newServlet(path.substring(WEBAPPS.length()));
				if (servlet == null) {
					sendText(response, HttpStatus.SC_NOT_FOUND, "<html><body><h1>404 Not Found</h1></body></html>");
				}
			} else {
				File file = servletFileFor(path);
				if (file.isDirectory()) {
					servlet = new servletRedirection();
					response.addHeader("Location", "/?path=" + encode(relativePath(file)));
				} else {
					servlet = new servletFileTransfer();
				}
			}

			if (servlet != null) {
				serve(servlet, request, response, sessionId, servletFileFor(path));
			}
			if (newSession && mOnlyServlet == null) {
				response.addHeader("Set-Cookie", SESSION_COOKIE + "=" + sessionId
						+ "; Path=/; HttpOnly");
			}
		}

		private void serve(FeServletBase servlet, HttpRequest request,
				HttpResponse response, String sessionId, File file) {
			servlet.setup(request, response, sessionId, mRoot, file);
			try {
				servlet.execute();
			} catch (Exception e) {
				e.printStackTrace();
				// headers the servlet added for its answer do not belong to the error
				response.setHeaders(new Header[0]);
				sendText(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, "<html><body><h1>500 Internal Server Error</h1><p>"
						+ e.getClass().getSimpleName() + "</p></body></html>");
				return;
			}
			response.setStatusCode(servlet.getHttpStatusCode());
			AbstractHttpEntity entity = servlet.getEntity();
			if (servlet.isContentTypeSet()) {
				entity.setContentType(servlet.getContentType());
			}
			response.setEntity(entity);
		}

		private File servletFileFor(String path) {
			return FeServletBase.toChrootedFile(mRoot, path);
		}
	}

	/** A servlet of the servlet package by its URL name, or null when there is no such servlet. */
	private static FeServletBase newServlet(String name) {
		if (!name.matches("[A-Za-z0-9_]+(/[A-Za-z0-9_]+)*")) {
			return null;
		}
		try {
			Class<?> cls = Class.forName(SERVLET_PACKAGE + name.replace('/', '.'));
			if (!FeServletBase.class.isAssignableFrom(cls)) {
				return null;
			}
			return (FeServletBase) cls.newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	private String relativePath(File file) {
		String root = mRoot.getAbsolutePath();
		String path = file.getAbsolutePath();
		String rel = path.length() > root.length() ? path.substring(root.length()) : "/";
		return rel.startsWith("/") ? rel : "/" + rel;
	}

	/** The value of the session cookie of the request, or null when it has none. */
	private static String readSessionId(HttpRequest request) {
		for (Header header : request.getHeaders("Cookie")) {
			for (String cookie : header.getValue().split(";")) {
				int eq = cookie.indexOf('=');
				if (eq > 0 && cookie.substring(0, eq).trim().equals(SESSION_COOKIE)) {
					return cookie.substring(eq + 1).trim();
				}
			}
		}
		return null;
	}

	private static void sendText(HttpResponse response, int status, String html) {
		response.setStatusCode(status);
		response.setEntity(new StringEntity(html, ContentType.create("text/html", "UTF-8")));
	}

	/** Percent-decodes a URL path; "+" stays "+" in a path. */
	private static String decodePath(String rawPath) {
		return FeServletBase.decode(rawPath.replace("+", "%2B"));
	}

	private static String encode(String path) {
		try {
			return URLEncoder.encode(path, "UTF-8").replace("+", "%20").replace("%2F", "/");
		} catch (UnsupportedEncodingException e) {
			return path;
		}
	}
}
