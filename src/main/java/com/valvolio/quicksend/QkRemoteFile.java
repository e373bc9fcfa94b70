package com.valvolio.quicksend;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.base.ReadOnlyLogicFile;

/**
 * A file of a quick-send box as the server lists it ({Fid, Name, Size, Mime, Time, Url} and the
 * other side: Dest for a sent file, From for a received one). It reads as a file, whose content
 * is fetched from Url; it can't be written, renamed or deleted as a file.
 */
public class QkRemoteFile extends ReadOnlyLogicFile {

	private final String fid;
	private final String name;
	private final long size;
	private final String mime;
	private final long time;
	private final String url;
	private final String peer;
	private final FeDataProvider provider;

	/**
	 * peerKey is "Dest" in the sent box, "From" in the received box.
	 */
	public QkRemoteFile(JSONObject json, String peerKey, FeDataProvider provider) {
		fid = json.optString("Fid");
		name = json.optString("Name");
		size = json.optLong("Size");
		mime = json.optString("Mime");
		time = json.optLong("Time");
		url = json.optString("Url");
		peer = json.optString(peerKey);
		this.provider = provider;
	}

	public String getFid() {
		return fid;
	}

	public String getMime() {
		return mime;
	}

	/**
	 * The recipients of a sent file (";"-separated), or the sender of a received one.
	 */
	public String getPeer() {
		return peer;
	}

	/**
	 * A new stream over the content, or null when it can't be fetched.
	 */
	@Override
	public InputStream getInputStream() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			return conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public FeLogicFile[] listFiles() {
		return new FeLogicFile[0];
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getHumanReadablePath() {
		return name;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public FeLogicFile getFile(FeLogicFile parent, String name) {
		return null;
	}

	@Override
	public FeDataProvider getAttachedDataProvider() {
		return provider;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public long lastModified() {
		return time;
	}

	@Override
	public long length() {
		return size;
	}

	/**
	 * The address the content is read from.
	 */
	@Override
	public String getPath() {
		return url;
	}

	@Override
	public boolean isSupported() {
		return true;
	}
}
