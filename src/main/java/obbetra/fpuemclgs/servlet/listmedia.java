/*
 * Answers the web page's media list as JSON. execute picks the source by the type parameter: image
 * ids come from Medias, while music comes from a MediaStore audio query. The JSON text is stored
 * in result, and writeTo sends it or the 404. isContentTypeSet reports the JSON type only when
 * execute produced a result.
 */
package obbetra.fpuemclgs.servlet;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.dataprovider.clss.pic.Medias;
import obbetra.fpuemclgs.webserver.FeServletBase;

/**
 * Lists the phone's pictures or music for the web page's gallery and music views:
 * /webapps/listmedia?type=image|music answers [{"id", "name"}], the ids that webgalleryimages,
 * playmusic and downmedia take. Another type gives 404.
 */
public class listmedia extends FeServletBase {

	private String result;

	@Override
	public void execute() throws Exception {
		String type = getValue("type");
		// Comparing on the literal's side means a null type falls through to 404 instead of
		// throwing.
		if ("image".equals(type)) {
			result = Medias.getAllImageId(FeApp.getInstance()).toString();
		} else if ("music".equals(type)) {
			result = queryMusic().toString();
		} else {
			// Leaves result null, so no JSON content type is claimed for the 404.
			set404(true);
		}
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		if (send404IfNeeded(outstream)) {
			return;
		}
		outString(outstream, result);
	}

	@Override
	public boolean isContentTypeSet() {
		return result != null;
	}

	@Override
	public String getContentType() {
		return "application/json; charset=utf-8";
	}

	private static JSONArray queryMusic() throws Exception {
		JSONArray list = new JSONArray();
		// Asks only for the id and display name of audio on external storage, sorted by name. The
		// column indexes 0 and 1 below follow this projection order.
		Cursor cursor = FeApp.getInstance().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME },
				null, null, MediaStore.Audio.Media.DISPLAY_NAME + " ASC");
		// When the query returns null, the page gets an empty array "[]", not a 404.
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				JSONObject item = new JSONObject();
				item.put("id", cursor.getLong(0));
				item.put("name", cursor.getString(1));
				list.put(item);
			}
		} finally {
			// Closing in finally releases the cursor even when a JSON put throws partway through.
			cursor.close();
		}
		return list;
	}
}
