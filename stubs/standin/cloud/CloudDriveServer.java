package standin.cloud;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the cloud-drive services the app signs in to (Box, Dropbox, Kanbox, SugarSync,
 * Vdisk, Kuaipan, Baidu, SkyDrive, Google Drive, Ubuntu One), including the OAuth steps of the
 * Kuaipan open API (request token, authorization page, access token). It runs in the app's
 * process. Each service keeps its accounts under files/cloud_standin/&lt;service&gt;/: an account's
 * files in the folder &lt;account&gt;/, the accounts (name=password) in accounts.properties and the
 * tokens it gave (token=account) in tokens.properties. Signing in with a new name makes the
 * account; later sign-ins must give its password. Every file call takes a token the service gave.
 */
public class CloudDriveServer {

	private static final Map<String, CloudDriveServer> sServers = new HashMap<String, CloudDriveServer>();

	private final File mRoot;
	private final Properties mAccounts = new Properties();
	private final Properties mTokens = new Properties();
	/** Request tokens handed out, with the account that authorized each (or ""). */
	private final Map<String, String> mRequests = new HashMap<String, String>();

	/** A token the service does not know (signed out, never given). */
	public static class AuthException extends IOException {
		private static final long serialVersionUID = 1L;

		public AuthException(String message) {
			super(message);
		}
	}

	/** A file or folder of an account; path is the account path ("/a/b"). */
	public static class Entry {
		public final String path;
		public final String name;
		public final boolean folder;
		public final long size;
		public final long modified;

		Entry(String path, File f) {
			this.path = path;
			this.name = f.getName();
			this.folder = f.isDirectory();
			this.size = f.isDirectory() ? 0 : f.length();
			this.modified = f.lastModified();
		}
	}

	/** The service's instance; its data lives in the context's files folder. */
	public static synchronized CloudDriveServer get(Context context, String service) {
		File root = new File(new File(context.getFilesDir(), "cloud_standin"), service);
		CloudDriveServer s = sServers.get(root.getPath());
		if (s == null) {
			s = new CloudDriveServer(root);
			sServers.put(root.getPath(), s);
		}
		return s;
	}

	private CloudDriveServer(File root) {
		mRoot = root;
		mRoot.mkdirs();
		load(mAccounts, "accounts.properties");
		load(mTokens, "tokens.properties");
	}

	/** The folder holding the files of account (tests put files there or look at them). */
	public File getAccountFolder(String account) {
		return new File(mRoot, account);
	}

	/** Signs account in and gives a new access token. */
	public synchronized String signIn(String account, String password) throws IOException {
		checkAccount(account, password);
		return newToken(account);
	}

	/** OAuth step 1: a request token no one has authorized yet. */
	public synchronized String requestToken() {
		String token = UUID.randomUUID().toString();
		mRequests.put(token, "");
		return token;
	}

	/** OAuth step 2, the service's authorization page: the account lets requestToken in. */
	public synchronized void authorize(String requestToken, String account, String password)
			throws IOException {
		if (!mRequests.containsKey(requestToken))
			throw new AuthException("unknown request token");
		checkAccount(account, password);
		mRequests.put(requestToken, account);
	}

	/** OAuth step 3: an authorized request token becomes an access token (once). */
	public synchronized String exchange(String requestToken) throws IOException {
		String account = mRequests.get(requestToken);
		if (account == null || account.length() == 0)
			throw new AuthException("request token not authorized");
		mRequests.remove(requestToken);
		return newToken(account);
	}

	public synchronized void signOut(String token) {
		if (token != null && mTokens.remove(token) != null)
			save(mTokens, "tokens.properties");
	}

	/** The account name of token. */
	public synchronized String getUser(String token) throws IOException {
		String account = token == null ? null : mTokens.getProperty(token);
		if (account == null)
			throw new AuthException("invalid token");
		return account;
	}

	/** The entries of the folder path, or an IOException when it is no folder. */
	public List<Entry> list(String token, String path) throws IOException {
		File dir = file(token, path);
		File[] children = dir.listFiles();
		if (children == null)
			throw new IOException("not a folder: " + path);
		List<Entry> entries = new ArrayList<Entry>();
		for (File f : children)
			entries.add(new Entry(join(path, f.getName()), f));
		return entries;
	}

	/** The entry at path, or null when there is none. */
	public Entry stat(String token, String path) throws IOException {
		File f = file(token, path);
		return f.exists() ? new Entry(normalize(path), f) : null;
	}

	public InputStream download(String token, String path) throws IOException {
		return new FileInputStream(file(token, path));
	}

	/** Writes the file at path (replacing it); its folder must exist. */
	public OutputStream upload(String token, String path) throws IOException {
		File f = file(token, path);
		if (!f.getParentFile().isDirectory())
			throw new IOException("no folder for " + path);
		return new FileOutputStream(f);
	}

	public void mkdir(String token, String path) throws IOException {
		File f = file(token, path);
		if (!f.mkdir())
			throw new IOException("cannot make folder " + path);
	}

	/** Deletes a file, or a folder with everything in it. */
	public void delete(String token, String path) throws IOException {
		File f = file(token, path);
		if (f.equals(getAccountFolder(getUser(token))) || !deleteTree(f))
			throw new IOException("cannot delete " + path);
	}

	public void move(String token, String from, String to) throws IOException {
		File src = file(token, from);
		File dst = file(token, to);
		if (!src.exists() || dst.exists() || !src.renameTo(dst))
			throw new IOException("cannot move " + from + " to " + to);
	}

	private File file(String token, String path) throws IOException {
		File home = getAccountFolder(getUser(token));
		home.mkdirs();
		String p = normalize(path);
		return p.equals("/") ? home : new File(home, p.substring(1));
	}

	/** "/a/b" with no "." or ".." parts, so a path stays inside the account. */
	private static String normalize(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String part : (path == null ? "" : path).split("/")) {
			if (part.length() == 0 || part.equals("."))
				continue;
			if (part.equals(".."))
				throw new IOException("bad path " + path);
			sb.append('/').append(part);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private static String join(String dir, String name) throws IOException {
		String d = normalize(dir);
		return d.equals("/") ? "/" + name : d + "/" + name;
	}

	private void checkAccount(String account, String password) throws IOException {
		if (account == null || account.length() == 0 || account.contains("/")
				|| account.startsWith(".") || password == null)
			throw new AuthException("bad account");
		String known = mAccounts.getProperty(account);
		if (known == null) {
			mAccounts.setProperty(account, password);
			save(mAccounts, "accounts.properties");
		} else if (!known.equals(password)) {
			throw new AuthException("wrong password");
		}
	}

	private String newToken(String account) {
		String token = UUID.randomUUID().toString();
		mTokens.setProperty(token, account);
		save(mTokens, "tokens.properties");
		return token;
	}

	private static boolean deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children)
				deleteTree(c);
		}
		return f.delete();
	}

	private void load(Properties p, String name) {
		File f = new File(mRoot, name);
		if (!f.exists())
			return;
		try {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void save(Properties p, String name) {
		try {
			OutputStream out = new FileOutputStream(new File(mRoot, name));
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
