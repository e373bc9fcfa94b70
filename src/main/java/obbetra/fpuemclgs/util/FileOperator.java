package obbetra.fpuemclgs.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.holoeverywhere.app.AlertDialog;

import obbetra.fileexplorer.task.CopyProgressTask;
import obbetra.fileexplorer.task.DeleteProgressTask;
import obbetra.fileexplorer.task.OverwriteProgressTask;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.bookmark.FeBookmarkMgr;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.PasteboardDataProvider;
import obbetra.fpuemclgs.dataprovider.local.LocalNormalFileDataProvider;
import obbetra.fpuemclgs.dataprovider.local.RootFile;
import obbetra.fpuemclgs.dialog.FileDialog;
import obbetra.fpuemclgs.popupmenu.Listeners.UnknowFileOpenListener;

/**
 * The file operations of the pages: the clipboard (copy, cut, paste), delete, favourites, opening
 * a file with the app its type asks for, and the file type tables (extensions and MIME types).
 */
public class FileOperator {

	public static final String[] apk_extend_name = { "apk" };

	public static final String[] compressedFormats = { "zip", "rar", "7z", "tar", "gz", "tgz",
			"bz2", "jar" };

	public static final String[] ebook_extend_name = { "txt", "epub", "umd", "chm", "pdb", "mobi",
			"fb2" };

	public static final String[] doc_extend_name = { "doc", "docx", "xls", "xlsx", "ppt", "pptx",
			"pdf", "rtf", "odt", "ods", "odp", "csv", "wps" };

