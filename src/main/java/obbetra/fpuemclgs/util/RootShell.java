package obbetra.fpuemclgs.util;

import java.io.File;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.settings.FileExpertSettings;

/**
 * Root access through "su". The switch set with enableRoot is this process's; until it is set,
 * the user's stored root setting (FileExpertSettings.isRootEnabled) answers. Saving the setting is
 * the caller's job (FileExpertSettings.enableRootAccess).
 */
public class RootShell {

	private static Boolean sRootEnabled = null;

	public static void enableRoot(boolean enable) {
		sRootEnabled = enable;
	}

	public static boolean isRootEnabled() {
		Boolean enabled = sRootEnabled;
		if (enabled != null)
			return enabled;
		FileExpertSettings settings = FeApp.getSettings();
		if (settings == null && FeApp.getInstance() != null)
			settings = new FileExpertSettings(FeApp.getInstance());
		return settings != null && settings.isRootEnabled();
	}

	/**
	 * Starts su, runs "id" in it and checks that it ran as uid 0. False when su is missing, is
	 * refused, or runs as another user.
	 */
	public static boolean canExecRoot() {
		String out = Exec.getInstance().run(Exec.SHELL_ROOT, "id", null);
		return out != null && out.contains("uid=0");
	}

	/**
	 * The nine permission characters of the file, user, group and others, each as r, w and x
	 * ("rw-r--r--"); the type character "ls" shows first is left out. "---------" when they cannot
	 * be read.
	 */
	public static String getPermission(File file) {
		String out = Exec.getInstance().execute(
				"stat -c %A " + quote(file.getPath()) + " 2>/dev/null", null);
		if (out != null) {
			out = out.trim();
			if (out.length() >= 10)
				return out.substring(1, 10);
		}
		return "---------";
	}

	/**
	 * Applies nine permission characters in the order getPermission gives them; any character other
	 * than '-' sets its bit. The chmod runs through the shell (su when root is on). True when the
	 * file then shows these permissions.
	 */
	public static boolean setPermission(File file, String perms) {
		if (perms == null || perms.length() < 9)
			return false;
		int mode = 0;
		for (int i = 0; i < 9; i++) {
			mode <<= 1;
			if (perms.charAt(i) != '-')
				mode |= 1;
		}
		Exec.getInstance().execute("chmod " + Integer.toOctalString(mode) + " "
				+ quote(file.getPath()), null);
		String now = getPermission(file);
		for (int i = 0; i < 9; i++) {
			if ((perms.charAt(i) != '-') != (now.charAt(i) != '-'))
				return false;
		}
		return true;
	}

	/** The path in single quotes for the shell. */
	static String quote(String path) {
		return "'" + path.replace("'", "'\\''") + "'";
	}
}
