/*
 * Shows a download prompt whose path field starts at the received-files folder name. The location
 * button launches FileDialog in download-path mode, and that picker's OK writes the chosen folder
 * back into the static edit_path field. OK here starts a DownloadTask for the given objects into
 * the trimmed path. Any cancel, including the one after OK, refreshes the provider's lister.
 */
package obbetra.fpuemclgs.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Set;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fileexplorer.task.DownloadTask;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * 快速发送到文件目录下载对话框
 * 
 * 
 */
public class QuickSendDownloadDlg {
	private Button btn_location;
	private View view;
	/**
	 * Static so that FileDialog's confirm can write into it. It always holds the field of the most
	 * recently built dialog.
	 */
	public static EditText edit_path;

	public QuickSendDownloadDlg(final LegacyDataProviderBase provider, final Context context, final Set<Object> objs ) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.download_dialog, null);
		edit_path = (EditText) view.findViewById(R.id.edit_path);
		btn_location = (Button) view.findViewById(R.id.btn_location);
 		edit_path.setText(getDefaultPath());
		btn_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(context, FileDialog.class);
				// The picker opens at the start directory from FeUtil.
				intent.putExtra(FileDialog.START_PATH, FeUtil.getStartDir());
				intent.putExtra(FileDialog.selectFilePathMode, FileDialog.selectFilepathIsDownload);
				context.startActivity(intent);
			}
		});

 		new AlertDialog.Builder(context).setTitle(R.string.download).setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel, rather than dismiss, fires the cancel listener, so the lister
						// refreshes after a download starts as well.
						new DownloadTask(FileLister.getInstance(), objs, edit_path.getText().toString().trim()).start();
						dialog.cancel();
 					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (provider != null) {
							provider.getLister().refresh();
						}
					}
				}).show();
	}

	/**
	 * Names the received-files folder, which is used as the initial download path.
	 */
	public static String getDefaultPath() {
		return FeUtil.getReceivedFilesDirName();
	}
 

}
