package obbetra.fpuemclgs.pagertab.pagedata.picture;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obbetra.fpuemclgs.util.FileOperator;

/**
 * Finds the pictures the image viewer pages through, and the file behind a picture's uri.
 */
public class PictureUtil {

	/**
	 * The pictures in the folder of filePath, sorted by name, as file:// urls; just filePath when
	 * the folder can't be listed.
	 */
	public static String[] getImageFileList(String filePath) {
		File dir = new File(filePath).getParentFile();
		File[] list = dir == null ? null : dir.listFiles();
		List<String> out = new ArrayList<String>();
		if (list != null) {
			Arrays.sort(list);
			for (File f : list) {
				if (f.isFile() && FileOperator.isImageFile(f.getPath()))
					out.add("file://" + f.getPath());
			}
		}
		if (out.isEmpty())
			out.add("file://" + filePath);
		return out.toArray(new String[out.size()]);
	}

	/**
	 * The file path of uri: a file uri's path, else the data column its provider gives (as the
	 * media store does), or null when it gives none.
	 */
	public static String getRealPathFromURI(Uri uri, Context context) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null)
			return null;
		try {
			int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			return cursor.moveToFirst() ? cursor.getString(column) : null;
		} finally {
			cursor.close();
		}
	}
}
