/*
 * Builds an in-memory index of directory contents through DAOFiles and answers searches from it.
 * indexFiles walks breadth-first from a root. For each directory it lists, it stores one row
 * holding the path and the qualifying child names joined with no separator, and it inserts every
 * row in one batch at the end. onstart and stopSearch empty the table around a run.
 */
package obbetra.fpuemclgs.search_engine.engines.local.sql;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.search_engine.SearchEngine;
import obbetra.fpuemclgs.search_engine.engines.local.LocalEngineBase;

public class SQLEngine extends LocalEngineBase implements SearchEngine {

	private static SQLEngine Instance;

	private SQLEngine() {

	}

	public static SQLEngine getInstance() {
		if (Instance == null) {
			Instance = new SQLEngine();
		}
		return Instance;
	}

	@Override
	public List<FeLogicFile> getSearchResult(FeLogicFile baseFile,
			String keyword) throws Exception {
		return DAOFiles.queryKeyWord(keyword, baseFile.getPath());
	}

	@Override
	public List<FeLogicFile> getSearchResult(String [] keywords) throws Exception{
		return DAOFiles.querySuffix(keywords);
	}
	
	@Override
	public void stopSearch() throws Exception {
		DAOFiles.deleteFiles();
		DAOFiles.releaseMemory();
	}

	@Override
	public void onstart() throws Exception {
		// DAOFiles.insert only adds rows, so without this delete a second indexing run would leave
		// the first run's rows in the table.
		DAOFiles.deleteFiles();
	}

	@Override
	public void indexFiles(File rootFile) throws Exception {
		if (rootFile.exists()) {
			HashMap<String, String> filesMap = new HashMap<String, String>();
			StringBuffer sb = new StringBuffer();
			LinkedList<File> list = new LinkedList<File>();
			list.addFirst(rootFile);
			// Only isQualified, which receives the queue, can add entries after the root, so the
			// walk covers whatever it enqueues.
			while (!list.isEmpty()) {
				File file = list.remove();
				if (file != null) {
					File[] files = file.listFiles();
					// Cleared for each directory. A null or empty listing adds no row, and a
					// directory with no qualifying child gives an empty names string.
					sb.delete(0, sb.length());
					if (files != null && files.length!=0) {
						// unrolled by four, the remainder is handled below
						int k = 0;
						int max = files.length;
						// For 10 children num is 2, so this loop covers indices 0 to 7 and the
						// remainder loop below covers 8 and 9.
						int num = max >> 2;
						while (k < num) {
							if(isQualified(files[0 + k * 4],list))
								sb.append(files[0+ k * 4].getName());
							if(isQualified(files[1 + k * 4],list))
								sb.append(files[1+ k * 4].getName());
							if(isQualified(files[2 + k * 4],list))
								sb.append(files[2+ k * 4].getName());
							if(isQualified(files[3 + k * 4],list))
								sb.append(files[3+ k * 4].getName());
							k++;
						}
						int r = max % 4;
						if (r > 0) {
							int l = max - r;
							while (l < max) {
								if(isQualified(files[l],list)){
									sb.append(files[l].getName());
								}
								l++;
							}
						}
						filesMap.put(file.getPath(), new String(sb));
					}
				}
			}
			addToDb(filesMap);
		}
	}
	
	private static void addToDb(HashMap<String, String> filesMap) {
		DAOFiles.insert(filesMap);
		filesMap.clear();
	}

}
