package obbetra.fpuemclgs.webserver;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.settings.FileExpertSettings;

/**
 * Browser sessions of the web share. A session logs in with the share's user name and password,
 * the FTP share's user and password of the settings; it stays logged in until the web server
 * stops.
 */
public class LoginUtil {

	private static final Set<String> sAuthSessions = Collections
			.synchronizedSet(new HashSet<String>());

	private static final SecureRandom sRandom = new SecureRandom();

	private LoginUtil() {
	}

	public static boolean isSessionIdAuthAlready(String sessionId) {
		return sessionId != null && sAuthSessions.contains(sessionId);
	}

	/**
	 * Logs the session in when user and password are the ones of the settings.
	 *
	 * @return whether the session is now logged in
	 */
	public static boolean login(String sessionId, String user, String password) {
		FileExpertSettings settings = FeApp.getSettings();
		if (settings == null) {
			settings = new FileExpertSettings(FeApp.getInstance());
		}
		String wantUser = settings.getFtpUserName();
		String wantPassword = settings.getFtpPassword();
		if (sessionId != null && same(wantUser, user) && same(wantPassword, password)) {
			sAuthSessions.add(sessionId);
			return true;
		}
		return false;
	}

	/** A new random session id (32 hex digits). */
	public static String newSessionId() {
		byte[] bytes = new byte[16];
		sRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** Logs every session out. */
	public static void logoutAll() {
		sAuthSessions.clear();
	}

	private static boolean same(String setting, String given) {
		return (setting == null ? "" : setting).equals(given == null ? "" : given);
	}
}
