package com.valvolio.inappbuilling;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A licence and purchase server on 127.0.0.1 that answers what a test sets: each path gets a
 * fixed JSON answer, and the request bodies are kept.
 */
public class LicenceServer implements HttpHandler {

	private final HttpServer mServer;
	private final Map<String, String> mAnswers = new HashMap<String, String>();
	private final List<String> mRequests = new ArrayList<String>();

	public LicenceServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The answer to path, e.g. "/client/service"; unknown paths get 404. */
	public synchronized void answer(String path, String json) {
		mAnswers.put(path, json);
	}

	/** "path body" of each request, oldest first. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		String path = ex.getRequestURI().getPath();
		String answer;
		synchronized (this) {
			mRequests.add(path + " " + body.toString("UTF-8"));
			answer = mAnswers.get(path);
		}
		byte[] out = answer == null ? new byte[0] : answer.getBytes("UTF-8");
		ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}
}
