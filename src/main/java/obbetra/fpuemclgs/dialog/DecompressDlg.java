package obbetra.fpuemclgs.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.valvolio.newzip.NewZip;

import java.io.File;
import java.util.Collection;
import java.util.Locale;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.rar.RarDataProvider;
import obbetra.fpuemclgs.notificationbar.NotifyDecompressUiUpdater;

/**
 * The unzip dialog: the folder to extract into (with a browse button), the password and the
 * encoding of the entry names. The extraction runs in the background with its progress in a
 * notification; a zip goes through the native NewZip, a .rar through junrar.
 */
public class DecompressDlg {

	/** The destination field; FileDialog writes the chosen folder into it. */
	public static EditText path;

	private final FileLister mLister;
	private final File mFile;

	public DecompressDlg(FileLister lister, File file) {
		mLister = lister;
		mFile = file;
		LayoutInflater inflater = (LayoutInflater) lister
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.decompress_dlg, null);
		path = (EditText) view.findViewById(R.id.decompress_path);
		path.setText(getDefaultDest(file));
		final EditText password = (EditText) view.findViewById(R.id.decompress_password);
		final Spinner encoding = (Spinner) view.findViewById(R.id.decompress_encoding);
		final String[] encodings = lister.getResources().getStringArray(R.array.ftp_encodings);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(lister,
				android.R.layout.simple_spinner_item, encodings);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		encoding.setAdapter(adapter);
		String current = FeApp.getSettings().getUncompressEncode();
		for (int i = 0; i < encodings.length; i++) {
			if (encodings[i].equalsIgnoreCase(current))
				encoding.setSelection(i);
		}
		if (isRar(file)) {
			// rar archives keep their names in Unicode
			view.findViewById(R.id.decompress_encoding_row).setVisibility(View.GONE);
		}
		Button browse = (Button) view.findViewById(R.id.decompress_browse);
		browse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				browse(mLister, path.getText().toString(), "pathisdecompress", mFile);
			}
		});

		new AlertDialog.Builder(lister).setTitle(lister.getString(R.string.unzip_title, file.getName()))
				.setView(view).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.unzip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String dest = path.getText().toString().trim();
						if (dest.length() == 0)
							dest = getDefaultDest(mFile);
						startDecompress(mLister, mFile, null, null, dest, password.getText()
								.toString(), encodings[encoding.getSelectedItemPosition()]);
					}
				}).show();
	}

	/**
	 * Opens FileDialog to choose the destination; mode says whose path field gets the answer.
	 */
	public static void browse(Context context, String current, String mode, File archive) {
		Intent intent = new Intent(context, FileDialog.class);
		File start = new File(current);
		while (start != null && !start.isDirectory())
			start = start.getParentFile();
		intent.putExtra(FileDialog.START_PATH, start != null ? start.getPath() : archive
				.getParent());
		intent.putExtra(FileDialog.IS_FILE_OPEN, false);
		intent.putExtra(FileDialog.selectFilePathMode, mode);
		context.startActivity(intent);
	}

	/**
	 * The archive's folder and its name without the extension: /sdcard/a.zip gives /sdcard/a.
	 */
	public static String getDefaultDest(File archive) {
		String name = archive.getName();
		int dot = name.lastIndexOf('.');
		return new File(archive.getParentFile(), dot > 0 ? name.substring(0, dot) : name + "_files")
				.getPath();
	}

	static boolean isRar(File file) {
		return file.getName().toLowerCase(Locale.US).endsWith(".rar");
	}

	/**
	 * Extracts archive into dest on a worker thread, with a notification for the progress and a
	 * toast for the result. For a .rar, entries (paths inside it, null for all) under base are
	 * extracted; a zip is extracted whole, its names read in encoding.
	 */
	public static void startDecompress(Context context, final File archive, final String base,
			final Collection<String> entries, final String dest, final String password,
			final String encoding) {
		final Context app = context.getApplicationContext();
		final NotifyDecompressUiUpdater ui = new NotifyDecompressUiUpdater(app, dest);
		ui.setName(archive.getName());
		new Thread("decompress") {
			@Override
			public void run() {
				int result;
				if (isRar(archive))
					result = RarDataProvider.extract(archive, base, entries, dest, password, ui);
				else
					result = unzip(archive, dest, password, getCodePage(encoding), ui);
				String message = result == RarDataProvider.RESULT_OK ? app.getString(R.string.unzip_ok, dest) : app
						.getString(R.string.unzip_failed, app.getString(getErrorText(result)));
				// the finished notification keeps the result and drops the bar
				ui.setValue(0, 0);
				ui.setInfo(message);
				ui.setToast(message);
				final FileLister lister = FileLister.getInstance();
				if (lister != null) {
					lister.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lister.refresh();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Runs NewZip.decompress while another thread copies its progress into ui.
	 */
	private static int unzip(File zip, String dest, String password, int codePage,
			final NotifyDecompressUiUpdater ui) {
		final boolean[] running = { true };
		Thread poller = new Thread("unzip-progress") {
			@Override
			public void run() {
				while (running[0]) {
					try {
						int max = NewZip.getMaxItem();
						if (max > 0) {
							ui.setValue(max, NewZip.getCurrentItem());
							ui.setInfo(NewZip.getCurrentFileName());
						}
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					} catch (LinkageError e) {
						return;
					}
				}
			}
		};
		int result;
		try {
			poller.start();
			result = NewZip.decompress(zip.getPath(), dest, 0, password, codePage);
		} catch (LinkageError e) {
			// the native library could not be loaded
			result = RarDataProvider.RESULT_ERR_OPEN;
		} finally {
			running[0] = false;
			poller.interrupt();
			// ui's notification is not thread-safe: the result is posted once the poller is done
			try {
				poller.join();
			} catch (InterruptedException e) {
			}
		}
		return result;
	}

	private static int getErrorText(int result) {
		switch (result) {
		case RarDataProvider.RESULT_ERR_CORRUPT:
			return R.string.unzip_err_corrupt;
		case RarDataProvider.RESULT_ERR_PASSWORD:
			return R.string.unzip_err_password;
		case RarDataProvider.RESULT_ERR_WRITE:
			return R.string.unzip_err_write;
		case -5:
			return R.string.unzip_err_encoding;
		default:
			return R.string.unzip_err_open;
		}
	}

	/**
	 * The code page NewZip takes for a charset name of R.array.ftp_encodings (65001, UTF-8, for
	 * a name it does not know).
	 */
	static int getCodePage(String encoding) {
		if (encoding == null)
			return 65001;
		String e = encoding.toUpperCase(Locale.US);
		if (e.equals("GBK") || e.equals("GB2312"))
			return 936;
		if (e.equals("GB18030"))
			return 54936;
		if (e.equals("BIG5"))
			return 950;
		if (e.equals("SHIFT_JIS"))
			return 932;
		if (e.equals("EUC-JP"))
			return 20932;
		if (e.equals("EUC-KR"))
			return 51949;
		if (e.startsWith("ISO-8859-"))
			return 28590 + Integer.parseInt(e.substring(9));
		if (e.startsWith("WINDOWS-"))
			return Integer.parseInt(e.substring(8));
		return 65001;
	}
}
