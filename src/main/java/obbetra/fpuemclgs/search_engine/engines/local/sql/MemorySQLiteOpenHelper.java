package obbetra.fpuemclgs.search_engine.engines.local.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Singleton helper. A null database name keeps the database in memory only, so its contents do not
 * outlive the open connection.
 */
public class MemorySQLiteOpenHelper extends SQLiteOpenHelper {

	private static MemorySQLiteOpenHelper instance;

	private static int version = 1;

	public static String FILESTAB = "files";

	// create the files table
	private static final String  CREATE_TABLE_FILE= 
	"CREATE TABLE " + FILESTAB + 
	"(_id INTEGER PRIMARY KEY AUTOINCREMENT,  path text ,names text);";

	// create index on names, this will accelerate the search
	private static final String CREATE_INDEX_TABLE_FILENAMES_NAMES = "CREATE INDEX INDEX_FILE_NAMES ON " + FILESTAB + "(names);";

	
	/**
	 * Replaces any existing instance unconditionally, whereas getInstance creates one only when
	 * none exists.
	 */
	public static void initMermory(Context con) {
		instance = new MemorySQLiteOpenHelper(con);
	}

	public static MemorySQLiteOpenHelper getInstance(Context con) {
		if (instance == null) {
			instance = new MemorySQLiteOpenHelper(con);
		}
		return instance;
	}

	/*
	 * 数据库名传 null，数据库建在内存中。
	 * 参数：第一个参数是上下文对象，第二个参数是数据库的名字，
	 * 第三个参数是自定义的 Cursor 工厂（此处不用），第四个参数表示当前库的版本号
	 */
	private MemorySQLiteOpenHelper(Context context) {
		super(context, null, null, version);
	}

	/**
	 * 当且仅当 当前数据库未创建 时，此方法被触发
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table must exist before the index on its names column can be created.
		db.execSQL(CREATE_TABLE_FILE);
		db.execSQL(CREATE_INDEX_TABLE_FILENAMES_NAMES); 
	}

	/**
	 * Called when the database version changes; nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
