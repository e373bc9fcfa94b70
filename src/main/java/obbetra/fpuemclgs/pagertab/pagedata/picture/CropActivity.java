/*
 * Lets the user pick a rectangle of a picture and saves that part as a new file beside it.
 * onCreate turns the incoming uri into a path, decodes the picture scaled down and gives the
 * bitmap to CropView. CropView keeps the frame in bitmap pixels and redraws it as touches move or
 * resize it. Save reads the frame back through getCropRect, cuts that region from the same bitmap
 * and writes it under a fresh name from getCropFile; the activity returns the new file's uri or
 * RESULT_CANCELED.
 */
package obbetra.fpuemclgs.pagertab.pagedata.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Toast;

import obbetra.fpuemclgs.R;

/**
 * Crops a picture: the user moves the frame (drag inside it) or resizes it (drag a corner), and
 * Save writes the framed part next to the picture as "<name>_crop.<ext>". Takes the picture's
 * uri in the extra ImageGalleryActivity.IMAGE_URI; returns the saved file's uri in
 * ImageGalleryActivity.CROP_IMAGE_URI.
 */
public class CropActivity extends Activity {

	/** Pictures are cropped at most this many pixels on a side. */
	private static final int MAX_SIDE = 2048;

	private CropView mCropView;
	/**
	 * Non-null whenever the Save button is wired, since a null path leaves the bitmap null and the
	 * activity finishes first.
	 */
	private String mPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		mCropView = (CropView) findViewById(R.id.crop_view);
		Uri uri = getIntent().getParcelableExtra(ImageGalleryActivity.IMAGE_URI);
		Bitmap bitmap = null;
		try {
			// A missing extra, an unresolvable uri, a failed decode and any exception on the way
			// all end in the same null bitmap.
			mPath = uri == null ? null : PictureUtil.getRealPathFromURI(uri, this);
			if (mPath != null)
				bitmap = decode(mPath);
		} catch (Exception e) {
			bitmap = null;
		}
		// Without a bitmap the view has nothing to draw or crop, so the activity closes at once;
		// the return keeps the buttons unwired.
		if (bitmap == null) {
			Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mCropView.setBitmap(bitmap);
		findViewById(R.id.crop_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * The picture at path, scaled down by a power of two to at most MAX_SIDE on a side.
	 */
	private static Bitmap decode(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int sample = 1;
		// Halving steps with integer division: a 5000x3000 picture fails at 1 (5000) and 2 (2500),
		// and 4 gives 1250x750, so sample is 4.
		while (o.outWidth / sample > MAX_SIDE || o.outHeight / sample > MAX_SIDE)
			sample *= 2;
		// Fresh options, so inJustDecodeBounds is off and this pass returns pixels.
		o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, o);
	}

	/**
	 * A file next to the picture that does not exist yet: name_crop.ext, name_crop1.ext, ...
	 */
	static File getCropFile(String path) {
		File src = new File(path);
		String name = src.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 treats a name that starts with a dot as having no extension, so it gets .jpg;
		// IMG.png gives IMG_crop.png, then IMG_crop1.png and IMG_crop2.png while those exist.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : ".jpg";
		File out = new File(src.getParentFile(), base + "_crop" + ext);
		for (int n = 1; out.exists(); n++)
			out = new File(src.getParentFile(), base + "_crop" + n + ext);
		return out;
	}

	private void save() {
		Rect r = mCropView.getCropRect();
		Bitmap src = mCropView.getBitmap();
		File out = getCropFile(mPath);
		// The output name keeps the source extension, so .png stays PNG and every other extension
		// is written as JPEG at quality 90.
		Bitmap.CompressFormat format = out.getName().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		OutputStream os = null;
		boolean ok = false;
		try {
			Bitmap cropped = Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
			os = new FileOutputStream(out);
			ok = cropped.compress(format, 90, os);
		} catch (IOException e) {
			ok = false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					// A failed close can mean the data never fully reached the file, so it counts
					// as a failure too.
					ok = false;
				}
			}
		}
		if (!ok) {
			// Removes a partial file so no broken crop is left beside the picture.
			out.delete();
			Toast.makeText(this, R.string.crop_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(ImageGalleryActivity.CROP_IMAGE_URI,
				Uri.fromFile(out)));
		finish();
	}

	/**
	 * Shows a bitmap fitted to the view with a frame over it; the frame starts at the middle 80%
	 * of the picture.
	 */
	public static class CropView extends View {

		private static final int MIN_SIDE_DP = 32;
		private static final int CORNER_DP = 24;

		private final Paint mFramePaint = new Paint();
		private final Paint mShadePaint = new Paint();
		/**
		 * Where the bitmap is drawn, in view pixels; recomputed on every draw and used by touch
		 * handling, so it stays empty until the first draw.
		 */
		private final RectF mShown = new RectF();
		private Bitmap mBitmap;
		/** The frame, in bitmap pixels. */
		private final RectF mCrop = new RectF();
		/**
		 * Index of the dragged corner as findCorner numbers them, or -1 when no corner is held.
		 */
		private int mCorner = -1;
		/**
		 * Previous touch point in bitmap pixels; each move applies only the step since then.
		 */
		private float mLastX, mLastY;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mFramePaint.setColor(Color.WHITE);
			mFramePaint.setStyle(Paint.Style.STROKE);
			mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			mShadePaint.setColor(0x99000000);
		}

