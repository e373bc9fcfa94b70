/*
 * Defines the operations each search engine offers: indexing a directory, starting, searching by
 * keyword within a file or by several keywords, and stopping a search.
 */
package obbetra.fpuemclgs.search_engine;

import java.io.File;
import java.util.List;

import obbetra.fpuemclgs.dataprovider.FeLogicFile;

/**
 * @ClassName: SearchEngine
 * @Description: 搜索引擎接口
 * 
 */
public interface SearchEngine
{

	void indexFiles(File rootDir) throws Exception;

	void onstart() throws Exception;

	List<FeLogicFile> getSearchResult(FeLogicFile logicFile, String keyword) throws Exception;
	
	List<FeLogicFile> getSearchResult(String[] keyword) throws Exception;
	
	
	public void stopSearch() throws Exception;

}