	public static final String[] image_extend_name = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };

	public static final String[] video_extend_name = { "mp4", "3gp", "avi", "mkv", "mov", "wmv",
			"flv", "rmvb", "rm", "mpg", "mpeg", "m4v", "webm", "ts" };

	/** The type of a file no table knows. */
	public static final String UNKNOWN_TYPE = "application/octet-stream";

	/** Archives the native unzip reads; a tap on one offers to unzip it. */
	private static final String[] zip_extend_name = { "zip", "jar" };

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

	static {
		String[][] types = { { "apk", "application/vnd.android.package-archive" },
				{ "zip", "application/zip" }, { "jar", "application/java-archive" },
				{ "rar", "application/x-rar-compressed" }, { "7z", "application/x-7z-compressed" },
				{ "tar", "application/x-tar" }, { "gz", "application/gzip" },
				{ "tgz", "application/gzip" }, { "bz2", "application/x-bzip2" },
				{ "txt", "text/plain" }, { "log", "text/plain" }, { "ini", "text/plain" },
				{ "conf", "text/plain" }, { "csv", "text/csv" }, { "xml", "text/xml" },
				{ "htm", "text/html" }, { "html", "text/html" }, { "css", "text/css" },
				{ "js", "application/javascript" }, { "json", "application/json" },
				{ "java", "text/plain" }, { "c", "text/plain" }, { "h", "text/plain" },
				{ "rtf", "application/rtf" }, { "pdf", "application/pdf" },
				{ "doc", "application/msword" },
				{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
				{ "xls", "application/vnd.ms-excel" },
				{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
				{ "ppt", "application/vnd.ms-powerpoint" },
				{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
				{ "odt", "application/vnd.oasis.opendocument.text" },
				{ "ods", "application/vnd.oasis.opendocument.spreadsheet" },
				{ "odp", "application/vnd.oasis.opendocument.presentation" },
				{ "wps", "application/vnd.ms-works" }, { "epub", "application/epub+zip" },
				{ "chm", "application/vnd.ms-htmlhelp" }, { "umd", "application/umd" },
				{ "mobi", "application/x-mobipocket-ebook" }, { "pdb", "application/vnd.palm" },
				{ "fb2", "application/x-fictionbook+xml" }, { "jpg", "image/jpeg" },
				{ "jpeg", "image/jpeg" }, { "png", "image/png" }, { "gif", "image/gif" },
				{ "bmp", "image/bmp" }, { "webp", "image/webp" }, { "ico", "image/x-icon" },
				{ "svg", "image/svg+xml" }, { "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" },
				{ "ogg", "audio/ogg" }, { "m4a", "audio/mp4" }, { "aac", "audio/aac" },
				{ "flac", "audio/flac" }, { "amr", "audio/amr" }, { "mid", "audio/midi" },
				{ "midi", "audio/midi" }, { "wma", "audio/x-ms-wma" }, { "ape", "audio/ape" },
				{ "mp4", "video/mp4" }, { "3gp", "video/3gpp" }, { "avi", "video/x-msvideo" },
				{ "mkv", "video/x-matroska" }, { "mov", "video/quicktime" },
				{ "wmv", "video/x-ms-wmv" }, { "flv", "video/x-flv" },
				{ "rmvb", "application/vnd.rn-realmedia-vbr" },
				{ "rm", "application/vnd.rn-realmedia" }, { "mpg", "video/mpeg" },
				{ "mpeg", "video/mpeg" }, { "m4v", "video/mp4" }, { "webm", "video/webm" },
				{ "ts", "video/mp2t" }, { "vcf", "text/x-vcard" } };
		for (String[] t : types)
			MIME_TYPES.put(t[0], t[1]);
	}

	private static final int BUFFER = 64 * 1024;

	/**
	 * The copied or cut items; never null, empty when nothing waits to be pasted.
	 */
	private static final Set<Object> sPasteBoard = new HashSet<Object>();

	/**
	 * The items waiting for the delete confirmation.
	 */
	private static final Set<Object> sDeleteBoard = new HashSet<Object>();

	private static FeDataProvider sSrcProvider;

	private static boolean sIsCut;

	public static Set<Object> getPasteBoard() {
		return sPasteBoard;
	}

	/**
	 * The provider the clipboard's items were taken from, or null.
	 */
	public static FeDataProvider getSrcProvider() {
		return sSrcProvider;
	}

	public static void releaseClipboard() {
		sPasteBoard.clear();
		sSrcProvider = null;
		sIsCut = false;
	}

	public static void releaseDeleteClipboard() {
		sDeleteBoard.clear();
	}

	/**
	 * Puts the provider's selection on the clipboard for a later paste; cut moves it there.
	 */
	public static void CopyCutProcess(FeDataProvider provider, boolean cut) {
		Set<Object> items = getSelectedSnapshot(provider);
		if (items.isEmpty())
			return;
		fillClipboard(provider, items, cut);
	}

	/**
	 * Puts on the clipboard the row at position alone (single) or the whole selection.
	 */
	public static void CopyCutProcess(FeDataProvider provider, int position, boolean cut,
			boolean single) {
		if (!single) {
			CopyCutProcess(provider, cut);
			return;
		}
		if (!(provider instanceof PasteboardDataProvider))
			return;
		Object item = ((PasteboardDataProvider) provider).getSinglePasteDataCopy(position);
		if (item == null)
			return;
		Set<Object> items = new HashSet<Object>();
		items.add(item);
		fillClipboard(provider, items, cut);
	}

	private static void fillClipboard(FeDataProvider provider, Set<Object> items, boolean cut) {
		sPasteBoard.clear();
		sPasteBoard.addAll(items);
		sSrcProvider = provider;
		sIsCut = cut;
	}

	public static void PasteProcess(FeDataProvider provider) {
		PasteProcess(provider, null);
	}

	/**
	 * Copies or moves the clipboard into the provider's current folder; after runs once it
	 * succeeded.
	 */
	public static void PasteProcess(FeDataProvider provider, Runnable after) {
		if (sPasteBoard.isEmpty() || sSrcProvider == null || provider == null)
			return;
		FileLister lister = provider.getLister() != null ? provider.getLister() : FileLister
				.getInstance();
		FeLogicFile dst = null;
		if (provider instanceof FeLogicFileDataProvider)
			dst = ((FeLogicFileDataProvider<?>) provider).getCurrentPathLogicFile();
		if (dst == null) {
			FeUtil.showToast(lister, R.string.not_support);
			return;
		}
		// the pasted rows are no longer the source page's selection
		sSrcProvider.deselectAll();
		new CopyProgressTask(lister, sIsCut, dst, new HashSet<Object>(sPasteBoard), after,
				sSrcProvider, provider).execute();
	}

	/**
	 * Copies src into the folder dstDir (a folder with all it holds); cut removes src afterwards.
	 * An existing name is skipped when skip is set, otherwise the task asks. Returns false on a
	 * failure or when the user stops the task.
	 */
	public static boolean copyToUsingLogicFile(CopyProgressTask task, FileLister lister,
			FeLogicFile src, FeLogicFile dstDir, boolean cut, boolean skip,
			FeDataProvider srcProvider, FeDataProvider dstProvider) {
		if (src == null || dstDir == null)
			return false;
		String srcPath = src.getPath();
		String dstPath = dstDir.getPath();
		if (dstPath.equals(srcPath) || dstPath.startsWith(srcPath.endsWith("/") ? srcPath
				: srcPath + "/")) {
			if (task != null)
				task.setErrorToast(R.string.paste_into_itself);
			return false;
		}
		String name = src.getName();
		FeLogicFile target = dstDir.getFile(dstDir, name);
		if (target.getPath().equals(srcPath)) {
			// pasted where it already is: a cut has nothing to do, a copy gets a free name
			if (cut)
				return true;
			name = getFreeName(dstDir, name);
			target = dstDir.getFile(dstDir, name);
		} else if (target.exists()) {
			if (skip)
				return true;
			int answer = task != null ? task.askOverwrite(name) : OverwriteProgressTask.OVERWRITE;
			if (answer == OverwriteProgressTask.SKIP)
				return true;
			if (answer == OverwriteProgressTask.CANCEL) {
				task.cancel(false);
				return false;
			}
			// a file (or a file against a folder) is replaced; a folder into a folder is merged
			if (src.getType() != 1 || target.getType() != 1) {
				if (!deleteRecursive(target))
					return false;
			}
		}
		if (task != null)
			task.setMessage(name);

		if ((isRootSide(srcProvider) || isRootSide(dstProvider)) && name.equals(src.getName()))
			return localRootCopyTo(srcPath, dstPath, cut, null, true);

		if (cut && isLocalSide(srcProvider) && isLocalSide(dstProvider) && !target.exists()
				&& src.renameTo(target.getPath()))
			return true;

		long[] done = { 0, Math.max(1, totalLength(src)) };
		if (!copyTree(task, src, dstDir, name, done))
			return false;
		if (cut)
			return deleteRecursive(src);
		return true;
	}

	private static boolean isRootSide(FeDataProvider provider) {
		return provider != null && provider.getHandleMode() == Mode.LOCAL_ROOT_MODE;
	}

	private static boolean isLocalSide(FeDataProvider provider) {
		return provider instanceof LocalNormalFileDataProvider;
	}

	private static long totalLength(FeLogicFile file) {
		if (file.getType() != 1)
			return file.length();
		long total = 0;
		FeLogicFile[] children = file.listFiles();
		if (children != null) {
			for (FeLogicFile child : children)
				total += totalLength(child);
		}
		return total;
	}

	/**
	 * Copies src as dstDir/name; done holds the bytes copied so far and the bytes of the whole
	 * item, for the task's sub bar.
	 */
	private static boolean copyTree(CopyProgressTask task, FeLogicFile src, FeLogicFile dstDir,
			String name, long[] done) {
		if (task != null && task.isCancelled())
			return false;
		FeLogicFile target = dstDir.getFile(dstDir, name);
		if (src.getType() == 1) {
			if (!target.exists() && !dstDir.create(name, 1))
				return false;
			target = dstDir.getFile(dstDir, name);
			FeLogicFile[] children = src.listFiles();
			if (children == null)
				return true;
			for (FeLogicFile child : children) {
				// a folder is merged into one of its name only after the user chose to overwrite
				// it, so what that holds under the same names is replaced without asking again
				FeLogicFile existing = target.getFile(target, child.getName());
				if (existing.exists() && (child.getType() != 1 || existing.getType() != 1)) {
					if (!deleteRecursive(existing))
						return false;
				}
				if (!copyTree(task, child, target, child.getName(), done))
					return false;
			}
			return true;
		}
		// the target is opened only for a source that can be read, and removed unless it is whole
		InputStream in = src.getInputStream();
		OutputStream out = in != null ? target.getOutputStream() : null;
		boolean copied = false;
		try {
			if (in == null || out == null)
				return false;
			byte[] buffer = new byte[BUFFER];
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (task != null && task.isCancelled())
					return false;
				out.write(buffer, 0, n);
				done[0] += n;
				if (task != null)
					task.setSubProgress((int) (done[0] * 100 / done[1]));
			}
			out.flush();
			copied = true;
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (out != null && !copied)
				target.delete();
		}
	}

	public static void closeQuietly(java.io.Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	private static boolean deleteRecursive(FeLogicFile file) {
		if (file.getType() == 1 && !file.isSupportFolderDelete()) {
			FeLogicFile[] children = file.listFiles();
			if (children != null) {
				for (FeLogicFile child : children)
					deleteRecursive(child);
			}
		}
		return file.delete();
	}

	/**
	 * name, or "name (n).ext" with the first n that is free in dir.
	 */
	private static String getFreeName(FeLogicFile dir, String name) {
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		String candidate = name;
		for (int i = 1; dir.getFile(dir, candidate).exists(); i++)
			candidate = base + " (" + i + ")" + ext;
		return candidate;
	}

	/**
	 * Copies src (a file or a folder) into the local folder dstDir for "save to"; a name already
	 * there gets a free one.
	 */
	public static boolean save_to(Context context, File src, File dstDir) {
		if (src == null || !src.exists() || dstDir == null || !dstDir.isDirectory())
			return false;
		FeLogicFile dir = LocalNormalFileDataProvider.getLocalFeLogicFileInstance(dstDir.getPath());
		File target = new File(dstDir, getFreeName(dir, src.getName()));
		return copyLocal(src, target);
	}

	private static boolean copyLocal(File src, File target) {
		if (src.isDirectory()) {
			if (!target.mkdir())
				return false;
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					if (!copyLocal(child, new File(target, child.getName())))
						return false;
				}
			}
			return true;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[BUFFER];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Copies src into the folder dstDir through the root shell, a folder with all it holds; cut
	 * removes src afterwards. listener hears of every file and folder made (topCall true for src
	 * itself).
	 */
	public static boolean localRootCopyTo(String src, String dstDir, boolean cut,
			RootCopyListener listener, boolean topCall) {
		RootFile from = RootFile.creatRootFileFromPath(src);
		if (from == null)
			return false;
		String dst = DirTreeHelper.appendPath(dstDir, from.getName());
		boolean ok = true;
		if (from.getType() == 1) {
			Exec.getInstance().execute("mkdir -p " + quote(dst), null);
			RootFile to = RootFile.creatRootFileFromPath(dst);
			if (to == null)
				return false;
			if (listener != null)
				listener.onCopy(from, to, topCall);
			FeLogicFile[] children = from.listFiles();
			if (children == null)
				return false;
			for (FeLogicFile child : children) {
				if (!localRootCopyTo(child.getPath(), dst, false, listener, false))
					ok = false;
			}
		} else {
			Exec.getInstance().execute("cp -f " + quote(src) + " " + quote(dst), null);
			RootFile to = RootFile.creatRootFileFromPath(dst);
			if (to == null)
				return false;
			if (listener != null)
				listener.onCopy(from, to, topCall);
		}
		if (ok && cut)
			Exec.getInstance().execute("rm -rf " + quote(src), null);
		return ok;
	}

	private static String quote(String path) {
		return "'" + path.replace("'", "'\\''") + "'";
	}

	/**
	 * Asks before deleting the provider's selection; yes runs a DeleteProgressTask on it.
	 */
	public static void deleteProcessFirstStep(final FeDataProvider provider) {
		final FileLister lister = provider.getLister();
		Set<Object> items = getSelectedSnapshot(provider);
		if (items.isEmpty())
			return;
		sDeleteBoard.clear();
		sDeleteBoard.addAll(items);
		String message;
		if (items.size() == 1) {
			Object item = items.iterator().next();
			String name = item instanceof FeLogicFile ? ((FeLogicFile) item).getName() : "";
			message = lister.getString(R.string.delete_confirm_one, name);
		} else {
			message = lister.getString(R.string.delete_confirm_many, items.size());
		}
		AlertDialog dialog = new AlertDialog.Builder(lister).setTitle(R.string.delete)
				.setMessage(message)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						releaseDeleteClipboard();
					}
				}).setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Set<Object> toDelete = new HashSet<Object>(sDeleteBoard);
						provider.deselectAll();
						new DeleteProgressTask(lister, toDelete).execute();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Opens every selected file (an APK goes to the installer).
	 */
	public static void batchExecuteProcess(FeDataProvider provider) {
		FileLister lister = provider.getLister();
		for (FeLogicFile file : getSelecteFiles(provider)) {
			if (file.getType() != 1)
				perform_file_operation(file, lister);
		}
	}

	/**
	 * The selected files of the provider.
	 */
	public static List<FeLogicFile> getSelecteFiles(FeDataProvider provider) {
		List<FeLogicFile> files = new ArrayList<FeLogicFile>();
		for (Object item : getSelectedSnapshot(provider)) {
			FeLogicFile file = null;
			if (item instanceof FeLogicFile)
				file = (FeLogicFile) item;
			else if (provider instanceof FeLogicFileDataProvider && item instanceof Integer)
				file = ((FeLogicFileDataProvider<?>) provider).getWritableLogicFile(((Integer) item)
						.intValue());
			if (file != null)
				files.add(file);
		}
		return files;
	}

	/**
	 * The selection as the provider puts it on the clipboard: its snapshot, or the positions of a
	 * provider without one.
	 */
	private static Set<Object> getSelectedSnapshot(FeDataProvider provider) {
		Set<Object> items = new HashSet<Object>();
		if (provider instanceof PasteboardDataProvider) {
			Set<Object> snapshot = ((PasteboardDataProvider) provider).getSelectedDataSnapshot();
			if (snapshot != null)
				items.addAll(snapshot);
		} else if (provider instanceof LegacyDataProviderBase) {
			items.addAll(((LegacyDataProviderBase) provider).getMulResult());
		}
		return items;
	}

	/**
	 * Adds every selected file or folder to the favourites.
	 */
	public static void addFileToFavour(FeDataProvider provider) {
		List<FeLogicFile> files = getSelecteFiles(provider);
		for (FeLogicFile file : files)
			FeBookmarkMgr.add(file.getPath());
		if (!files.isEmpty())
			FeUtil.showToast(provider.getLister(), R.string.add_favorite_ok);
	}

	/**
	 * Lets the user pick the folder to paste the clipboard into.
	 */
	public static void openandroidDialog(FileLister lister) {
		Intent intent = new Intent(lister, FileDialog.class);
		intent.putExtra(FileDialog.IS_FILE_OPEN, true);
		String start = FeUtil.getStartDir();
		FeDataProvider provider = lister.getCurrentProvider();
		if (provider instanceof FeLogicFileDataProvider) {
			FeLogicFile dir = ((FeLogicFileDataProvider<?>) provider).getCurrentPathLogicFile();
			if (dir != null && new File(dir.getPath()).isDirectory())
				start = dir.getPath();
		}
		intent.putExtra(FileDialog.START_PATH, start);
		lister.startActivity(intent);
	}

	/**
	 * Opens file: an APK goes to the installer, a .rar opens as a page, a zip offers to unzip,
	 * any other file goes to the app for its type, and a type no app takes to "open with".
	 */
	public static void perform_file_operation(final FeLogicFile file, final FileLister lister) {
		final File local = new File(file.getPath());
		String ext = getExtendFileName(file).toLowerCase(Locale.US);
		if (contains(apk_extend_name, ext)) {
			lister.installAllApk(local);
			return;
		}
		if ("rar".equals(ext)) {
			lister.getCurrentFragment().gotoDirGeneric(file.getPath(), Mode.RAR_MODE);
			return;
		}
		if (contains(zip_extend_name, ext)) {
			new AlertDialog.Builder(lister).setTitle(file.getName())
					.setMessage(R.string.unzip_ask)
					.setPositiveButton(R.string.unzip, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							lister.decompressProcess(local);
						}
					}).setNeutralButton(R.string.open, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openWithType(file, lister, getContentType(local));
						}
					}).setNegativeButton(R.string.cancel, null).show();
			return;
		}
		String type = getContentType(ext);
		if (UNKNOWN_TYPE.equals(type)) {
			UnknowFileOpenListener.showMenu(lister, file);
			return;
		}
		openWithType(file, lister, type);
	}

	private static void openWithType(FeLogicFile file, FileLister lister, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(file.getPath())), type);
		try {
			lister.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			FeUtil.showToast(lister, R.string.no_app_to_open);
			UnknowFileOpenListener.showMenu(lister, file);
		}
	}

	private static boolean contains(String[] list, String ext) {
		for (String s : list) {
			if (s.equals(ext))
				return true;
		}
		return false;
	}

	/**
	 * The MIME type for an extension (without the dot), or UNKNOWN_TYPE.
	 */
	public static String getContentType(String ext) {
		if (ext == null)
			return UNKNOWN_TYPE;
		ext = ext.toLowerCase(Locale.US);
		String type = MIME_TYPES.get(ext);
		if (type == null)
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type != null ? type : UNKNOWN_TYPE;
	}

	public static String getContentType(File file) {
		return getContentType(getExtendFileName(file));
	}

	/**
	 * The text after the name's last dot, as written; "" when there is none.
	 */
	public static String getExtendFileName(String name) {
		if (name == null)
			return "";
		int slash = name.lastIndexOf('/');
		int dot = name.lastIndexOf('.');
		return dot > slash ? name.substring(dot + 1) : "";
	}

	public static String getExtendFileName(File file) {
		return getExtendFileName(file.getName());
	}

	public static String getExtendFileName(FeLogicFile file) {
		return getExtendFileName(file.getName());
	}

	public static boolean isImageFile(String path) {
		return contains(image_extend_name, getExtendFileName(path).toLowerCase(Locale.US));
	}
}
