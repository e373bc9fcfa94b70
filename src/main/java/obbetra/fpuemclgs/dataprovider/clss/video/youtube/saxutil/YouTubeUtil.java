package obbetra.fpuemclgs.dataprovider.clss.video.youtube.saxutil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The online video feed: its address, the download and SAX parsing of its Atom entries, and the MD5
 * names of cached files.
 */
public class YouTubeUtil {

	/** The feed service's base address unless setFeedBase gives another. */
	public static final String DEFAULT_FEED_BASE = "http://127.0.0.1:8730";

	private static String sFeedBase = DEFAULT_FEED_BASE;

	public static String getFeedBase() {
		return sFeedBase;
	}

	public static void setFeedBase(String base) {
		sFeedBase = base;
	}

	/**
	 * The address of the list of videos.
	 */
	public static String getFeedUrl() {
		return sFeedBase + "/feeds/videos";
	}

	/**
	 * The lower-case hex MD5 of text's UTF-8 bytes.
	 */
	public static String getMD5(String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/**
	 * One video of the feed: its title, the address and type of its media, size and date.
	 */
	public static class VideoEntry {
		public String id;
		public String title;
		public String url;
		public String type;
		public long length;
		public long updated;
	}

	/**
	 * Downloads and parses the feed.
	 */
	public static List<VideoEntry> loadFeed() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(getFeedUrl()).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("feed answered " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			try {
				return parseFeed(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The entries of an Atom feed: id, title, updated (ms) and the enclosure link's href, type and
	 * length.
	 */
	public static List<VideoEntry> parseFeed(InputStream in) throws Exception {
		final List<VideoEntry> entries = new ArrayList<VideoEntry>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(in, new DefaultHandler() {
			private VideoEntry entry;
			private final StringBuilder text = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				text.setLength(0);
				if ("entry".equals(localName)) {
					entry = new VideoEntry();
				} else if (entry != null && "link".equals(localName)
						&& "enclosure".equals(atts.getValue("rel"))) {
					entry.url = atts.getValue("href");
					entry.type = atts.getValue("type");
					String length = atts.getValue("length");
					entry.length = length == null ? 0 : Long.parseLong(length);
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (entry == null)
					return;
				String value = text.toString().trim();
				if ("entry".equals(localName)) {
					if (entry.url != null)
						entries.add(entry);
					entry = null;
				} else if ("id".equals(localName)) {
					entry.id = value;
				} else if ("title".equals(localName)) {
					entry.title = value;
				} else if ("updated".equals(localName) && value.length() > 0) {
					entry.updated = Long.parseLong(value);
				}
				text.setLength(0);
			}
		});
		return entries;
	}
}
