package obbetra.fpuemclgs.thumbnail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Image thumbnails and image loading. kind is one of MediaStore.Images.Thumbnails' kinds:
 * MINI_KIND (1) fits 512 x 384, MICRO_KIND (3) is a 96 x 96 square crop, FULL_SCREEN_KIND (2)
 * fits 1024 x 1024.
 */
public class ThumbnailUtils {

	private static final int MINI_SIZE_W = 512;
	private static final int MINI_SIZE_H = 384;
	private static final int MICRO_SIZE = 96;
	private static final int FULL_SIZE = 1024;

	/** A MICRO_KIND thumbnail of the image file as a drawable; null when it cannot be decoded. */
	public static Drawable getImageThumb(Context context, String path) {
		Bitmap bm = createImageThumbnail(context, path, MediaStore.Images.Thumbnails.MICRO_KIND);
		return bm == null ? null : new BitmapDrawable(context.getResources(), bm);
	}

	/** A thumbnail of the image file, turned upright per its EXIF data; null on any failure. */
	public static Bitmap createImageThumbnail(Context context, String path, int kind) {
		try {
			return createImageThumbnailThrowErrorOrException(context, path, kind);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * As createImageThumbnail, but a file that cannot be read or decoded throws (an IOException
	 * or, short of memory, an OutOfMemoryError) instead of giving null.
	 */
	public static Bitmap createImageThumbnailThrowErrorOrException(Context context, String path,
			int kind) throws IOException {
		File file = new File(path);
		if (!file.isFile())
			throw new FileNotFoundException(path);
		Bitmap bm = decodeSampled(new FileOpener(file), kind);
		if (bm == null)
			throw new IOException("cannot decode " + path);
		return toKind(rotate(bm, exifDegrees(path)), kind);
	}

	/** A thumbnail of the image behind a file: or content: Uri; null when it cannot be decoded. */
	public static Bitmap createImageThumbnail(Context context, final Uri uri, int kind) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()) || uri.getScheme() == null)
			return createImageThumbnail(context, uri.getPath(), kind);
		final ContentResolver cr = context.getContentResolver();
		try {
			Bitmap bm = decodeSampled(new Opener() {
				@Override
				public InputStream open() throws IOException {
					InputStream in = cr.openInputStream(uri);
					if (in == null)
						throw new FileNotFoundException(uri.toString());
					return in;
				}
			}, kind);
			return bm == null ? null : toKind(bm, kind);
		} catch (IOException e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * The image scaled to fit the screen (FULL_SCREEN_KIND) and turned upright, for the viewer to
	 * rotate. Throws FileNotFoundException when the file is missing or not an image.
	 */
	public static Bitmap getImageForRoteBit(String path) throws FileNotFoundException {
		File file = new File(path);
		if (!file.isFile())
			throw new FileNotFoundException(path);
		Bitmap bm;
		try {
			bm = decodeSampled(new FileOpener(file), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
		} catch (IOException e) {
			throw new FileNotFoundException(path);
		}
		if (bm == null)
			throw new FileNotFoundException(path);
		return rotate(bm, exifDegrees(path));
	}

	/**
	 * The whole image at path: a local path, or a URL of a file system Commons VFS reaches (e.g.
	 * smb://). Null when it cannot be read or decoded.
	 */
	public static Bitmap getImage(String path) {
		InputStream in = null;
		try {
			if (path.contains("://") && !path.startsWith("file://")) {
				FileObject fo = VFS.getManager().resolveFile(path);
				in = fo.getContent().getInputStream();
			} else {
				in = new FileInputStream(path.startsWith("file://") ? path.substring(7) : path);
			}
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// the bitmap is already read
				}
			}
		}
	}

	/** Writes the bitmap to path in the format (quality 90); false when it cannot be written. */
	public static boolean saveBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
		if (bitmap == null)
			return false;
		FileOutputStream out = null;
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			if (parent != null && !parent.isDirectory())
				parent.mkdirs();
			out = new FileOutputStream(file);
			boolean ok = bitmap.compress(format, 90, out);
			out.flush();
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// written already
				}
			}
		}
	}

	/**
	 * The media store's own MICRO_KIND thumbnail of the image at path; null when the image is not
	 * in the media store or has no thumbnail.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap getThumbFromSystem(Context context, String path) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		long id = -1;
		try {
			c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID },
					MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
			if (c != null && c.moveToFirst())
				id = c.getLong(0);
		} catch (Exception e) {
			return null;
		} finally {
			if (c != null)
				c.close();
		}
		if (id < 0)
			return null;
		try {
			return MediaStore.Images.Thumbnails.getThumbnail(cr, id,
					MediaStore.Images.Thumbnails.MICRO_KIND, null);
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- decoding

	private interface Opener {
		InputStream open() throws IOException;
	}

	private static class FileOpener implements Opener {
		private final File mFile;

		FileOpener(File file) {
			mFile = file;
		}

		@Override
		public InputStream open() throws IOException {
			return new FileInputStream(mFile);
		}
	}

	/** Decodes with the largest power-of-two sample size that keeps the image above the kind's size. */
	private static Bitmap decodeSampled(Opener opener, int kind) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream in = opener.open();
		try {
			BitmapFactory.decodeStream(in, null, bounds);
		} finally {
			in.close();
		}
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		int targetW, targetH;
		if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
			targetW = targetH = MICRO_SIZE;
		} else if (kind == MediaStore.Images.Thumbnails.FULL_SCREEN_KIND) {
			targetW = targetH = FULL_SIZE;
		} else {
			targetW = MINI_SIZE_W;
			targetH = MINI_SIZE_H;
		}
		int sample = 1;
		while (bounds.outWidth / (sample * 2) >= targetW
				&& bounds.outHeight / (sample * 2) >= targetH)
			sample *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		in = opener.open();
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/** Scales the decoded bitmap to the kind: a centred square crop for MICRO_KIND, else a fit. */
	private static Bitmap toKind(Bitmap bm, int kind) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
			int side = Math.min(w, h);
			Bitmap square = Bitmap.createBitmap(bm, (w - side) / 2, (h - side) / 2, side, side);
			return side == MICRO_SIZE ? square : Bitmap.createScaledBitmap(square, MICRO_SIZE,
					MICRO_SIZE, true);
		}
		int maxW = kind == MediaStore.Images.Thumbnails.FULL_SCREEN_KIND ? FULL_SIZE : MINI_SIZE_W;
		int maxH = kind == MediaStore.Images.Thumbnails.FULL_SCREEN_KIND ? FULL_SIZE : MINI_SIZE_H;
		float scale = Math.min((float) maxW / w, (float) maxH / h);
		if (scale >= 1f)
			return bm;
		return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(w * scale)),
				Math.max(1, Math.round(h * scale)), true);
	}

	private static int exifDegrees(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	private static Bitmap rotate(Bitmap bm, int degrees) {
		if (degrees == 0)
			return bm;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}
}
