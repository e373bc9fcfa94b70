package obbetra.fpuemclgs.search_engine.engines.local;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.search_engine.SearchEngine;

/**
 * The engine that keeps no index: each search walks the folders anew. indexFiles only records the
 * roots that the suffix search walks (the primary storage when none was given).
 */
public class GeneralEngine extends LocalEngineBase implements SearchEngine {

	private static GeneralEngine Instance;

	private final Set<File> roots = new LinkedHashSet<File>();
	private volatile boolean stopped;

	private GeneralEngine() {
	}

	public static synchronized GeneralEngine getInstance() {
		if (Instance == null) {
			Instance = new GeneralEngine();
		}
		return Instance;
	}

	@Override
	public void onstart() throws Exception {
		synchronized (roots) {
			roots.clear();
		}
	}

	@Override
	public void indexFiles(File rootDir) throws Exception {
		if (rootDir.exists()) {
			synchronized (roots) {
				roots.add(rootDir);
			}
		}
	}

	/**
	 * The files and folders below logicFile whose name contains keyword, ignoring case.
	 */
	@Override
	public List<FeLogicFile> getSearchResult(FeLogicFile logicFile, final String keyword)
			throws Exception {
		stopped = false;
		final List<FeLogicFile> out = new ArrayList<FeLogicFile>();
		walk(new File(logicFile.getPath()), new Visitor() {
			@Override
			public boolean visit(File f) {
				if (nameMatches(f.getName(), keyword))
					out.add(toLogicFile(f));
				return !stopped;
			}
		});
		return out;
	}

	/**
	 * The files below the roots whose extension is one of keyword.
	 */
	@Override
	public List<FeLogicFile> getSearchResult(final String[] keyword) throws Exception {
		stopped = false;
		List<File> targets;
		synchronized (roots) {
			targets = new ArrayList<File>(roots);
		}
		if (targets.isEmpty())
			targets.add(getDefaultRoot());
		final List<FeLogicFile> out = new ArrayList<FeLogicFile>();
		for (File root : targets) {
			walk(root, new Visitor() {
				@Override
				public boolean visit(File f) {
					if (hasSuffix(f, keyword))
						out.add(toLogicFile(f));
					return !stopped;
				}
			});
		}
		return out;
	}

	/**
	 * Ends a walk in progress.
	 */
	@Override
	public void stopSearch() throws Exception {
		stopped = true;
	}
}
