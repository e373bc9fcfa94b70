/*
 * Static typed getters over a SharedPreferences that never let a lookup exception escape: each one
 * delegates to the matching getter and returns the caller's default when any exception is thrown,
 * such as for a key holding another type.
 */
package obbetra.fpuemclgs.settings;

import java.util.Set;

import org.holoeverywhere.preference.SharedPreferences;

public class SharedPrefUtils {

	/**
	 * A null settings object also lands in the catch, so the result is defValue.
	 */
	public static boolean getBoolean(SharedPreferences settings, String key,
			boolean defValue) {
		try {
			return settings.getBoolean(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static float getFloat(SharedPreferences settings, String key,
			float defValue) {
		try {
			return settings.getFloat(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static int getInt(SharedPreferences settings, String key, int defValue) {
		try {
			return settings.getInt(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static long getLong(SharedPreferences settings, String key,
			long defValue) {
		try {
			return settings.getLong(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static String getString(SharedPreferences settings, String key,
			String defValue) {
		try {
			return settings.getString(key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public static Set<String> getStringSet(SharedPreferences settings,
			String key, Set<String> defValues) {
		try {
			return settings.getStringSet(key, defValues);
		} catch (Exception e) {
			// On failure the caller's own defValues reference is handed back.
			return defValues;
		}
	}
}
