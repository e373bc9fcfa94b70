package obbetra.fpuemclgs.dataprovider.cloud.kdrive;

import android.content.Context;
import android.content.Intent;

import com.kuaipan.openapi.KuaipanAPI;
import com.kuaipan.openapi.OauthSession;

import java.io.IOException;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;

import standin.cloud.CloudDriveServer;

/**
 * The Kuaipan (KDrive) open API client of the app and its saved access token.
 */
public class KDriverUtil {

	/** The broadcast that finishes a sign-in (AcessTokenReceiver). */
	public static final String ACTION_ACESS_TOKEN = "obbetra.filexpert.action.ACESS_TOKEN";

	/** The uuid of the Kuaipan account among the network places. */
	public static final String uuid = CloudDataProvider.getAccountUuid("kdrive");

	private static final String KEY_TOKEN = "kdrive_token";

	private static KuaipanAPI sApi;
	private static Context sContext;

	/**
	 * The client; at first its session is the saved access token's (authorized when there is
	 * one).
	 */
	public static synchronized KuaipanAPI getApiInstance() {
		Context app = FeApp.getInstance();
		if (sApi == null || sContext != app) {
			sApi = new KuaipanAPI(app, OauthSession.restore(getAuthToken()));
			sContext = app;
		}
		return sApi;
	}

	/** Saves the access token; null forgets it. */
	public static void saveAuthToken(String token) {
		FeApp.getInstance().getSharedPreferences(CloudDataProvider.PREF_NAME, Context.MODE_PRIVATE)
				.edit().putString(KEY_TOKEN, token).commit();
	}

	/** The saved access token, or null. */
	public static String getAuthToken() {
		return FeApp.getInstance()
				.getSharedPreferences(CloudDataProvider.PREF_NAME, Context.MODE_PRIVATE)
				.getString(KEY_TOKEN, null);
	}

	/**
	 * The OAuth sign-in up to the access token: takes a request token, lets the account in on
	 * the service's authorization page and sends the ACESS_TOKEN broadcast, whose receiver
	 * exchanges the token. False when the account was refused.
	 */
	public static boolean requestAuthorization(Context context, String user, String password) {
		CloudDriveServer server = CloudDriveServer.get(context, "kdrive");
		String requestToken = server.requestToken();
		try {
			server.authorize(requestToken, user, password);
		} catch (IOException e) {
			return false;
		}
		synchronized (KDriverUtil.class) {
			sApi = new KuaipanAPI(FeApp.getInstance(), new OauthSession(requestToken));
			sContext = FeApp.getInstance();
		}
		context.sendBroadcast(new Intent(ACTION_ACESS_TOKEN).setPackage(context.getPackageName()));
		return true;
	}
}