		public void setBitmap(Bitmap bitmap) {
			mBitmap = bitmap;
			float w = bitmap.getWidth(), h = bitmap.getHeight();
			mCrop.set(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f);
			invalidate();
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		/**
		 * The frame in bitmap pixels, at least one pixel and inside the bitmap.
		 */
		public Rect getCropRect() {
			Rect r = new Rect(Math.round(mCrop.left), Math.round(mCrop.top), Math.round(mCrop.right),
					Math.round(mCrop.bottom));
			r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			// Rounding can close a thin frame: left 10.2 and right 10.4 both round to 10, so right
			// becomes 11 unless that passes the bitmap's edge.
			if (r.width() < 1)
				r.right = Math.min(mBitmap.getWidth(), r.left + 1);
			if (r.height() < 1)
				r.bottom = Math.min(mBitmap.getHeight(), r.top + 1);
			return r;
		}

		private float scale() {
			return mShown.width() / mBitmap.getWidth();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mBitmap == null)
				return;
			// Fits the whole bitmap and centres it: a 2000x1000 bitmap in a 1000x800 view gives s
			// = min(0.5, 0.8) = 0.5 and is drawn 1000x500 from (0,150) to (1000,650).
			float s = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
			float w = mBitmap.getWidth() * s, h = mBitmap.getHeight() * s;
			mShown.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
			canvas.drawBitmap(mBitmap, null, mShown, null);
			RectF f = new RectF(mShown.left + mCrop.left * s, mShown.top + mCrop.top * s,
					mShown.left + mCrop.right * s, mShown.top + mCrop.bottom * s);
			// Full-width bands above and below the frame plus side bands only between its top and
			// bottom, so no area is shaded twice.
			canvas.drawRect(mShown.left, mShown.top, mShown.right, f.top, mShadePaint);
			canvas.drawRect(mShown.left, f.bottom, mShown.right, mShown.bottom, mShadePaint);
			canvas.drawRect(mShown.left, f.top, f.left, f.bottom, mShadePaint);
			canvas.drawRect(f.right, f.top, mShown.right, f.bottom, mShadePaint);
			canvas.drawRect(f, mFramePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Before the first draw mShown is empty and scale would be zero.
			if (mBitmap == null || mShown.width() == 0)
				return false;
			float s = scale();
			// touch position in bitmap pixels
			float x = (e.getX() - mShown.left) / s, y = (e.getY() - mShown.top) / s;
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The 24dp grab radius in bitmap pixels; at density 2 and s = 0.5 it is 96.
				mCorner = findCorner(x, y, CORNER_DP * getResources().getDisplayMetrics().density / s);
				mLastX = x;
				mLastY = y;
				return true;
			case MotionEvent.ACTION_MOVE:
				float dx = x - mLastX, dy = y - mLastY;
				// A held corner resizes; otherwise the frame moves only while the previous point
				// lies inside it.
				if (mCorner >= 0)
					moveCorner(dx, dy, MIN_SIDE_DP * getResources().getDisplayMetrics().density / s);
				else if (mCrop.contains(mLastX, mLastY))
					moveFrame(dx, dy);
				mLastX = x;
				mLastY = y;
				invalidate();
				return true;
			default:
				// Up, cancel and any other action end a corner drag.
				mCorner = -1;
				return true;
			}
		}

		/**
		 * 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, or -1 when none is within reach.
		 */
		private int findCorner(float x, float y, float reach) {
			float[][] corners = { { mCrop.left, mCrop.top }, { mCrop.right, mCrop.top },
					{ mCrop.left, mCrop.bottom }, { mCrop.right, mCrop.bottom } };
			for (int i = 0; i < 4; i++) {
				// The first corner within reach wins, which decides ties when a small frame puts
				// several in reach.
				if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach)
					return i;
			}
			return -1;
		}

		private void moveCorner(float dx, float dy, float min) {
			float w = mBitmap.getWidth(), h = mBitmap.getHeight();
			// Capped at the bitmap's shorter side, else the clamps below could push an edge
			// outside the bitmap.
			min = Math.min(min, Math.min(w, h));
			// Left stays within [0, right - min]: with right 500, min 64, left 400 and dx 200,
			// left becomes 436.
			if (mCorner == 0 || mCorner == 2)
				mCrop.left = Math.max(0, Math.min(mCrop.right - min, mCrop.left + dx));
			else
				mCrop.right = Math.min(w, Math.max(mCrop.left + min, mCrop.right + dx));
			if (mCorner == 0 || mCorner == 1)
				mCrop.top = Math.max(0, Math.min(mCrop.bottom - min, mCrop.top + dy));
			else
				mCrop.bottom = Math.min(h, Math.max(mCrop.top + min, mCrop.bottom + dy));
		}

		private void moveFrame(float dx, float dy) {
			// The step is cut so the frame stays inside: left 100, right 900, width 1000 and dx
			// 300 move it by only 100.
			dx = Math.max(-mCrop.left, Math.min(mBitmap.getWidth() - mCrop.right, dx));
			dy = Math.max(-mCrop.top, Math.min(mBitmap.getHeight() - mCrop.bottom, dy));
			mCrop.offset(dx, dy);
		}
	}
}
