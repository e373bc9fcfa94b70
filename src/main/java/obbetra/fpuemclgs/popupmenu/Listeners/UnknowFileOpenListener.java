/*
 * Shows a dialog of content kinds for a file and, when one is clicked, asks the system chooser for
 * an app that views the file as that MIME type. showMenu builds the dialog, and its click listener
 * hands the chosen type to open. If no activity can take the intent, the user gets a toast
 * instead.
 */
package obbetra.fpuemclgs.popupmenu.Listeners;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.holoeverywhere.app.AlertDialog;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.MenuIds;

/**
 * "Open with": the user says what kind of file it is (text, audio, video, image or any), then
 * picks an app for that kind from the system chooser.
 */
public class UnknowFileOpenListener {

	/**
	 * The labels line up by index with TYPES, so both arrays must keep the same length and order.
	 */
	private static final int[] TYPE_NAMES = { R.string.open_as_text, R.string.open_as_audio,
			R.string.open_as_video, R.string.open_as_image, R.string.open_as_other };

	private static final String[] TYPES = { "text/*", "audio/*", "video/*", "image/*", "*/*" };

	public static void showMenu(final FileLister lister, final FeLogicFile file) {
		// A null file shows no dialog at all.
		if (file == null)
			return;
		new AlertDialog.Builder(lister).setTitle(R.string.open_as)
				.setItems(MenuIds.toList(lister, TYPE_NAMES), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						open(lister, file, TYPES[which]);
					}
				}).show();
	}

	private static void open(FileLister lister, FeLogicFile file, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(file.getPath())), type);
		try {
			lister.startActivity(Intent.createChooser(intent, lister.getString(R.string.open_with)));
		} catch (ActivityNotFoundException e) {
			FeUtil.showToast(lister, R.string.no_app_to_open);
		}
	}
}
