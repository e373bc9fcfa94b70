/*
 * Backs up and restores an app's private /data/data directory using root file operations.
 * getZipData copies the directory with this object as the RootCopyListener, so onCopy can record
 * each source path's permission string. It then writes those permissions into perms.txt inside the
 * copy and zips the folder. restoreApkData reverses this: it unzips, reads and deletes perms.txt,
 * copies the folder back under /data/data, and runs chown and chmod through Exec for each recorded
 * path. The perms map links the two halves.
 */
package obbetra.fpuemclgs.dataprovider.GCloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileFactory;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.dataprovider.local.RootFile;
import obbetra.fpuemclgs.util.DirTreeHelper;
import obbetra.fpuemclgs.util.Exec;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.util.RootCopyListener;

public class RootBackUpRestore implements RootCopyListener{

	private final static String LinkName = "desc.txt";
	private static final int bufferSize = 1024;
	/**
	 * Static, so it is shared by all instances. Each getZipData call overwrites it with the cloud
	 * APK data directory.
	 */
	private static String dataDirPath = "";
	
	/**
	 * Source path to permission string, filled by onCopy. It lives as long as the instance, so a
	 * reused instance keeps earlier entries.
	 */
	private Map<String , String> perms = new HashMap<String, String>();
	
	public FeLogicFile getZipData(String packageName) throws Exception{
		FeLogicFile out = null;
		//获取包的数据目录信息
		String apkDataPath = "/data/data" + File.separator + packageName;
		
		dataDirPath = GCloudDirs.getCloudApkDataFile().getPath();
		
		// The copied tree is then taken to be at dataDirPath/packageName. A failed copy returns
		// null before anything is written.
		boolean copied = FileOperator.localRootCopyTo(apkDataPath, dataDirPath, false, this,true);
		//copy no success
		if(!copied){
			return null;
		}
		
		String zipFilePath = dataDirPath + File.separator + packageName + ".zip";
		String srcPath = dataDirPath + File.separator + packageName;
		
		String config = srcPath + File.separator + "perms.txt";
		File cf = new File(config);
		
		//write perms to file fail
		if(! writePermsToFile(cf)){
			// With no permissions recorded, the partial copy is deleted and no zip is produced.
			LocalNormalFileDataProvider.getLocalFeLogicFileInstance(srcPath).delete();
			return null;
		}
				
		GCloudZip.compress(srcPath, zipFilePath);		
		out = FeLogicFileFactory.getFeLogicFile(zipFilePath);
		// A zip that failed to appear yields null, the same result as the failure cases above.
		if(!out.exists()){
			out = null;
		}
		return out;
	}
	
	
	@Override
	public void onCopy(RootFile src, RootFile dst,boolean topCall) {
		// Keeps the first permission seen for a path; later callbacks for the same source do not
		// replace it.
		if(! perms.containsKey(src.getPath())){
			perms.put(src.getPath(),src.getPerms());
		}
	}

	private Map<String , String> readPermsConfigFile(File config) throws IOException, JSONException{
		Map<String , String> pm = new HashMap<String, String>();
		String text = FeUtil.convertStreamToString(new FileInputStream(config),"utf-8");
		
		// Expects the shape written by writePermsToFile, {"CONFIG":[{"PATH":..,"PERM":..}]}. A
		// missing key throws JSONException, and a repeated PATH keeps the last PERM.
		JSONArray ja = new JSONObject(text).getJSONArray("CONFIG");
		for(int index = 0;index < ja.length();index ++){
			JSONObject entry = ja.getJSONObject(index);
			String path = entry.getString("PATH");
			String perm = entry.getString("PERM");
			pm.put(path, perm);
		}		
		return pm;
	}
	
