/*
 * Maps the three engine-type codes to each engine's getInstance result. It remembers the last
 * requested code so callers can ask which kind of search is in use.
 */
package obbetra.fpuemclgs.search_engine;

import obbetra.fpuemclgs.search_engine.engines.local.GeneralEngine;
import obbetra.fpuemclgs.search_engine.engines.local.PreloadEngine;
import obbetra.fpuemclgs.search_engine.engines.local.sql.SQLEngine;

/**
 * @ClassName: SearchEngineFactory
 * @Description: 检索引擎工厂
 * 
 */
public class SearchEngineFactory
{

	public static final int retrieval_sql = 1;// SQL检索
	public static final int retrieval_general = 2; // 一般检索
	public static final int retrieval_preload = 3; // 预加载


	/**
	 * The code is recorded before the switch. An unknown code therefore returns null and makes all
	 * three checks below return false.
	 */
	public static SearchEngine getEngineInstance(int engineType)
	{
		curentType = engineType;
		SearchEngine out = null;
		switch (engineType)
		{
			case retrieval_general :
				out = GeneralEngine.getInstance();
				break;
			case retrieval_preload :
				out = PreloadEngine.getInstance();
				break;
			case retrieval_sql:
				out = SQLEngine.getInstance();
				break;
		}
		return out;
	}

	/**
	 * It starts at -1, so every check returns false until getEngineInstance is first called.
	 */
	private static int curentType = -1;

	public static boolean isPreLoadRetrieval()
	{
		return curentType == retrieval_preload;
	}

	public static boolean isGeneralRetrieval()
	{
		return curentType == retrieval_general;
	}
	
	public static boolean isSQLRetrieval(){
		
		return curentType == retrieval_sql;
		
	}
	
}
