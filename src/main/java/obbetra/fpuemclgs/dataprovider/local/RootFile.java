/*
 * Represents one path as a root shell sees it: type, permissions, owner, group, size and
 * modification time come from a single stat line, and changes run as rm, mkdir, mv or touch. After
 * each change the target is checked with a fresh stat, and that result is the boolean returned. A
 * folder is listed with one stat command over all its entries. Content is read and written through
 * java.io streams rather than the shell.
 */
package obbetra.fpuemclgs.dataprovider.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.util.DirTreeHelper;
import obbetra.fpuemclgs.util.Exec;

/**
 * A file seen through the root shell: its metadata comes from stat, and changes run as shell
 * commands.
 */
public class RootFile implements FeLogicFile {

	/**
	 * Prints one line per path as type and permissions|user|group|size|modification seconds|name;
	 * the constructor splits on '|'.
	 */
	private static final String STAT = "stat -c '%A|%U|%G|%s|%Y|%n' -- ";

	private final String mPath;
	private final String mPerms;
	private final String mOwner;
	private final String mOwnerGrp;
	private final long mSize;
	private final long mModified;
	private final boolean mDir;
	private final LocalRootFileDataProvider mProvider;

	private RootFile(String statLine, String dir, LocalRootFileDataProvider provider) {
		// The limit of 6 keeps any '|' inside the name in the last field. For example,
		// "drwxr-x---|root|shell|4096|12|bin" gives mDir true, mPerms "rwxr-x---", mSize 4096,
		// mModified 12000 and the name "bin".
		String[] f = statLine.split("\\|", 6);
		// The first character of %A is the file type; only 'd' counts as a folder, so links and
		// devices are type 0.
		mDir = f[0].charAt(0) == 'd';
		mPerms = f[0].substring(1, 10);
		mOwner = f[1];
		mOwnerGrp = f[2];
		mSize = Long.parseLong(f[3]);
		// stat reports seconds, while Java times are in milliseconds.
		mModified = Long.parseLong(f[4]) * 1000;
		// From fromPath the name field is the full path given to stat; from list it is relative to
		// dir, so it is appended to dir.
		mPath = dir == null ? f[5] : DirTreeHelper.appendPath(dir, f[5]);
		mProvider = provider;
	}

	/**
	 * A path where nothing stands yet.
	 */
	private RootFile(String path, LocalRootFileDataProvider provider) {
		mPath = path;
		mPerms = "---------";
		mOwner = "";
		mOwnerGrp = "";
		mSize = 0;
		mModified = 0;
		mDir = false;
		mProvider = provider;
	}

	private static String quote(String path) {
		// Wraps the path in single quotes and turns each embedded ' into '\'' (close, escaped
		// quote, reopen), so the shell receives the path as one word.
		return "'" + path.replace("'", "'\\''") + "'";
	}

	private static String exec(String cmd) {
		String out = Exec.getInstance().execute(cmd, null);
		// A null result from Exec becomes empty output, which callers read as "nothing there".
		return out == null ? "" : out;
	}

	/**
	 * The file at path, or null when it does not exist.
	 */
	public static RootFile creatRootFileFromPath(String path) {
		return fromPath(path, null);
	}

	static RootFile fromPath(String path, LocalRootFileDataProvider provider) {
		// stat errors go to /dev/null, so a missing or unreadable path yields empty output and
		// null.
		String out = exec(STAT + quote(path) + " 2>/dev/null").trim();
		return out.length() == 0 ? null : new RootFile(out, null, provider);
	}

	/**
	 * The entries of dir, hidden ones included, or null when it can't be listed.
	 */
	static List<RootFile> list(String dir, LocalRootFileDataProvider provider) {
		// The three globs cover ordinary names, names with one leading dot and names with two
		// leading dots, while leaving out "." and ".."; the END marker is echoed after stat.
		String out = exec("cd " + quote(dir) + " && " + STAT + "* .[!.]* ..?* 2>/dev/null; echo END");
		// Output that does not end with the END marker gives null.
		if (!out.trim().endsWith("END"))
			return null;
		List<RootFile> files = new ArrayList<RootFile>();
		for (String line : out.split("\n")) {
			// Only lines with a '|' after the first character are parsed as stat lines; any other
			// output is skipped.
			if (line.indexOf('|') > 0)
				files.add(new RootFile(line, dir, provider));
		}
		return files;
	}

	public String getPerms() {
		return mPerms;
	}

	public String getOwner() {
		return mOwner;
	}

	public String getOwnerGrp() {
		return mOwnerGrp;
	}

	@Override
	public InputStream getInputStream() {
		try {
			// Opened through java.io with the app's own process permissions, not the root shell;
			// null if that fails.
			return new FileInputStream(mPath);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public OutputStream getOutputStream() {
		try {
			return new FileOutputStream(mPath);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public boolean delete() {
		exec("rm -rf " + quote(mPath));
		// Succeeds only if stat finds nothing at the path afterwards.
		return fromPath(mPath, null) == null;
	}

	@Override
	public boolean mkdir() {
		exec("mkdir " + quote(mPath));
		return fromPath(mPath, null) != null;
	}

	@Override
	public boolean renameTo(String newPath) {
		exec("mv " + quote(mPath) + " " + quote(newPath));
		// Succeeds only if stat finds something at newPath after the move.
		return fromPath(newPath, null) != null;
	}

	@Override
	public boolean create(String name, int mode) {
		String child = DirTreeHelper.appendPath(mPath, name);
		// Refuses when the child already exists, so touch never runs on an existing file.
		if (fromPath(child, null) != null)
			return false;
		exec((mode == 1 ? "mkdir " : "touch ") + quote(child));
		return fromPath(child, null) != null;
	}

	@Override
	public int getType() {
		return mDir ? 1 : 0;
	}

	@Override
	public FeLogicFile[] listFiles() {
		List<RootFile> files = list(mPath, mProvider);
		return files == null ? null : files.toArray(new FeLogicFile[files.size()]);
	}

	@Override
	public String getName() {
		return new File(mPath).getName();
	}

	@Override
	public String getHumanReadablePath() {
		return mPath;
	}

	@Override
	public boolean exists() {
		return fromPath(mPath, null) != null;
	}

	@Override
	public FeLogicFile getFile(FeLogicFile parent, String name) {
		String path = DirTreeHelper.appendPath(parent.getPath(), name);
		RootFile f = fromPath(path, mProvider);
		// When nothing exists at the path, a placeholder with type 0, size 0 and empty owner
		// fields is returned instead of null.
		return f != null ? f : new RootFile(path, mProvider);
	}

	@Override
	public FeDataProvider getAttachedDataProvider() {
		return mProvider;
	}

	@Override
	public long getSize() {
		return mSize;
	}

	@Override
	public long lastModified() {
		return mModified;
	}

	@Override
	public long length() {
		return mSize;
	}

	@Override
	public String getPath() {
		return mPath;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public FeLogicFile getParentLogicFile() {
		String parent = new File(mPath).getParent();
		// null at "/" and also when stat on the parent prints nothing.
		return parent == null ? null : fromPath(parent, mProvider);
	}

	@Override
	public boolean isSupportFolderDelete() {
		// delete uses rm -rf, which removes a folder together with its contents.
		return true;
	}
}
