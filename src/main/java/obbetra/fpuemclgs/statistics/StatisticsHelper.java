package obbetra.fpuemclgs.statistics;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.ServerAddress;

/**
 * Usage statistics. Counts are kept on the device in the private preferences file
 * "fe_statistics": how often each menu entry and each toolbar action was used, how often entry
 * screens were opened, and the apps installed and removed. sendReport posts them to the
 * statistics address (ServerAddress.getAppTjAddress) and clears what the server took.
 * <p>
 * The constructor makes the instance the static record methods use; FeApp makes it at start-up.
 * Before that the counts go to the same file through the application context.
 */
public class StatisticsHelper {

	private static final String PREFS = "fe_statistics";
	private static final String KEY_MENU = "menu";
	private static final String KEY_ACTION = "action";
	private static final String KEY_START = "start";
	private static final String KEY_APPS = "apps";
	/** At most this many app events are kept; the oldest go first. */
	private static final int MAX_APP_EVENTS = 200;
	private static final Object LOCK = new Object();

	private static StatisticsHelper sInstance;

	private final Context mContext;
	private final FeInfo mInfo;
	private final FileExpertSettings mSettings;

	public StatisticsHelper(Context context, FeInfo info, FileExpertSettings settings) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
		mInfo = info;
		mSettings = settings;
		sInstance = this;
	}

	/** Counts one use of the menu entry (the number names the entry). */
	public static void recordMenuClick(int menuId) {
		increment(KEY_MENU, String.valueOf(menuId));
	}

	/**
	 * Counts one use of a toolbar action on a page of the given mode; from tells where the action
	 * was picked (1 the toolbar, 2 a pop-up menu).
	 */
	public static void recordActionIdClick(int mode, int actionId, int from) {
		increment(KEY_ACTION, mode + "_" + actionId + "_" + from);
	}

	/** Counts one opening of the named entry screen. */
	public static void recordActivityStart(String name) {
		increment(KEY_START, name);
	}

	/** Records that an app was installed. */
	public static void recordAiAdd(FileExpertSettings settings, String label, String packageName) {
		recordApp("add", settings, label, packageName);
	}

	/** Records that an app was removed. */
	public static void recordAiRemove(FileExpertSettings settings, String label,
			String packageName) {
		recordApp("remove", settings, label, packageName);
	}

	private static void recordApp(String type, FileExpertSettings settings, String label,
			String packageName) {
		SharedPreferences prefs = prefs();
		if (prefs == null)
			return;
		synchronized (LOCK) {
			try {
				JSONArray apps = new JSONArray(prefs.getString(KEY_APPS, "[]"));
				JSONObject event = new JSONObject();
				event.put("Type", type);
				event.put("Pkg", packageName);
				event.put("Name", label == null ? "" : label);
				event.put("Date", System.currentTimeMillis());
				String account = settings == null ? null : settings.getUsername();
				event.put("Account", account == null ? "" : account);
				apps.put(event);
				JSONArray kept = new JSONArray();
				for (int i = Math.max(0, apps.length() - MAX_APP_EVENTS); i < apps.length(); i++)
					kept.put(apps.get(i));
				prefs.edit().putString(KEY_APPS, kept.toString()).commit();
			} catch (JSONException e) {
				prefs.edit().remove(KEY_APPS).commit();
			}
		}
	}

	private static void increment(String group, String key) {
		SharedPreferences prefs = prefs();
		if (prefs == null)
			return;
		synchronized (LOCK) {
			JSONObject counts = readObject(prefs, group);
			try {
				counts.put(key, counts.optInt(key, 0) + 1);
			} catch (JSONException e) {
				return;
			}
			prefs.edit().putString(group, counts.toString()).commit();
		}
	}

	private static JSONObject readObject(SharedPreferences prefs, String group) {
		try {
			return new JSONObject(prefs.getString(group, "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static SharedPreferences prefs() {
		Context context = sInstance != null ? sInstance.mContext : FeApp.getInstance();
		return context == null ? null : context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
	}

	/**
	 * The report sendReport posts: {Type:"statistics", Data:{Info (FeInfo), Account, Menu:{id:n},
	 * Action:{"mode_action_from":n}, Start:{screen:n}, Apps:[{Type, Pkg, Name, Date, Account}]}}.
	 */
	private static JSONObject buildReport() {
		SharedPreferences prefs = prefs();
		JSONObject msg = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			msg.put("Type", "statistics");
			StatisticsHelper helper = sInstance;
			if (helper != null && helper.mInfo != null)
				data.put("Info", helper.mInfo.toJson());
			String account = helper != null && helper.mSettings != null ? helper.mSettings
					.getUsername() : null;
			data.put("Account", account == null ? "" : account);
			if (prefs != null) {
				synchronized (LOCK) {
					data.put("Menu", readObject(prefs, KEY_MENU));
					data.put("Action", readObject(prefs, KEY_ACTION));
					data.put("Start", readObject(prefs, KEY_START));
					data.put("Apps", new JSONArray(prefs.getString(KEY_APPS, "[]")));
				}
			}
			msg.put("Data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Posts the report through NetworkUtil and, when the server answers with a Status of
	 * "Success" or 200, takes what was sent off the counts (uses recorded meanwhile stay). It
	 * blocks on the network, so it is called off the UI thread. True when the server took it.
	 */
	public static boolean sendReport() {
		JSONObject report = buildReport();
		JSONObject reply = NetworkUtil.postJsonThenGetResultJson(ServerAddress.getAppTjAddress(),
				null, report, true);
		if (reply == null)
			return false;
		String status = reply.optString("Status");
		if (!"Success".equalsIgnoreCase(status) && !"200".equals(status))
			return false;
		SharedPreferences prefs = prefs();
		if (prefs == null)
			return true;
		JSONObject data = report.optJSONObject("Data");
		synchronized (LOCK) {
			SharedPreferences.Editor editor = prefs.edit();
			subtract(prefs, editor, KEY_MENU, data.optJSONObject("Menu"));
			subtract(prefs, editor, KEY_ACTION, data.optJSONObject("Action"));
			subtract(prefs, editor, KEY_START, data.optJSONObject("Start"));
			JSONArray sent = data.optJSONArray("Apps");
			try {
				JSONArray now = new JSONArray(prefs.getString(KEY_APPS, "[]"));
				JSONArray rest = new JSONArray();
				for (int i = sent == null ? 0 : sent.length(); i < now.length(); i++)
					rest.put(now.get(i));
				editor.putString(KEY_APPS, rest.toString());
			} catch (JSONException e) {
				editor.remove(KEY_APPS);
			}
			editor.commit();
		}
		return true;
	}

	private static void subtract(SharedPreferences prefs, SharedPreferences.Editor editor,
			String group, JSONObject sent) {
		if (sent == null)
			return;
		JSONObject now = readObject(prefs, group);
		JSONObject rest = new JSONObject();
		Iterator<String> keys = now.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			int left = now.optInt(key) - sent.optInt(key, 0);
			if (left > 0) {
				try {
					rest.put(key, left);
				} catch (JSONException e) {
					// keys are never null
				}
			}
		}
		editor.putString(group, rest.toString());
	}
}
