/*
 * Turns a folder under the share root into a sorted JSON listing. execute resolves the requested
 * path, reads and sorts the folder, and stores the JSON text in result, or flags 404. writeTo then
 * sends that text or the 404 page. isContentTypeSet reports the JSON type only once result exists,
 * so execute must run before writeTo.
 */
package obbetra.fpuemclgs.servlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import obbetra.fpuemclgs.webserver.FeServletBase;

/**
 * Lists a folder under the share root for the web page: /webapps/listfiles?path=&lt;rel dir&gt;.
 * Answers {"path", "files": [{"name", "dir", "size", "time", "thumb"}]}, folders first, then
 * by name; "thumb" is the webthumbnail type ("img" or "apk") of a file that has a thumbnail.
 * A path that is no folder gives 404.
 */
public class listfiles extends FeServletBase {

	private static final String[] IMAGE_EXTS = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };

	private String result;

	@Override
	public void execute() throws Exception {
		String path = getValue("path");
		// The folder is resolved from the request path relative to getRoot().
		File dir = inputPathToChrootedFile(getRoot(), path);
		File[] files = dir.listFiles();
		// listFiles gives null when dir is no folder or cannot be read. Both cases leave result
		// null and answer 404.
		if (!dir.isDirectory() || files == null) {
			set404(true);
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Folders sort before files. Within each group, names compare ignoring case, so
				// "a.txt" comes before "B.jpg".
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		JSONArray list = new JSONArray();
		for (File file : files) {
			JSONObject item = new JSONObject();
			item.put("name", file.getName());
			item.put("dir", file.isDirectory());
			// Folders report 0 because File.length is unspecified for directories.
			item.put("size", file.isDirectory() ? 0 : file.length());
			item.put("time", file.lastModified());
			if (!file.isDirectory()) {
				// putOpt skips a null value, so a file with no thumbnail type carries no "thumb"
				// key.
				item.putOpt("thumb", thumbType(file.getName()));
			}
			list.put(item);
		}
		JSONObject json = new JSONObject();
		json.put("path", relativePath(dir));
		json.put("files", list);
		result = json.toString();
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

	private String relativePath(File dir) {
		String root = getRoot().getAbsolutePath();
		// Cuts the root's absolute path off the front. With root /sdcard and dir /sdcard/DCIM this
		// gives "/DCIM"; the root itself gives "", which becomes "/".
		String rel = dir.getAbsolutePath().substring(root.length());
		return rel.length() == 0 ? "/" : rel;
	}

	private static String thumbType(String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		// Locale.US keeps lower-casing independent of the device language. "IMG.JPG" gives "jpg"
		// and so "img"; "notes." gives "" and so null.
		String ext = name.substring(dot + 1).toLowerCase(Locale.US);
		if (ext.equals("apk")) {
			return "apk";
		}
		for (String imageExt : IMAGE_EXTS) {
			if (ext.equals(imageExt)) {
				return "img";
			}
		}
		return null;
	}
}
