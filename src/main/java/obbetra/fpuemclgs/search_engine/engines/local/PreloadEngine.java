package obbetra.fpuemclgs.search_engine.engines.local;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.search_engine.SearchEngine;

/**
 * The engine that loads the paths of all qualified files into memory when indexing, and answers
 * searches from that list (checking that each hit still exists).
 */
public class PreloadEngine extends LocalEngineBase implements SearchEngine {

	private static PreloadEngine Instance;

	private final List<File> files = new ArrayList<File>();

	private PreloadEngine() {
	}

	public static synchronized PreloadEngine getInstance() {
		if (Instance == null) {
			Instance = new PreloadEngine();
		}
		return Instance;
	}

	@Override
	public void onstart() throws Exception {
		synchronized (files) {
			files.clear();
		}
	}

	@Override
	public void indexFiles(File rootDir) throws Exception {
		if (!rootDir.exists())
			return;
		final List<File> found = new ArrayList<File>();
		walk(rootDir, new Visitor() {
			@Override
			public boolean visit(File f) {
				found.add(f);
				return true;
			}
		});
		synchronized (files) {
			files.addAll(found);
		}
	}

	private List<File> snapshot() {
		synchronized (files) {
			return new ArrayList<File>(files);
		}
	}

	/**
	 * The indexed files and folders below logicFile whose name contains keyword, ignoring case.
	 */
	@Override
	public List<FeLogicFile> getSearchResult(FeLogicFile logicFile, String keyword)
			throws Exception {
		String base = logicFile.getPath();
		List<FeLogicFile> out = new ArrayList<FeLogicFile>();
		for (File f : snapshot()) {
			if (isUnder(f.getPath(), base) && !f.getPath().equals(base)
					&& nameMatches(f.getName(), keyword) && f.exists())
				out.add(toLogicFile(f));
		}
		return out;
	}

	/**
	 * The indexed files whose extension is one of keyword.
	 */
	@Override
	public List<FeLogicFile> getSearchResult(String[] keyword) throws Exception {
		List<FeLogicFile> out = new ArrayList<FeLogicFile>();
		for (File f : snapshot()) {
			if (hasSuffix(f, keyword))
				out.add(toLogicFile(f));
		}
		return out;
	}

	/**
	 * Drops the loaded list.
	 */
	@Override
	public void stopSearch() throws Exception {
		onstart();
	}
}
