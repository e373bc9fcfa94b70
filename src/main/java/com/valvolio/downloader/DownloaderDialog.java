/*
 * Shows the download dialog, which collects a thread count, optional login credentials and, only
 * for a new download, a URL, and then hands the finished URL and count to the download service.
 * The positive button is rewired after the dialog is shown so that validation can keep it open. A
 * valid click goes through goToDownLoad, which either queues the task on the running service or
 * starts the service with it, and then refreshes the file list. The dismiss listener ties the
 * dialog's lifetime to the host activity when the dialog was opened for an existing URL.
 */
package com.valvolio.downloader;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.valvolio.functionswitchcenter.FeFunctionSwitch;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.RadioButton;
import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.ServerController;

public class DownloaderDialog {
	/**
	 * 显示开始下载对话框
	 * @param activity
	 * @param url
	 * @param isNew
	 */
	public static void showDownloaderStartDialog(final Activity activity, final String url, final boolean isNew) {
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_download_view, null);
		final LinearLayout layout_create_new = (LinearLayout) view.findViewById(R.id.layout_create_new);
		final LinearLayout layout_userName = (LinearLayout) view.findViewById(R.id.layout_userName);
		final LinearLayout layout_psd = (LinearLayout) view.findViewById(R.id.layout_psd);
		final EditText edt_new_url = (EditText) view.findViewById(R.id.edt_newUrl);
		final EditText edt_thread = (EditText) view.findViewById(R.id.edt_inputNums);
		final EditText edt_userName = (EditText) view.findViewById(R.id.edt_userName);
		final EditText edt_psd = (EditText) view.findViewById(R.id.edt_psd);
		final RadioButton isLogin = (RadioButton) view.findViewById(R.id.downloadRadioBut);
		final TextView tv_threaNums = (TextView) view.findViewById(R.id.tv_thread_nums);
		// isNew decides whether the user types the URL; otherwise the url argument is the one
		// downloaded.
		if (isNew) {
			layout_create_new.setVisibility(View.VISIBLE);
		} else {
			layout_create_new.setVisibility(View.GONE);
		}

		// App-wide settings can be null, so a settings object built from the activity is used
		// instead.
		FileExpertSettings settings = FeApp.getSettings();
		if (settings == null) {
			settings = new FileExpertSettings(activity);
		}
		final int defultThreadNums = settings.getDownloadThreadsNums();
		final int limitThreadNums = FeFunctionSwitch.getLimitThreadNums();
		edt_thread.setText(String.valueOf(defultThreadNums));
		// The tip text's "&" placeholder is replaced by the limit, so with a limit of 5 every "&"
		// in that string reads "5".
		tv_threaNums.setText(activity.getString(R.string.fe_thread_limit_tip).replace("&", limitThreadNums + ""));
		// A radio button cannot uncheck itself on click, so this listener makes it a toggle: when
		// both credential rows are hidden it checks the button and shows them, and otherwise it
		// unchecks it and hides both.
		isLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (layout_userName.getVisibility() == View.GONE && layout_psd.getVisibility() == View.GONE){
					isLogin.setChecked(true);
					layout_userName.setVisibility(View.VISIBLE);
					layout_psd.setVisibility(View.VISIBLE);
				} else {
					isLogin.setChecked(false);
					layout_userName.setVisibility(View.GONE);
					layout_psd.setVisibility(View.GONE);
				}
			}
			
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.download);
		builder.setView(view);
		// Null listeners here still let the dialog's default handling dismiss it on any click; the
		// real download handler is attached to the button after show.
		builder.setPositiveButton(activity.getString(R.string.download), null);
		builder.setNegativeButton(activity.getString(R.string.cancel), null);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		setDialogDismissListener(dialog, activity, isNew);
		dialog.show();
		// Set after show, so that a count over the limit or an empty URL keeps the dialog open.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int num;
				String threadsText = edt_thread.getText().toString();
				// An empty field falls back to the saved default, so with a default of 3 and a
				// limit of 5 an empty field downloads with 3 threads.
				if ("".equals(threadsText)) {
					num = defultThreadNums;
				} else {
					num = Integer.parseInt(threadsText);
				}
				// Over the limit, only a tip is shown and the dialog stays open so the count can
				// be corrected.
				if (num > limitThreadNums) {
					FeDialog.showTipDialog(activity, R.string.tip, R.string.fe_download_threadnum_tip);
				} else {
					String downUrl;
					if (isNew && edt_userName != null) {
						if ("".equals(edt_new_url.getText().toString())) {
							Toast.makeText(activity, R.string.download_url_empty_tip, Toast.LENGTH_SHORT).show();
							return;
						} else {
							downUrl = edt_new_url.getText().toString();
						}
					} else {
						downUrl = url;
					}
					if (isLogin.isChecked()) {
						String userName = edt_userName.getText().toString();
						String passWord = edt_psd.getText().toString();
						downUrl = downUrl + (downUrl.contains("?") ? "&" : "?") + "username=" + Uri.encode(userName) + "&password=" + Uri.encode(passWord);
					}
					goToDownLoad(activity, downUrl, num);
					// Dismissing fires the listener set in setDialogDismissListener, which
					// finishes the activity when isNew is false.
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * When the dialog was opened for an existing URL, any dismissal (download, cancel or back)
	 * finishes the host activity, unless that activity is already finishing.
	 */
	private static void setDialogDismissListener(AlertDialog dialog, final Activity activity, final Boolean isNew) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!activity.isFinishing() && !isNew) {
					activity.finish();
				}
			}
		});
	}
	
	/**
	 * If the service reports it is running, the task is added through the static entry point;
	 * otherwise the URL and count are passed to the service start, which reads them in onStart.
	 * Afterwards the file list is refreshed when its screen exists and is not finishing.
	 */
	private static void goToDownLoad(final Activity activity, String downloadUrl, final int threadNums) {
		if (ServerController.isDownloadServerStarted()) {
			DownloaderService.goDownload(downloadUrl, threadNums);
		} else {
			ServerController.startDownloadService(activity, downloadUrl, null, 0, threadNums, "");
		}
		if (FileLister.getInstance() != null) {
			if (!FileLister.getInstance().isFinishing()) {
				FileLister.getInstance().refresh();
			}
		}
	}
}
