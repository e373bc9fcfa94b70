package obbetra.fpuemclgs.bookmark;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.dataprovider.base.DAOBase;

/**
 * The favourites (table bookmark). The list last read by getBookmarks() is the one the favourites
 * page shows, so a row position of that page is a position in it.
 */
public class FeBookmarkMgr {

	private static final String TABLE = "bookmark";

	private static List<Bookmark> sBookmarks = new ArrayList<Bookmark>();

	private static SQLiteDatabase getDb() {
		return DAOBase.getHelper(null).getWritableDatabase();
	}

	/**
	 * Reads all favourites again, in the order they were added.
	 */
	public static synchronized List<Bookmark> getBookmarks() {
		List<Bookmark> list = new ArrayList<Bookmark>();
		Cursor cursor = getDb().query(TABLE, new String[] { "id", "tag", "type", "name", "path" },
				null, null, null, null, "id");
		while (cursor.moveToNext()) {
			list.add(new Bookmark(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor
					.getString(3), cursor.getString(4)));
		}
		cursor.close();
		sBookmarks = list;
		return sBookmarks;
	}

	/**
	 * The favourite at position pos of the list last read, or null.
	 */
	public static synchronized Bookmark getBookmark(Integer pos) {
		if (pos == null || pos < 0 || pos >= sBookmarks.size())
			return null;
		return sBookmarks.get(pos);
	}

	/**
	 * Adds the file or folder at path; false when the path is empty or already a favourite.
	 */
	public static synchronized boolean add(String path) {
		if (path == null || path.length() == 0)
			return false;
		SQLiteDatabase db = getDb();
		Cursor cursor = db.query(TABLE, new String[] { "id" }, "path=?", new String[] { path }, null,
				null, null);
		boolean exists = cursor.getCount() > 0;
		cursor.close();
		if (exists)
			return false;
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put("tag", "");
		values.put("type", file.isDirectory() ? 1 : 0);
		values.put("name", file.getName());
		values.put("path", path);
		return db.insert(TABLE, null, values) != -1;
	}

	/**
	 * Removes the given favourites.
	 */
	public static synchronized void remove(List<Bookmark> bms) {
		if (bms == null)
			return;
		SQLiteDatabase db = getDb();
		for (Bookmark bm : bms) {
			db.delete(TABLE, "id=?", new String[] { String.valueOf(bm.getId()) });
			sBookmarks.remove(bm);
		}
	}
}
