package obbetra.fpuemclgs.plugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.util.FePackage;

/**
 * Plugins are other apps installed beside this one, found through PackageManager. Plugin 1 is the
 * pro key. A plugin is usable only when it is signed with the same certificate as this app.
 */
public class PluginManager {

	/** The pro key, which unlocks the paid features. */
	public static final int PLUGIN_PROKEY = 1;

	/** The package of a plugin, or null for an unknown id. */
	static String getPluginPackage(int plugin) {
		switch (plugin) {
		case PLUGIN_PROKEY:
			return "com.valvolio.filexpert.donate";
		default:
			return null;
		}
	}

	/** True when the plugin's app is installed. */
	public static boolean hasPlugin(int plugin) {
		Context context = FeApp.getInstance();
		String pkg = getPluginPackage(plugin);
		return context != null && pkg != null
				&& FePackage.isPackageInstalled(pkg, context.getPackageManager());
	}

	/** True when the plugin's app is installed and signed with this app's certificate. */
	public static boolean isPluginUseable(int plugin) {
		if (!hasPlugin(plugin)) {
			return false;
		}
		Context context = FeApp.getInstance();
		PackageManager pm = context.getPackageManager();
		try {
			// no certificate at all is not the same certificate
			Signature[] own = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			if (own == null || own.length == 0) {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return pm.checkSignatures(context.getPackageName(),
				getPluginPackage(plugin)) == PackageManager.SIGNATURE_MATCH;
	}

	/** The version code of the plugin's app, or -1 when it is not installed. */
	public static int getPluginVersion(Context context, int plugin) {
		String pkg = getPluginPackage(plugin);
		if (pkg == null) {
			return -1;
		}
		try {
			return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
}
