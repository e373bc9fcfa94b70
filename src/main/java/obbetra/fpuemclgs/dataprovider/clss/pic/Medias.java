/*
 * Static helpers over the MediaStore external images table, plus media scanner broadcasts.
 * queryImages is the shared query, returning id, file path and display name sorted by ascending
 * id. The id lookups and getAllImageId are built on it and close the cursor themselves.
 * decodeBitmap loads an image file subsampled, then scaled to an exact size. The two per-path scan
 * methods are instance methods, unlike the rest, so they need a Medias object.
 */
package obbetra.fpuemclgs.dataprovider.clss.pic;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Medias {
	/**
	 * Queries external images with id, path and display name columns.
	 *
	 * @return {@link android.database.Cursor}
	 */
	public static Cursor queryImages(Context ctx, String selection,
			String[] selectionArgs) {
		String columns[] = new String[] { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME };
		// The caller owns the returned cursor and must close it, and a null selection returns
		// every image row.
		return ctx.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
						selection, selectionArgs,
						MediaStore.Images.Media._ID + " ASC");
	}

	/**
	 * Returns the DATA column, the file path, of the first row with that id, or null when no row
	 * matches.
	 */
	public static String queryImageByImageId(Context ctx, int imageId) {
		String selection = MediaStore.Images.Media._ID + " = ?";
		// The id is bound as a selection argument and not concatenated into the SQL text.
		String[] selectionArgs = new String[] { imageId + "" };
		Cursor cursor = queryImages(ctx, selection, selectionArgs);
		String image_path = null;
		if (cursor.moveToFirst()) {
			int dataIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			image_path = cursor.getString(dataIndex);
			cursor.close();
		} else {
			cursor.close();
		}
		return image_path;
	}

	/**
	 * Same lookup as queryImageByImageId, but it reads DISPLAY_NAME and yields null when no row
	 * matches.
	 */
	public static String queryImageNameByImageId(Context ctx, int imageId) {
		String selection = MediaStore.Images.Media._ID + " = ?";
		String[] selectionArgs = new String[] { imageId + "" };
		Cursor cursor = queryImages(ctx, selection, selectionArgs);
		String imageName = null;
		if (cursor.moveToFirst()) {
			int dataIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
			imageName = cursor.getString(dataIndex);
			cursor.close();
		} else {
			cursor.close();
		}
		return imageName;
	}

	/**
	 * Builds one {"id", "name"} object per image row, in ascending id order, and returns an empty
	 * array when the table has no rows.
	 */
	public static JSONArray getAllImageId(Context context) {
		JSONObject imageIdJson;
		JSONArray imageIdArray = new JSONArray();
		Cursor cursorImage = queryImages(context, null, null);
		int image_id;
		String image_name;

		if (cursorImage.moveToFirst()) {
			do {
				imageIdJson = new JSONObject();
				image_id = cursorImage.getInt(cursorImage
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
				image_name = cursorImage
						.getString(cursorImage
								.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
				try {
					imageIdJson.put("id", image_id);
					imageIdJson.put("name", image_name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				imageIdArray.put(imageIdJson);
			} while (cursorImage.moveToNext());
		}
		cursorImage.close();

		return imageIdArray;
	}

	public static String getImagePath(Context context, int id) {
		return queryImageByImageId(context, id);
	}

	public static String getImageName(Context context, int id) {
		return queryImageNameByImageId(context, id);
	}

	public static Bitmap decodeBitmap(String path, int displayWidth,
			int displayHeight) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		// This first pass reads only the width and height into op, so bmp stays null here.
		op.inJustDecodeBounds = true;

		Bitmap bmp = BitmapFactory.decodeFile(path, op);
		// For example, a 4000x3000 file shown at 1080x720 gives wRatio 4 and hRatio 5, so the
		// larger value, 5, becomes inSampleSize.
		int wRatio = (int) Math.ceil(op.outWidth / (float) displayWidth);
		int hRatio = (int) Math.ceil(op.outHeight / (float) displayHeight);

		// Subsampling happens only when both sides exceed the target, so a file that already fits
		// in one dimension is decoded at full size before scaling.
		if (wRatio > 1 && hRatio > 1) {
			if (wRatio > hRatio) {
				op.inSampleSize = wRatio;
			} else {
				op.inSampleSize = hRatio;
			}
		}
		op.inJustDecodeBounds = false;
		bmp = BitmapFactory.decodeFile(path, op);
		// The result is always exactly displayWidth by displayHeight, so the aspect ratio is not
		// kept; a file that does not decode (missing, unreadable, no image) gives null.
		if (bmp != null)
			bmp = Bitmap.createScaledBitmap(bmp, displayWidth, displayHeight, true);
		return bmp;
	}

	public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";

	/**
	 * Asks the media scanner to scan the external storage again (only the system may send
	 * media-mounted).
	 */
	public static void allScan(Context context) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.parse("file://" + Environment.getExternalStorageDirectory())));
	}

	public void scanFileAsync(Context context, String fPath) {
		// The file path is wrapped as a file URI in the intent data, and the broadcast returns
		// without waiting for the scan.
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(fPath);
		Uri uri = Uri.fromFile(file);
		scanIntent.setData(uri);
		context.sendBroadcast(scanIntent);
	}

	public void scanDirAsync(Context context, String fPath) {
		// Same shape as scanFileAsync, but it uses the directory action string declared above.
		Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
		File file = new File(fPath);
		Uri uri = Uri.fromFile(file);
		scanIntent.setData(uri);
		context.sendBroadcast(scanIntent);
	}
}
