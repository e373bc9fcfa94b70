package com.valvolio.mediaserver;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;

import obbetra.fpuemclgs.servlet.dlna_resource;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.webserver.FeHttpServer;

/**
 * The DLNA media server: an HTTP server of its own, on a free port, that serves only the
 * dlna_resource servlet, through which renderers fetch the files they are told to play.
 */
public class MediaServer {

	private static FeHttpServer sServer;

	private MediaServer() {
	}

	/**
	 * Starts the media server unless it runs.
	 *
	 * @return its "&lt;ip&gt;:&lt;port&gt;"
	 */
	public static synchronized String startServer(Context context) throws IOException {
		if (sServer == null) {
			FeHttpServer server = new FeHttpServer(0, Environment.getExternalStorageDirectory(),
					"dlna_resource");
			server.start();
			sServer = server;
		}
		return getHostAddress();
	}

	/**
	 * The address a renderer fetches the file at: "http://&lt;ip&gt;:&lt;port&gt;/webapps/dlna_resource?id=&lt;n&gt;".
	 * Starts the server if needed.
	 */
	public static String getResourceUrl(Context context, String filePath) throws IOException {
		return dlna_resource.getDlnaAddr(startServer(context), filePath);
	}

	public static synchronized boolean isServerStarted() {
		return sServer != null;
	}

	public static synchronized void shutdownServer(Context context) {
		if (sServer != null) {
			sServer.stop();
			sServer = null;
		}
	}

	private static String getHostAddress() {
		String ip = NetworkUtil.getLocalIpAddress();
		if (ip == null || ip.length() == 0) {
			ip = "127.0.0.1";
		}
		return ip + ":" + sServer.getPort();
	}
}
