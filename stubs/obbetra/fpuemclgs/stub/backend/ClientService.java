/*
 * Stand-in for the app's client service, licence and update servers: POST /client/service
 * (statistics posts, recorded; purchase confirmations, refused), POST /client/FEAuthorization and
 * /client/RegProKey (the licence server: always refuses) and POST /service.ashx (update check and
 * campaign reports, ServerAddress.getServiceAddress). The update check's reply also carries the
 * campaign ("Activity") and the pinned apps ("Pins") that the files campaign.json and pins.json of
 * the server's folder hold, when it holds them.
 */
package obbetra.fpuemclgs.stub.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ClientService {

	private final BackendServer mServer;
	private final List<JsonObject> mStatistics = new ArrayList<JsonObject>();
	private int mNewVersionCode;
	private String mNewVersionName;
	private String mWhatsNew;

	ClientService(BackendServer server) {
		mServer = server;
	}

	// ---- for tests ----

	/** The recorded posts (statistics, app installs, campaign reports), oldest first. */
	public synchronized List<JsonObject> getStatistics() {
		return new ArrayList<JsonObject>(mStatistics);
	}

	/**
	 * Makes the update check offer this version; its APK (may be null) is served as object
	 * "update/app-<versionCode>.apk" of bucket "gkcloud".
	 */
	public void setNewerVersion(int versionCode, String versionName, String whatsNew, byte[] apk) throws IOException {
		if (apk != null) {
			mServer.objects.put(GCloudService.BUCKET, apkKey(versionCode), apk);
		}
		synchronized (this) {
			mNewVersionCode = versionCode;
			mNewVersionName = versionName;
			mWhatsNew = whatsNew;
		}
	}

	private static String apkKey(int versionCode) {
		return "update/app-" + versionCode + ".apk";
	}

	// ---- HTTP ----

	void handle(HttpExchange ex, String path) throws IOException {
		JsonObject req = BackendServer.readJson(ex);
		if (!ex.getRequestMethod().equals("POST")) {
			BackendServer.sendStatus(ex, 405);
		} else if (path.equals("/client/FEAuthorization")) {
			// Refused with no auth document: the app saves nothing and shows its failure tip.
			BackendServer.sendStatus(ex, 403);
		} else if (path.equals("/client/RegProKey")) {
			// Refused: Version 0 asks for no new auth document.
			JsonObject o = new JsonObject();
			o.addProperty("Status", "Fail");
			o.addProperty("Version", 0);
			BackendServer.sendJson(ex, 403, o);
		} else if (path.equals("/client/service")) {
			String type = BackendServer.optString(req, "Type");
			JsonObject o = new JsonObject();
			if ("buy".equals(type) || "points".equals(type)) {
				// Purchase confirmations are refused: FeIAPUtil reads any Status but "Success" as failed.
				o.addProperty("Status", "Fail");
			} else {
				record(req);
				o.addProperty("Status", "Success");
			}
			BackendServer.sendJson(ex, o);
		} else if (path.equals("/service.ashx")) {
			if ("update".equals(BackendServer.optString(req, "Type"))) {
				BackendServer.sendJson(ex, update(BackendServer.optLong(req, "Version")));
			} else {
				record(req);
				BackendServer.sendJson(ex, BackendServer.status(200));
			}
		} else {
			BackendServer.sendStatus(ex, 404);
		}
	}

	private synchronized void record(JsonObject req) {
		mStatistics.add(req);
	}

	/**
	 * Update 1 with the newer version when one is set above the app's Version, else Update 0; with
	 * the campaign and the pinned apps of the server's folder.
	 */
	private synchronized JsonObject update(long appVersion) throws IOException {
		JsonObject o = BackendServer.status(200);
		String[][] held = { { "campaign.json", "Activity" }, { "pins.json", "Pins" } };
		for (String[] h : held) {
			File f = new File(mServer.getDir(), h[0]);
			if (f.isFile()) {
				o.add(h[1], JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
			}
		}
		if (mNewVersionCode > appVersion) {
			o.addProperty("Update", 1);
			o.addProperty("Version", mNewVersionCode);
			o.addProperty("VersionName", mNewVersionName);
			o.addProperty("WhatsNew", mWhatsNew);
			o.addProperty("Url", mServer.getBaseUrl() + "/objects/" + GCloudService.BUCKET + "/" + apkKey(mNewVersionCode));
		} else {
			o.addProperty("Update", 0);
		}
		return o;
	}
}
