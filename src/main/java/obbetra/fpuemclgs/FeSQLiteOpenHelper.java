/*
 * Creates and versions the app's SQLite database of bookmarks, messages, download tasks and their
 * threads, recycle bin entries, tags and tag-to-file links. onCreate builds all seven tables.
 * onUpgrade walks one version at a time through upgrade1by1, so a database at any older version
 * gets every later step in order. Every CREATE statement uses if not exists, so rerunning one over
 * an existing table changes nothing.
 */
package obbetra.fpuemclgs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库管理器 Class
 *
 */
public class FeSQLiteOpenHelper extends SQLiteOpenHelper
{
	// 数据库名
	private static final String DB_NAME = "FileExpert.db";
	// 数据库版本必须自增
	private static final int DB_VERSION = 4;
	
	private static final String CREATE_TABLE_MSG = 
		"CREATE TABLE if not exists messages " +
		"(_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, read INTEGER, " +
		"recv_time INTEGER, title TEXT, content TEXT, from_sender TEXT, " +
		"icon_url TEXT, link_url TEXT, icon_path TEXT, fe_open INTEGER);";
	/**
	 *  bookmark 的 tag 字段用来标记标签
	 **/
	private static final String CREATE_TABLE_FAV = 
		"create table if not exists bookmark(id integer primary key,tag varchar,type integer,name varchar,path varchar)";
	
	private static final String CREATE_TABLE_DOWNLOAD_MAIN =
		"CREATE TABLE if not exists download_main" +
		"(id TEXT PRIMARY KEY, reasourceUrl TEXT, saveAsPath TEXT, " +
		"fileName TEXT, totalSize TEXT, finishSize TEXT, downloadedTime TEXT, " +
		"curState INTEGER," +
		"isFinished INTEGER," +
		"file_Md5 VARCHAR," +
		"threadNum INTEGER);";
	
	
	private static final String CREATE_TABLE_DOWNLOAD_THREAD =
		"CREATE TABLE if not exists download_thread" +
		"(id INTEGER PRIMARY KEY AUTOINCREMENT, id_flag TEXT, " +
		"start_tag TEXT, end_tag TEXT, finished_bytes TEXT);";
	
	private static final String CREATE_TABLE_RECYCLEBIN =
        "CREATE TABLE if not exists recycle_bin " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, filePath TEXT, " +
        "fileName TEXT, fileType INTEGER, deleteTime INTEGER, recycleBinPath TEXT);";
    //标签表
	private static final String CREATE_TABLE_TAG=
		"create table if not exists tag(_id integer primary key AUTOINCREMENT,name varchar(40),create_time integer, color_id integer)";
	//标签与文件对应的数据表
	private static final String CREATE_TABLE_TAG_FILES=
		"create table if not exists tag_file(_id integer primary key AUTOINCREMENT,name TEXT,type integer,add_time integer,tag_id integer,path TEXT)";
	
	
	Context context;
	private static final String DELETE_TABLE_DOWNLOAD_MAIN =
		"drop table download_main ;";
	
	private static final String DELETE_TABLE_DOWNLOAD_THREAD =
		"drop table download_thread ;";
	public FeSQLiteOpenHelper(Context context)
	{
		// Passing DB_VERSION makes the framework call onCreate for a new file, onUpgrade when the
		// stored version is lower and onDowngrade when it is higher.
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CREATE_TABLE_FAV);
		db.execSQL(CREATE_TABLE_MSG);
		db.execSQL(CREATE_TABLE_DOWNLOAD_MAIN);
		db.execSQL(CREATE_TABLE_DOWNLOAD_THREAD);
		db.execSQL(CREATE_TABLE_RECYCLEBIN);
		db.execSQL(CREATE_TABLE_TAG);
		db.execSQL(CREATE_TABLE_TAG_FILES);
	}
	
	// 如果数据库版本变低
	// 删除数据库 重新创建
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	    // A newVersion of zero only reruns the table creation on the open database.
	    if(newVersion == 0)
	        onCreate(db);
	    else if(oldVersion > newVersion)
	    {
	        // A real downgrade, such as stored version 5 opened as version 4, deletes the database
	        // file and then runs onCreate on db.
	        context.deleteDatabase(DB_NAME);
	        onCreate(db);
	    }
	    else
	        onUpgrade(db,oldVersion, newVersion);
	}

	//逐个版本升级数据库
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
	{
		// Example: a database at version 1 opened as version 4 runs steps 1, 2 and 3. These add
		// the messages table, then the download tables, then rebuild the download tables and add
		// the recycle bin and both tag tables.
		for(int i = oldVer; i<newVer; i++)
			upgrade1by1(db, i);
	}

	/**
	 * oldver is the version being left. A version with no case adds nothing.
	 */
	private void upgrade1by1(SQLiteDatabase db, int oldver)
	{
	    switch(oldver)
        {
	        case 1: 
	            db.execSQL(CREATE_TABLE_MSG);
	            break;
            case 2: 
                db.execSQL(CREATE_TABLE_DOWNLOAD_MAIN);
                db.execSQL(CREATE_TABLE_DOWNLOAD_THREAD);
                break;
            case 3: 
                // Dropping and recreating the two download tables replaces their columns with the
                // current definitions and discards their rows.
                db.execSQL(DELETE_TABLE_DOWNLOAD_MAIN);
                db.execSQL(DELETE_TABLE_DOWNLOAD_THREAD);
                db.execSQL(CREATE_TABLE_DOWNLOAD_MAIN);
                db.execSQL(CREATE_TABLE_DOWNLOAD_THREAD);
                db.execSQL(CREATE_TABLE_RECYCLEBIN);
                db.execSQL(CREATE_TABLE_TAG);
                db.execSQL(CREATE_TABLE_TAG_FILES);
                
                break;
        }
	}
}
