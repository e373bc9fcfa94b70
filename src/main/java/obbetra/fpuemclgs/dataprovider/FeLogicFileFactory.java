/*
 * Resolves paths or files to FeLogicFile objects. When the active data provider implements
 * FeLogicFileDataProvider, it asks that provider for a writable logic file. Otherwise it falls
 * back to LocalNormalFileDataProvider's local instance. The overloads differ in where the provider
 * comes from (a passed FileLister, the FileLister singleton, or an explicit argument) and in
 * whether they fall back.
 */
package obbetra.fpuemclgs.dataprovider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;

/**
 * 生成逻辑文件的工厂
 */
public class FeLogicFileFactory
{
	/**
	 * Returns null when the lister has no provider or its provider is not a
	 * FeLogicFileDataProvider; unlike the String overloads, there is no local fallback.
	 */
	public static FeLogicFile getFeLogicFile(File src, FileLister lister) {
		FeLogicFile file = null;
		FeDataProvider provider = lister.getCurrentProvider();
		
		if((provider != null) && (provider instanceof FeLogicFileDataProvider)) {
			file = ((FeLogicFileDataProvider<?>) provider).getWritableLogicFileFromFullPath(src.getPath());
		}
		
		return file;
	}
	
	/**
	 * 文件系统中使用此接口进行转化
	 * @param path
	 * @return
	 */
	public static FeLogicFile getFeLogicFile(String path) {
		FeLogicFile file = null;
		FeDataProvider provider = FileLister.getInstance().getCurrentProvider();
		
		// A path starting with the separator (e.g. "/sdcard/a.txt") skips the provider and gets a
		// local instance; a null result from the provider also falls back locally.
		if(!path.startsWith(File.separator) && (provider instanceof FeLogicFileDataProvider)) {
			file =  ((FeLogicFileDataProvider<?>) provider).getWritableLogicFileFromFullPath(path);
			
			if(file != null) {
				return file;
			} else {
				return LocalNormalFileDataProvider.getLocalFeLogicFileInstance(path);
			}
		}
		
		return LocalNormalFileDataProvider.getLocalFeLogicFileInstance(path);
	}
	
	/**
	 * 文件系统中使用此接口进行转化
	 * @param path
	 * @param provider
	 * @return
	 */
	public static FeLogicFile getFeLogicFile(String path, FeDataProvider provider) {
		
		// A null provider fails instanceof and takes the local branch, but a null result from the
		// provider is returned unchanged.
		if((provider instanceof FeLogicFileDataProvider)) {
			return ((FeLogicFileDataProvider<?>) provider).getWritableLogicFileFromFullPath(path);
		} else {
			return LocalNormalFileDataProvider.getLocalFeLogicFileInstance(path);
		}
	}
	
	/**
	 * Each path goes through the singleton-based overload, so the result keeps the input's order
	 * and size.
	 */
	public static List<FeLogicFile> createLogicFileFromPathAndTab(List<String> pathSet) {
		List<FeLogicFile> files = new ArrayList<FeLogicFile>();
		
		for(String path : pathSet) {
			files.add(getFeLogicFile(path));
		}
		return files;
	}
}
