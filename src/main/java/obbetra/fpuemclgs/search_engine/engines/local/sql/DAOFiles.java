package obbetra.fpuemclgs.search_engine.engines.local.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileFactory;
import obbetra.fpuemclgs.search_engine.engines.local.LocalEngineBase;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Static access to the in-memory "files" table. Each row maps a directory path to the names of its
 * indexed children, joined with no separator.
 */
public class DAOFiles {

	private static String filesTab = "";

	private static SQLiteDatabase dataBase;

	static {
		// Runs once, on first use of the class. It opens the shared database with
		// FileLister.getInstance() as the context, so that instance must exist before any DAOFiles
		// call.
		filesTab = MemorySQLiteOpenHelper.FILESTAB;
		if (dataBase == null) {
			dataBase = MemorySQLiteOpenHelper.getInstance(FileLister.getInstance()).getWritableDatabase();
		}
	}
	
    public static void releaseMemory() {
        SQLiteDatabase.releaseMemory();
    }
    
	
	public static void deleteFiles() {
		String sql = "delete  from " + filesTab + " ;";
		dataBase.execSQL(sql);
	}

	private static Cursor rawQuery(String sql) {
		return dataBase.rawQuery(sql, null);
	}

	/**
	 * Synchronized, and all rows go in one transaction. It is marked successful before
	 * endTransaction, so the rows are committed. An empty map commits an empty transaction.
	 */
	public synchronized static void insert(HashMap<String, String> files) {

		dataBase.beginTransaction();
		for (Map.Entry<String, String> entry : files.entrySet()) {
			ContentValues values = new ContentValues();
			values.put("path", entry.getKey());
			values.put("names", entry.getValue());
			dataBase.insert(filesTab, null, values);
		}
		dataBase.setTransactionSuccessful();
		dataBase.endTransaction();

	}
	
	/**
	 * A row matches when its joined names contain the key and its path is destinationPath or lies
	 * below it. The row only locates a directory, so each child is checked again by name, ignoring
	 * case as SQL LIKE does.
	 */
	public static ArrayList<FeLogicFile> queryKeyWord(String keysWord,String destinationPath) {
		ArrayList<FeLogicFile> out = new ArrayList<FeLogicFile>();
		StringBuffer stringBuffer = new StringBuffer();
		String key=FeUtil.checkSql(keysWord);
		// quotes in the path are doubled so they stay inside the SQL literal
		stringBuffer.append("select path from " + filesTab+ " where " +
				"names"
				+" like '%"+key+"%'"
				+" and "+"path" +" like '"+destinationPath.replace("'", "''")+"%' ;");
		Cursor cursor = DAOFiles.rawQuery(new String(stringBuffer));
		while (cursor.moveToNext()) {
			String path=cursor.getString(0);
			File dir=new File(path);
			// Rows whose directory no longer exists, or is now a file, add nothing; nor do
			// siblings sharing the prefix (/sdcard/Music2 for /sdcard/Music).
			boolean below = path.equals(destinationPath) || path.startsWith(destinationPath.endsWith("/") ? destinationPath : destinationPath + "/");
			if(below && dir.exists() && dir.isFile()!=true){
				 
				 File[] files=dir.listFiles();
				 if((files!=null  && files.length!=0) ){ 
					 int num=0;
					 while (num<files.length) {
						 if(files[num].exists() && LocalEngineBase.isSearched(files[num]) && files[num].getName().toLowerCase().contains(keysWord.toLowerCase())){
							 out.add(FeLogicFileFactory.getFeLogicFile(files[num].getPath()));
						 }
						 num++;
					 }
				}
			}
		}
		cursor.close();
		return out;
	}
	
	
	/**
	 * "where 0" starts the filter as false so every suffix can be appended with " or". With no
	 * suffixes no row matches. For {"mp3","txt"} the query becomes: where 0 or names like '%.mp3%'
	 * or names like '%.txt%'.
	 */
	public static ArrayList<FeLogicFile> querySuffix(String[] keysWords) {
		ArrayList<FeLogicFile> out = new ArrayList<FeLogicFile>();
		StringBuffer stringBuffer = new StringBuffer();
		List<String> keywordsList = Arrays.asList(keysWords);
		stringBuffer.append("select path from " + filesTab 
				+ " where 0 ");
		for(String key: keysWords){
			// quotes in the suffix are doubled so they stay inside the SQL literal
			stringBuffer.append(" or names like '%."
					+ key.replace("'", "''")
					+ "%'"
					);
		}
		stringBuffer.append( ";");
		Cursor cursor = DAOFiles.rawQuery(new String(stringBuffer));
		while (cursor.moveToNext()) {
			String path=cursor.getString(0);
			File dir=new File(path);
			if(dir.exists() && dir.isFile()!=true){
				 
				 File[] files=dir.listFiles();
				 if((files!=null  && files.length!=0) ){ 
					 int num=0;
					 while (num<files.length) {
						 // hidden children are left out, as the index leaves them out
						 if(files[num].exists()  && files[num].isFile() && LocalEngineBase.isSearched(files[num])){
							 // Names without a dot are skipped.
							 int location=files[num].getName().lastIndexOf('.');
							 if(location!=-1){
								 // The suffix is lowercased but the keys are compared as given, so
								 // only lowercase keys can match; "Song.MP3" gives "mp3".
								 String suffix=files[num].getName().substring(location + 1).toLowerCase();
								 if(keywordsList.contains(suffix)){
									 out.add(FeLogicFileFactory.getFeLogicFile(files[num].getPath())); 
								 } 
							 }
						 }
						 num++;
					 }
				}
			}
		}
		cursor.close();
		return out;
	}

}
