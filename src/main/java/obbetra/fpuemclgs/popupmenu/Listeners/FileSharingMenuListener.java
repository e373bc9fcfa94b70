package obbetra.fpuemclgs.popupmenu.Listeners;

import android.content.DialogInterface;

import java.io.File;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.pagertab.pagedata.shares.WebSharePageData;
import obbetra.fpuemclgs.util.ServerController;

/**
 * The "network share" menu of a folder: share it over FTP or on the web. The chosen share
 * (re)starts with that folder as its root, and a dialog shows the address to open, with a
 * button that stops the share again. A file shares the folder it is in.
 */
public class FileSharingMenuListener {

	/** The first menu item; the second is the web share. */
	private static final int FTP = 0;

	public static void showMenu(final FileLister lister, FeLogicFile file) {
		final String root = file.getType() == 1 ? file.getPath()
				: new File(file.getPath()).getParent();
		final CharSequence[] items = { lister.getString(R.string.ftp_share_this_folder),
				lister.getString(R.string.web_share_this_folder) };
		new AlertDialog.Builder(lister).setTitle(R.string.share_folder_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(lister, which, root, items[which]);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private static void share(final FileLister lister, final int which, String root,
			CharSequence title) {
		boolean ok = which == FTP ? ServerController.startFtpServer(lister, root)
				: ServerController.startHttpServer(lister, root);
		refreshSharePage();
		if (!ok) {
			Toast.makeText(lister, R.string.share_start_failed_short, Toast.LENGTH_SHORT).show();
			return;
		}
		String address = which == FTP ? ServerController.getFtpServerAddress()
				: ServerController.getHttpServerAddress();
		new AlertDialog.Builder(lister).setTitle(title)
				.setMessage(lister.getString(R.string.share_running_at, address, root))
				.setPositiveButton(R.string.Okay, null)
				.setNegativeButton(R.string.share_stop_sharing,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								if (which == FTP) {
									ServerController.shutdownFtpServer(true);
								} else {
									ServerController.shutdownHttpServer(true);
								}
								refreshSharePage();
							}
						}).show();
	}

	private static void refreshSharePage() {
		WebSharePageData page = WebSharePageData.getInstance();
		if (page != null) {
			page.refresh();
		}
	}
}
