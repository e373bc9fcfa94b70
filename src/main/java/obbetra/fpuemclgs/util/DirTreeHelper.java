package obbetra.fpuemclgs.util;

/**
 * Path string helpers for "/"-separated paths.
 */
public class DirTreeHelper {

	/**
	 * Joins a folder and a name with exactly one "/" between them: ("/a/", "b") and ("/a", "/b")
	 * both give "/a/b". An empty folder gives the name alone.
	 */
	public static String appendPath(String dir, String name) {
		if (dir == null || dir.length() == 0)
			return name;
		if (name == null || name.length() == 0)
			return dir;
		boolean dirSlash = dir.endsWith("/");
		boolean nameSlash = name.startsWith("/");
		if (dirSlash && nameSlash)
			return dir + name.substring(1);
		if (dirSlash || nameSlash)
			return dir + name;
		return dir + "/" + name;
	}

	/**
	 * The folder holding path: "/a/b/c" and "/a/b/c/" give "/a/b", "/a" gives "/". The root and a
	 * bare name give "/".
	 */
	public static String getPreviousDir(String path) {
		if (path == null)
			return "/";
		String p = path;
		while (p.length() > 1 && p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		int index = p.lastIndexOf('/');
		if (index <= 0)
			return "/";
		return p.substring(0, index);
	}
}
