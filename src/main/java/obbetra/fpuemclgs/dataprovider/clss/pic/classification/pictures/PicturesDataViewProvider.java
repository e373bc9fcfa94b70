/*
 * Builds rows of the other-pictures page with image thumbnails, and caches each decoded thumbnail
 * per path in the lister's LRU cache so that scrolling back does not decode it again.
 */
package obbetra.fpuemclgs.dataprovider.clss.pic.classification.pictures;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.clss.FileListDataViewProviderBase;
import obbetra.fpuemclgs.thumbnail.ThumbnailUtils;

/**
 * Rows of the other-pictures page, with image thumbnails.
 */
public class PicturesDataViewProvider extends FileListDataViewProviderBase {

	public PicturesDataViewProvider() {
		super(R.string.pic_other_pictures, R.drawable.img_sub_other_pic);
	}

	@Override
	protected void showIcon(ImageView iv, int position) {
		processThumbnails(getLister().getResources().getDrawable(R.drawable.img_class_gallery_icon),
				iv, position);
	}

	@Override
	public Drawable getThumb(String path) {
		// Thumbnails are cached per path in the lister's LRU cache.
		Drawable d = getLister().getLruCache().get(path);
		if (d == null) {
			try {
				d = ThumbnailUtils.getImageThumb(getLister(), path);
			} catch (Throwable e) {
				// Any Throwable from decoding, errors such as running out of memory included,
				// yields null instead of ending the row drawing.
				d = null;
			}
			// Only successful thumbnails are cached, so a path that failed is tried again on its
			// next request.
			if (d != null)
				getLister().getLruCache().put(path, d);
		}
		return d;
	}
}
