package obbetra.fpuemclgs.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;

/**
 * Looks for an app that handles a file extension: a search of the app market for the extension,
 * or the market's web search where no market app is installed.
 */
public class FormatChecker {

	public static void startFindHandler(String ext, FileLister lister) {
		if (ext == null || ext.length() == 0) {
			FeUtil.showToast(lister, R.string.no_extension);
			return;
		}
		String query = Uri.encode(ext);
		try {
			lister.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q="
					+ query)));
		} catch (ActivityNotFoundException e) {
			try {
				lister.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/search?c=apps&q=" + query)));
			} catch (ActivityNotFoundException e2) {
				FeUtil.showToast(lister, R.string.no_market);
			}
		}
	}
}
