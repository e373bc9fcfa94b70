package com.valvolio.unrar;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.util.ArrayList;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Toast;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dialog.DecompressDlg;
import obbetra.fpuemclgs.dialog.FileDialog;
import obbetra.fpuemclgs.settings.FileGeneralSetting;

/**
 * The unzip dialog as an activity, for .rar archives: the one in the intent's data (a file: uri,
 * as other apps open it), or the entries EXTRA_ENTRIES under the folder EXTRA_BASE that the
 * archive page asks for. The extraction goes on in the background after it closes.
 */
public class DecompressDlgActivity extends Activity {

	/** The folder inside the archive that the entries are relative to (String). */
	public static final String EXTRA_BASE = "base";

	/** The paths inside the archive to extract (ArrayList of String); all when absent. */
	public static final String EXTRA_ENTRIES = "entries";

	/** The destination field; FileDialog writes the chosen folder into it. */
	public static EditText path;

	private AlertDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (FeApp.getSettings() != null && FeApp.getSettings().getFeThemeMode() != FileGeneralSetting.DARK_THEME)
			setTheme(R.style.Transparent_light);

		Uri data = getIntent().getData();
		final File archive = data != null && data.getPath() != null ? new File(data.getPath()) : null;
		if (archive == null || !archive.isFile()) {
			Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		final String base = getIntent().getStringExtra(EXTRA_BASE);
		final ArrayList<String> entries = getIntent().getStringArrayListExtra(EXTRA_ENTRIES);

		View view = LayoutInflater.from(this).inflate(R.layout.decompress_dlg, null);
		path = (EditText) view.findViewById(R.id.decompress_path);
		path.setText(DecompressDlg.getDefaultDest(archive));
		final EditText password = (EditText) view.findViewById(R.id.decompress_password);
		view.findViewById(R.id.decompress_encoding_row).setVisibility(View.GONE);
		Button browse = (Button) view.findViewById(R.id.decompress_browse);
		// the folder picker works inside the running main screen only
		if (FileLister.getInstance() == null)
			browse.setVisibility(View.GONE);
		browse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DecompressDlg.browse(DecompressDlgActivity.this, path.getText().toString(),
						FileDialog.selectFileUnrarActivity, archive);
			}
		});

		mDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.unzip_title, archive.getName())).setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.unzip, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String dest = path.getText().toString().trim();
						if (dest.length() == 0)
							dest = DecompressDlg.getDefaultDest(archive);
						DecompressDlg.startDecompress(DecompressDlgActivity.this, archive, base,
								entries, dest, password.getText().toString(), null);
					}
				}).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		mDialog.show();
	}
}