	private boolean writePermsToFile(File target) throws JSONException, IOException{
		// Returning false here makes getZipData remove the copy and give up.
		if(perms == null || perms.isEmpty()){
			return false;
		}
		JSONArray array = new JSONArray();
		Set<String> paths = perms.keySet();
		for(String path : paths){
			String perm = perms.get(path);
			
			JSONObject entry = new JSONObject();
			entry.put("PATH", path);
			entry.put("PERM", perm);
			array.put(entry);
		}
		
		JSONObject jo = new JSONObject();
		jo.put("CONFIG", array);
		
		FileOutputStream out = new FileOutputStream(target);
		try{
			out.write(jo.toString().getBytes("utf-8"));
		}catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset if UTF-8 is reported as unsupported.
			out.write(jo.toString().getBytes());
		}
		out.flush();
		out.close();
		return true;
	}

	public void restoreApkData(String zipPath,String toFile,String pkgName) throws Exception{
		//解压文件到指定的文件夹
		String pstPath = DirTreeHelper.appendPath(toFile, pkgName);
		GCloudZip.unZipFiles(zipPath, pstPath);
		
		//读取配置文件
		String config = DirTreeHelper.appendPath(pstPath, "perms.txt");
		
		File cf = new File(config);
		
		Map<String , String> pm = readPermsConfigFile(cf);
		
		// perms.txt is deleted before the copy so it is not placed in the app's data directory.
		cf.delete();
		
		Set<String> paths = pm.keySet();
		
		final String appDataDir = "/data/data"+ File.separator + pkgName;
		// The owner and group come from the app's data directory as it is now, and every restored
		// path is given to them.
		final RootFile rf = RootFile.creatRootFileFromPath(appDataDir);
		//将读取到的数据存储到指定的目录
		
		FileOperator.localRootCopyTo(pstPath, "/data/data", false, null, true);
		
		for(String path:paths){
			// Only recorded paths inside the app's own data directory get chown and chmod. Any
			// other path is skipped.
			if(!isWithinDir(path, appDataDir)){
				continue;
			}
			String perm = pm.get(path);
			// quote the path for the shell, escaping embedded single quotes
			String quotedPath = "'" + path.replace("'", "'\\''") + "'";
			
			Exec.getInstance().execute("chown "+rf.getOwner()+":"+rf.getOwnerGrp()+" "+quotedPath,null);
			Exec.getInstance().execute("chmod "+ getNumPerm(perm) +" "+quotedPath,null);
		}
	}
	
	private static boolean isWithinDir(String path, String dir){
		// Requires an exact match or a separator after dir. So /data/data/pkgX is rejected for dir
		// /data/data/pkg, while /data/data/pkg/files passes.
		if(path == null || (!path.equals(dir) && !path.startsWith(dir + File.separator))){
			return false;
		}
		// Any ".." segment is rejected, so a path that starts inside dir cannot climb out of it.
		for(String part : path.split(File.separator)){
			if("..".equals(part)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reads the first nine characters in three groups of three. Each group's rwx values are summed
	 * into one decimal digit: rwxr-x--x gives 7*100 + 5*10 + 1 = 751, returned as "751" for chmod.
	 * A string shorter than nine characters throws StringIndexOutOfBoundsException.
	 */
	private String getNumPerm(String charPerm){
		int result = 0;
		int count = 0;
		for(int i = 2;i>=0;i--){
			int num = 0;
			num += rwxProcess(charPerm.charAt(count++));
			num += rwxProcess(charPerm.charAt(count++));
			num += rwxProcess(charPerm.charAt(count++));
			result += num*Math.pow(10, i);
		}
		return String.valueOf(result);
	}
	
	/**
	 * Any character other than r, w or x, such as '-', adds 0 to its group.
	 */
	private int rwxProcess(char ch){
		if(ch == 'r'){
			return 4;
		}else if(ch == 'w'){
			return 2;
		}else if(ch == 'x'){
			return 1;
		}else{
			return 0;
		}
	}
	
	
	private JSONObject readLinkFile(String LinkPath) throws Exception{
		// The whole file must be a single JSON object, or the JSONObject constructor throws.
		String data = FeUtil.convertStreamToString(new FileInputStream(new File(LinkPath)),"utf-8");
		return new JSONObject(data);
	}

	private void createLinkFile(String LinkPath , String linkJSON) throws Exception{
		File Link = new File(LinkPath);
		// FileWriter uses the platform default charset, unlike the explicit UTF-8 used for
		// perms.txt.
		FileWriter writer = new FileWriter(Link);
		writer.write(linkJSON);
		writer.flush();
		writer.close();
	}

}
