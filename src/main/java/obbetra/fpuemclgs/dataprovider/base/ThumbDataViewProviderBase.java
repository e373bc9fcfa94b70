package obbetra.fpuemclgs.dataprovider.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.IOException;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FePathDataProvider;

/**
 * A view provider whose rows show a thumbnail of the file, made off the UI thread.
 */
public abstract class ThumbDataViewProviderBase extends LegacyDataViewProviderBase {

	/**
	 * Shows the placeholder, then the thumbnail of the row's file once it is made, if the view
	 * still shows that row.
	 */
	public void processThumbnails(Drawable placeholder, final ImageView iv, int position) {
		iv.setImageDrawable(placeholder);
		if (!FeApp.getSettings().isShowThumbnails())
			return;
		final String path = ((FePathDataProvider) getDataSource()).getPath(position);
		iv.setTag(path);
		new Thread() {
			@Override
			public void run() {
				final Drawable d = getThumb(path);
				if (d != null) {
					iv.post(new Runnable() {
						@Override
						public void run() {
							if (path.equals(iv.getTag()))
								iv.setImageDrawable(d);
						}
					});
				}
			}
		}.start();
	}

	public abstract Drawable getThumb(String path);

	/**
	 * The album art embedded in an audio file, or the music icon when it has none (the caller
	 * caches what it gets).
	 */
	public Drawable getMusicThumb(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			byte[] art = retriever.getEmbeddedPicture();
			Bitmap bm = art == null ? null : BitmapFactory.decodeByteArray(art, 0, art.length);
			return bm == null ? getLister().getResources().getDrawable(R.drawable.img_class_music_icon)
					: new BitmapDrawable(getLister().getResources(), bm);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing held is lost
			}
		}
	}

	public Drawable getVideoThumb(String path) {
		Bitmap bm = android.media.ThumbnailUtils.createVideoThumbnail(path,
				MediaStore.Images.Thumbnails.MINI_KIND);
		return bm == null ? null : new BitmapDrawable(getLister().getResources(), bm);
	}
}
