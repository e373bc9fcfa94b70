/*
 * Shows each APK row with the icon of the package inside it, read through the package manager and
 * kept in the lister's LRU cache by path.
 */
package obbetra.fpuemclgs.dataprovider.clss.apk;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataViewProviderBase;
import obbetra.fpuemclgs.util.FePackage;

/**
 * Rows of the APK page, each with the icon of its package.
 */
public class ApkDataViewProvider extends FileListDataViewProviderBase {

	public ApkDataViewProvider() {
		super(R.string.class_apk, R.drawable.img_class_apk_icon);
	}

	@Override
	protected void showIcon(ImageView iv, int position) {
		// The generic APK drawable goes to processThumbnails with the row, and getThumb supplies
		// the package icon.
		processThumbnails(getLister().getResources().getDrawable(R.drawable.img_class_apk_icon), iv,
				position);
	}

	@Override
	public Drawable getThumb(String path) {
		Drawable d = getLister().getLruCache().get(path);
		if (d == null) {
			try {
				d = FePackage.getLocalApkIcon(getLister().getPackageManager(), path);
			} catch (Throwable e) {
				d = null;
			}
			if (d != null)
				getLister().getLruCache().put(path, d);
		}
		return d;
	}
}
