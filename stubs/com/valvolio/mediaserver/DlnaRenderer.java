package com.valvolio.mediaserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a DLNA media renderer on the LAN (a TV or speaker that a UPnP control point finds
 * and tells to play a URL), together with the discovery that finds it. One renderer is always
 * present. Told to play a URL, it fetches it over HTTP, as a renderer streams it, and records
 * what it got.
 */
public class DlnaRenderer {

	/** One URL a renderer was told to play and what fetching it gave. */
	public static class Played {
		public final String renderer;
		public final String url;
		public final int status;
		public final String contentType;
		public final long bytes;

		Played(String renderer, String url, int status, String contentType, long bytes) {
			this.renderer = renderer;
			this.url = url;
			this.status = status;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	private static final List<DlnaRenderer> sRenderers = new ArrayList<DlnaRenderer>();
	private static final List<Played> sPlayed = Collections
			.synchronizedList(new ArrayList<Played>());

	static {
		sRenderers.add(new DlnaRenderer("Living room TV"));
	}

	private final String mName;

	public DlnaRenderer(String name) {
		mName = name;
	}

	/** The renderers found on the network. */
	public static List<DlnaRenderer> discover() {
		return new ArrayList<DlnaRenderer>(sRenderers);
	}

	public String getName() {
		return mName;
	}

	/**
	 * Plays url: fetches it whole and records the answer.
	 *
	 * @return whether the URL answered 200 or 206 with a body
	 */
	public boolean play(String url) {
		int status = -1;
		String type = null;
		long bytes = 0;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			status = conn.getResponseCode();
			type = conn.getContentType();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes += n;
				}
				in.close();
			}
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		sPlayed.add(new Played(mName, url, status, type, bytes));
		return (status == 200 || status == 206) && bytes > 0;
	}

	/** Everything any renderer was told to play, oldest first. */
	public static List<Played> getPlayed() {
		synchronized (sPlayed) {
			return new ArrayList<Played>(sPlayed);
		}
	}
}
