/*
 * Fetches an APK over HTTP on a worker thread into the temporary download folder, under a name
 * taken from the url. The finished file is handed to onPostExecute, which opens the system
 * installer on it. A null result, from a failed or cancelled download, shows a failure toast
 * instead.
 */
package obbetra.fileexplorer.task;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.valvolio.java.task.FeProgressTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Downloads a new version of the app (an APK at url) into the temporary download folder, with
 * its progress in a dialog, then opens the system installer on it.
 */
public class UpdateProgressTask extends FeProgressTask<Void, Void, File> {

	private static final String DEFAULT_NAME = "update.apk";

	private final String mUrl;

	public UpdateProgressTask(FileLister lister, String url) {
		super(lister);
		mUrl = url;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		setTitle(R.string.is_update);
	}

	@Override
	protected File doInBackground(Void... params) {
		HttpURLConnection conn = null;
		File target = null;
		try {
			File dir = new File(FeUtil.getTempDownDirName());
			dir.mkdirs();
			// The name comes from the url's last path segment when it ends in .apk in any case; a
			// path ending in app.APK keeps app.APK, and a query-only url gets update.apk.
			target = new File(dir, getFileName(mUrl));
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(20 * 1000);
			// A reply other than 200 returns before the output file is opened, so no file is left
			// behind.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			// The length is -1 when the server does not send it; the length check below then
			// leaves the bar at 0.
			long length = conn.getContentLength();
			setMax(100);
			setMessage(target.getName());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[32 * 1024];
				long done = 0;
				int n;
				while ((n = in.read(buf)) != -1) {
					if (isCancelled())
						throw new IOException("cancelled");
					out.write(buf, 0, n);
					done += n;
					// The percent uses long arithmetic: 8 MiB done of 16 MiB gives
					// 8388608*100/16777216 = 50.
					if (length > 0)
						setProgress((int) (done * 100 / length));
				}
			} finally {
				out.close();
				in.close();
			}
			return target;
		} catch (IOException e) {
			e.printStackTrace();
			if (target != null)
				target.delete();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * The last part of the url's path when it names an APK, else "update.apk".
	 */
	private static String getFileName(String url) {
		String path = Uri.parse(url).getLastPathSegment();
		if (path == null || !path.toLowerCase().endsWith(".apk"))
			return DEFAULT_NAME;
		return new File(path).getName();
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		if (result == null) {
			FeUtil.showToast(mLister, R.string.update_download_fail);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The APK MIME type makes the package installer the handler of the view intent.
		intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mLister.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			FeUtil.showToast(mLister, R.string.update_download_fail);
		}
	}
}
