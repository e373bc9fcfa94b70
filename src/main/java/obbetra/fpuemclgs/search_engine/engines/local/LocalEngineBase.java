package obbetra.fpuemclgs.search_engine.engines.local;

import android.os.Environment;

import java.io.File;
import java.util.LinkedList;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;

/**
 * What the engines over the local file system share: which files are indexed, the walk of a
 * folder tree, and the name tests of the two searches.
 */
public abstract class LocalEngineBase {

	/**
	 * Whether f goes in the index: hidden names (starting with '.') only when the search setting
	 * takes hidden files. A folder that goes in is queued on toScan, so that its children are
	 * walked too.
	 */
	protected boolean isQualified(File f, LinkedList<File> toScan) {
		if (!isSearched(f))
			return false;
		if (f.isDirectory())
			toScan.add(f);
		return true;
	}

	/**
	 * Whether searches see f: not a hidden name unless the setting "search hidden files" is on.
	 */
	public static boolean isSearched(File f) {
		return !f.getName().startsWith(".") || FeApp.getSettings().needSearchHiddenFile();
	}

	/**
	 * Receives each qualified file of a walk; returning false stops the walk.
	 */
	protected interface Visitor {
		boolean visit(File f);
	}

	/**
	 * Walks root breadth-first, giving every qualified file and folder below it to visitor.
	 */
	protected void walk(File root, Visitor visitor) {
		LinkedList<File> toScan = new LinkedList<File>();
		toScan.add(root);
		while (!toScan.isEmpty()) {
			File[] children = toScan.remove().listFiles();
			if (children == null)
				continue;
			for (File child : children) {
				if (isQualified(child, toScan) && !visitor.visit(child))
					return;
			}
		}
	}

	/**
	 * Whether the name contains keyword, ignoring case.
	 */
	protected static boolean nameMatches(String name, String keyword) {
		return name.toLowerCase().contains(keyword.toLowerCase());
	}

	/**
	 * Whether f is a file whose lower-cased extension is one of suffixes (given without the dot).
	 */
	protected static boolean hasSuffix(File f, String[] suffixes) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || !f.isFile())
			return false;
		String ext = name.substring(dot + 1).toLowerCase();
		for (String s : suffixes) {
			if (s.equalsIgnoreCase(ext))
				return true;
		}
		return false;
	}

	/**
	 * Whether path is base itself or lies below it.
	 */
	protected static boolean isUnder(String path, String base) {
		String b = base.endsWith("/") ? base : base + "/";
		return path.equals(base) || path.startsWith(b);
	}

	protected static File getDefaultRoot() {
		return Environment.getExternalStorageDirectory();
	}

	protected static FeLogicFile toLogicFile(File f) {
		return LocalNormalFileDataProvider.getLocalFeLogicFileInstance(f.getPath());
	}
}
