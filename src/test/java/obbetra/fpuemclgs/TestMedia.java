package obbetra.fpuemclgs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's media store for the tests (Robolectric has none): the "media" authority answered
 * from a table per kind (content://media/external/<audio|images|video>/media[/id]).
 */
public class TestMedia extends ContentProvider {

	private SQLiteDatabase db;

	public static void install() {
		Robolectric.setupContentProvider(TestMedia.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String t : new String[] { "audio", "images", "video" })
			db.execSQL("CREATE TABLE " + t + "(_id INTEGER PRIMARY KEY, _data TEXT, _display_name"
					+ " TEXT, title TEXT, artist TEXT, album TEXT, duration INTEGER, mime_type TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		if (uri.getPathSegments().size() > 3) {
			selection = "_id = " + ContentUris.parseId(uri);
			args = null;
		}
		return db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Writes text to file and adds its row (with title, artist, album) to the media table uri;
	 * returns the row's id.
	 */
	public static long add(Uri uri, File file, String text, String... tags) throws IOException {
		TestApp.write(file, text);
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, file.getPath());
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		String[] keys = { "title", "artist", "album" };
		for (int i = 0; i < tags.length; i++)
			v.put(keys[i], tags[i]);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v));
	}

	/**
	 * A w x h picture (PNG or JPEG by the name) with its media store row; returns the row's id.
	 */
	public static long picture(File file, int w, int h) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, file.getPath());
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
	}
}
