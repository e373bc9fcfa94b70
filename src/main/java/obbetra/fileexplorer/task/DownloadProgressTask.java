/*
 * Shows a download as a progress notification and streams an HTTP GET response into a file in the
 * received-files directory. init gives each instance its own notification id from a static
 * counter, and each setValue posts the notification again with the new progress. handleDownload
 * reports name, size and percentage to any ProgressUpdater passed in, which may be this object
 * itself. setPendingIntentWhenDownloadFinished then attaches a tap action that opens the saved
 * file, and clear removes the notification.
 */
package obbetra.fileexplorer.task;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.notificationbar.ProgressUpdater;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.util.NetworkUtil;

public class DownloadProgressTask implements ProgressUpdater {
	private static final int BUFFER = 4096;
	/**
	 * Incremented once per instance, so downloads running at the same time post separate
	 * notifications instead of replacing one another.
	 */
	private static int sNextDownloadId = 0;
	private int mNotificationId;
	/**
	 * Both values go straight to the notification's progress bar; the maximum stays 0 until setMax
	 * is called.
	 */
	private int mProgress = 0;
	private int mProgressMax = 0;
	private NotificationManager mNotificationManager;
	private Notification notification;
	private RemoteViews mRemoteViews;
	private PendingIntent mPendingIntent;
	private Intent mIntent;
	private String filePath;

	public DownloadProgressTask(String path, Activity activity,
			String notifyInfo) {
		init(activity, notifyInfo);
		filePath = path;
	}

	public void init(Activity activity, String notifyInfo) {
		mNotificationId = sNextDownloadId++;
		mNotificationManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.img_download_notify_icon;
		notification.tickerText = notifyInfo;
		mRemoteViews = new RemoteViews(activity.getPackageName(),
				R.layout.progressbar_notification);
		mRemoteViews.setImageViewResource(R.id.image,
				R.drawable.img_download_notify_icon);
		setName(notifyInfo);
		// Posting with progress 0 makes the notification appear as soon as the object is
		// constructed.
		setValue(0);
	}

	@Override
	public void setMax(int max) {
		// Only stored; the new maximum becomes visible at the next setValue or notifyNotation.
		mProgressMax = max;
	}

	@Override
	public void setValue(int progress) {
		mProgress = progress;
		notifyNotation();
	}

	public void notifyNotation() {
		mRemoteViews.setProgressBar(R.id.progressBar, mProgressMax, mProgress,
				false);
		notification.contentView = mRemoteViews;
		mNotificationManager.notify(mNotificationId, notification);
	}

	public void setPendingIntentWhenDownloadFinished(Context context) {

		// The tap action is attached only when the downloaded file exists, and it opens that file
		// by its content type. The notification is posted again so that it carries the action.
		if (new File(filePath).exists()) {
			mIntent = new Intent("android.intent.action.VIEW");
			File file = new File(filePath);
			Uri uri = Uri.fromFile(file);
			String type = FileOperator.getContentType(file);
			mIntent.setDataAndType(uri, type);
			mPendingIntent = PendingIntent.getActivity(context, 1, mIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = mPendingIntent;
			notifyNotation();
		}
	}

	/**
	 * This two-argument update, setContentIntent and setIcon do nothing here; the tap action is
	 * set only by setPendingIntentWhenDownloadFinished.
	 */
	@Override
	public void setValue(int max, int value) {

	}

	@Override
	public void clear() {
		mNotificationManager.cancel(mNotificationId);
	}

	@Override
	public void setContentIntent(PendingIntent cintent) {

	}

	@Override
	public void setInfo(String info) {
		// setInfo and setName only change the RemoteViews; the text shows up when notifyNotation
		// next posts the notification.
		mRemoteViews.setTextViewText(R.id.tv_progress_tip, info);

	}

	@Override
	public void setToast(String text) {
		FeUtil.showToastSafeWay(text);
	}

	@Override
	public void setName(String filename) {
		mRemoteViews.setTextViewText(R.id.tip, filename);
	}

	@Override
	public void setIcon(int resId) {

	}

	// ##########实际的下载###########
	public boolean handleDownload(String savedFileName, String url,
			long fileTotalLen, ProgressUpdater progressUpdater)
			throws IllegalStateException, IOException {
		if (progressUpdater != null) {
			progressUpdater.setName(savedFileName);
			// The length is cast to int, as is the running byte count below, so sizes above
			// Integer.MAX_VALUE do not fit in these values.
			progressUpdater.setMax((int) fileTotalLen);
		}
		String receivedDir = FeUtil.getReceivedFilesDirName();
		File target = new File(receivedDir + "/"
				+ savedFileName);
		// The target must resolve inside the received directory; a name such as "../x"
		// canonicalizes outside it, and the method returns false before any request is sent.
		if (!isInsideDir(new File(receivedDir + "/"), target)) {
			return false;
		}
		HttpResponse response = doHttpExecution(url);
		if (response == null) {
			return false;
		}
		// Only status 200 is written to disk; any other status has its body consumed and reports
		// false.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			InputStream inputStream = new BufferedInputStream(response
					.getEntity().getContent());
			OutputStream outputStream = null;

			try {
				outputStream = new BufferedOutputStream(new FileOutputStream(target));
				int len;
				int progressLen = 0;
				int download_precent = 0;
				byte buf[] = new byte[BUFFER];
				while ((len = inputStream.read(buf)) != -1) {
					outputStream.write(buf, 0, len);
					progressLen += len;
					// Example with fileTotalLen 10000 and full 4096-byte reads: 4096 bytes gives
					// 40 and is reported, 8192 gives 81 and is reported, 10000 gives 100 and is
					// reported. The second branch reports again at 100% for later chunks that do
					// not raise the percentage.
					int precent = (int) (((double) progressLen / (double) fileTotalLen) * 100);
					if (progressUpdater != null) {
						if (precent - download_precent >= 1) {
							download_precent = precent;
							progressUpdater.setValue(progressLen);
							progressUpdater.setInfo(precent + "%");
						} else if (precent == 100) {
							download_precent = precent;
							progressUpdater.setValue(progressLen);
							progressUpdater.setInfo(precent + "%");
						}
					}
				}
			} catch (Exception e) {
				// Any failure while reading or writing closes both streams and returns false; the
				// partly written file is left in place.
				try {
					if (inputStream != null)
						inputStream.close();
					if (outputStream != null)
						outputStream.close();
				} catch (IOException e1) {
				}
				return false;
			} finally {
				try {
					if (inputStream != null)
						inputStream.close();
					if (outputStream != null)
						outputStream.close();
				} catch (IOException e) {
				}
			}
		} else { // 服务器返回的请求不是OK.
			response.getEntity().consumeContent();
			return false;
		}

		return true;
	}

	/**
	 * A separator is appended so that a sibling with the same prefix does not count as inside: for
	 * the directory /x/recv the prefix becomes /x/recv/, so /x/recv2/f is rejected.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Returns null when execute throws a protocol or I/O error, and handleDownload treats null as
	 * a failed download.
	 */
	private HttpResponse doHttpExecution(String serverUrl) {
		HttpResponse response = null;
		HttpGet request = new HttpGet(serverUrl);
		HttpClient client = NetworkUtil.getHttpClientBasedOnUrlType(serverUrl);
		try {
			response = client.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

}
