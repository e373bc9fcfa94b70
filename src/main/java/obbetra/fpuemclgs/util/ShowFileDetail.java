package obbetra.fpuemclgs.util;

import android.os.AsyncTask;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;

/**
 * The details dialog of one file or folder, or of a page's selection. The sizes of folders are
 * counted in the background and filled in when known.
 */
public class ShowFileDetail {

	/**
	 * Name, path, type, size (with the files and folders a folder holds) and date of one item.
	 */
	public static void showDetail(final FeLogicFile file, final FileLister lister) {
		if (file == null)
			return;
		final boolean dir = file.getType() == 1;
		final StringBuilder head = new StringBuilder();
		line(head, lister, R.string.detail_name, file.getName());
		line(head, lister, R.string.detail_path, file.getHumanReadablePath());
		line(head, lister, R.string.detail_type, dir ? lister.getString(R.string.detail_folder)
				: FileOperator.getContentType(FileOperator.getExtendFileName(file)));
		final StringBuilder tail = new StringBuilder();
		line(tail, lister, R.string.detail_modified, FeUtil.getLastModifiedString(file.lastModified()));
		if (!dir) {
			line(tail, lister, R.string.detail_readable,
					lister.getString(new File(file.getPath()).canRead() ? R.string.yes : R.string.no));
			line(tail, lister, R.string.detail_writable,
					lister.getString(new File(file.getPath()).canWrite() ? R.string.yes : R.string.no));
			StringBuilder text = new StringBuilder(head);
			line(text, lister, R.string.detail_size, sizeText(file.length()));
			text.append(tail);
			show(lister, file.getName(), text.toString().trim());
			return;
		}
		StringBuilder waiting = new StringBuilder(head);
		line(waiting, lister, R.string.detail_size, lister.getString(R.string.detail_counting));
		waiting.append(tail);
		AlertDialog dialog = show(lister, file.getName(), waiting.toString().trim());
		countInBackground(Collections.singletonList(file), dialog, lister, head, tail);
	}

	/**
	 * How many items are selected on the page, how many are folders and files, their total size and
	 * the folder they are in.
	 */
	public static void showDetail(final LegacyDataProviderBase provider, final FileLister lister) {
		final List<FeLogicFile> files = FileOperator.getSelecteFiles(provider);
		if (files.isEmpty())
			return;
		int dirs = 0;
		for (FeLogicFile f : files) {
			if (f.getType() == 1)
				dirs++;
		}
		FeLogicFile parent = files.get(0).getParentLogicFile();
		final StringBuilder head = new StringBuilder();
		line(head, lister, R.string.detail_selected,
				lister.getString(R.string.detail_selected_value, files.size(), dirs, files.size() - dirs));
		if (parent != null)
			line(head, lister, R.string.detail_path, parent.getHumanReadablePath());
		String title = lister.getString(R.string.detail_selection_title);
		StringBuilder waiting = new StringBuilder(head);
		line(waiting, lister, R.string.detail_size, lister.getString(R.string.detail_counting));
		AlertDialog dialog = show(lister, title, waiting.toString().trim());
		countInBackground(files, dialog, lister, head, "");
	}

	/**
	 * Counts the size of files and the files and folders they hold in the background, then shows
	 * them in dialog between the lines head and tail.
	 */
	private static void countInBackground(final List<FeLogicFile> files,
			final AlertDialog dialog, final FileLister lister, final CharSequence head,
			final CharSequence tail) {
		new AsyncTask<Void, Void, long[]>() {
			@Override
			protected long[] doInBackground(Void... params) {
				long[] count = new long[3];
				for (FeLogicFile f : files)
					count(f, count);
				return count;
			}

			@Override
			protected void onPostExecute(long[] count) {
				StringBuilder text = new StringBuilder(head);
				line(text, lister, R.string.detail_size, sizeText(count[0]));
				line(text, lister, R.string.detail_contains,
						lister.getString(R.string.detail_contains_value, count[1], count[2]));
				text.append(tail);
				dialog.setMessage(text.toString().trim());
			}
		}.execute();
	}

	/**
	 * Adds file's bytes to count[0] and the files and folders inside it to count[1] and count[2].
	 */
	private static void count(FeLogicFile file, long[] count) {
		if (file.getType() != 1) {
			count[0] += file.length();
			return;
		}
		FeLogicFile[] children = file.listFiles();
		if (children == null)
			return;
		for (FeLogicFile child : children) {
			if (child.getType() == 1)
				count[2]++;
			else
				count[1]++;
			count(child, count);
		}
	}

	private static String sizeText(long bytes) {
		return FeUtil.getPrettyFileSize(bytes) + " (" + bytes + " B)";
	}

	private static void line(StringBuilder sb, FileLister lister, int label, String value) {
		sb.append(lister.getString(label)).append(": ").append(value).append('\n');
	}

	private static AlertDialog show(FileLister lister, String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(lister).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.Okay, null).create();
		dialog.show();
		return dialog;
	}
}
