/*
 * Shows a set of images in a full-screen swipe pager with a thumbnail strip below it, and offers
 * delete, rotate, crop and share tools for the image on show. onCreate takes a URL array and a
 * start index from the intent extras; failing that, initData builds the list from the intent's
 * data URI. It either calls init(String[]) for a URL list or init() to show one thumbnail bitmap.
 * Both the pager and the strip read the static imageUrls array and the shared curPosition index,
 * and each one's selection listener moves the other. Cropping runs through startActivityForResult,
 * and onActivityResult reports the saved image.
 */
package obbetra.fpuemclgs.pagertab.pagedata.picture;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.BaseActivity;
import com.nostra13.universalimageloader.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.holoeverywhere.widget.ViewPager;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.statistics.StatisticsHelper;
import obbetra.fpuemclgs.thumbnail.ThumbnailUtils;
import obbetra.fpuemclgs.util.FeUtil;

public class ImageGalleryActivity extends BaseActivity {

	public static final String ACTION_CROP_IMAGE = "android.intent.action.CROP";

	/**
	 * Parameter names for intents:
	 */
	public static final String IMAGE_URI = "iamge_uri";
	/**
	 * Extra key under which readCropImage expects the cropped image's Uri in the result intent.
	 */
	public static final String CROP_IMAGE_URI = "crop_image_uri";

	/**
	 * Request code for invoking the image cropping routine <br />
	 * Value = {@value}
	 */
	public static final int REQ_CODE_PHOTO_CROP = 102;

	public static final int REQ_CODE_LOCALE_BG = 202;

	/**
	 * Screen size values held as statics, shared by every instance of this activity.
	 */
	public static int width;
	public static int height;

	/**
	 * Static, so the list outlives any one activity instance, and a later launch replaces it for
	 * all of them.
	 */
	private static String[] imageUrls;

	/**
	 * Index into imageUrls of the image on show; the gallery and pager listeners and the tool
	 * actions all read and write it.
	 */
	private int curPosition = 0;

	private Gallery gallery;
	private ViewPager pager;

	private DisplayImageOptions options;

	private ImagePagerAdapter galleryAdapter;
	private PagerAdapterImage pagerAdapter;

	private Uri mUri;

	private Bitmap mCurBitmap;

	private TextView curImg_index, curImg_name;

	private LinearLayout img_tool;

	private ImageButton deleteTool, rotateTool, cropTool, share_tool,
			back_pics_btn;

	private final int ONE_K = 1024;
	/**
	 * 1024 * 1024 bytes; MAX_AVATAR_SIZE below is 2 * 1048576 = 2097152 bytes.
	 */
	private final int ONE_M = 1048576;

	private final int MAX_AVATAR_SIZE = 2 * ONE_M;;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_image_gallery);
		img_tool = (LinearLayout) findViewById(R.id.img_tool);

		// statistics
		StatisticsHelper.recordMenuClick(36);
		// The settings object is built only to be passed to FeUtil.record for usage recording.
		FileExpertSettings fs = new FileExpertSettings(this);
		FeUtil.record(this, fs);
		Bundle bundle = getIntent().getExtras();
		// A null extras bundle throws here; like a missing image array it falls back, once, to
		// the intent's data URI below.
		try {
			imageUrls = bundle
					.getStringArray("com.nostra13.universalimageloader.IMAGES");
			curPosition = bundle
					.getInt("com.nostra13.universalimageloader.IMAGE_POSITION",
							0);
		} catch (Exception e) {
			imageUrls = null;
		}
		// A URL list from the extras takes priority; the intent data URI is used only when no
		// array was found.
		if (imageUrls != null) {
			init(imageUrls);
		} else {
			initData();
		}
	}

	/**
	 * Picks the list and start index from the intent data URI. A file URI lists its folder's
	 * images, and any other URI is resolved to a real path for a one-item list. If neither works,
	 * init() shows a single thumbnail bitmap.
	 */
	private void initData() {
		mUri = getIntent().getData();

		if (mUri.getScheme().equals("file")) {
			String filePath = mUri.getPath();
			imageUrls = PictureUtil.getImageFileList(filePath);

			// Every entry is checked, so the last one containing the opened path wins. If none
			// matches, curPosition keeps its earlier value.
			for (int i = 0; i < imageUrls.length; i++) {
				if (imageUrls[i].contains(filePath)) {
					curPosition = i;
				}
			}
			init(imageUrls);
		} else {

			String path = null;
			try {
				path = PictureUtil.getRealPathFromURI(mUri, this);
			} catch (Exception e) {
				Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
				// finish() does not end this method; path stays null, so init() below still runs.
				finish();
			}
			if (path != null) {
				// The prefix is added so the list matches the file-scheme URLs that the image
				// loader and the tools strip off again.
				imageUrls = new String[] { "file://" + path };
				init(imageUrls);
			} else {
				init();
			}
		}
	}

	private void sharePicture() {
		if (imageUrls == null || imageUrls.length == 0
				|| imageUrls.length <= curPosition) {
			return;
		}
		String path = imageUrls[curPosition];
		if (path.startsWith("file://")) {
			path = path.replace("file://", "");
		}
		startShareMediaActivity(path);
	}

	private void rotateCurPicture() {
		if (imageUrls == null || imageUrls.length == 0
				|| curPosition >= imageUrls.length) {
			return;
		}
		String uriString = getUriString(Uri.parse(imageUrls[curPosition]));

		if (uriString == null) {
			return;
		}
		Bitmap roteBit = null;
		try {

			roteBit = ThumbnailUtils.getImageForRoteBit(uriString);
			// Pager pages are given their position as view id in instantiateItem, which is how the
			// current page's view is found here.
			TouchImageView tv = (TouchImageView) pager.findViewById(curPosition);

			// update touch image view
			imageLoader.displayImage(uriString, tv, options);
			tv.rightRote(roteBit);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			if(roteBit != null){
				roteBit.recycle();
				System.gc();
			}
			
		}

	}

	private void deleteCurPicture() {
		if (imageUrls == null || imageUrls.length == 0
				|| curPosition >= imageUrls.length) {
			return;
		}
		final String path = imageUrls[curPosition];
		if (path.startsWith("file://")) {
			int strmIndex = path.indexOf("file://");
			String finalpath = path.substring(strmIndex + "file://".length());
			final File file = new File(finalpath);
			DialogInterface.OnClickListener listeren = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					// If the delete fails, the list and views stay unchanged.
					if (!file.delete()) {
						return;
					}
					// update the current list. removing the current file.
					List<String> strs = new ArrayList<String>();
					// Every entry equal to the deleted path is dropped, so duplicates of it go
					// too.
					for (final String curPaths : imageUrls) {
						if (!curPaths.equals(path)) {
							strs.add(curPaths);
						}
					}
					final int size = strs.size();
					if (strs == null || size <= 0) {
						// deleted the last picture. finish the activity
						finish();
					} else {
						if (size == 1) {
							// this will switch to the first picture.
							curPosition = 0;
						}
						imageUrls = strs.toArray(new String[size]);

						// Both adapters fix their count when built, so new ones are made for the
						// shorter array rather than just notified.
						galleryAdapter = new ImagePagerAdapter(imageUrls);
						gallery.setAdapter(ImageGalleryActivity.this.galleryAdapter);
						gallery.setSelection(curPosition);
						galleryAdapter.notifyDataSetChanged();

						pagerAdapter = new PagerAdapterImage(imageUrls);
						pager.setAdapter(pagerAdapter);
						pager.setCurrentItem(curPosition);
						pagerAdapter.notifyDataSetChanged();
						changeCurImgDesc();
					}
				}
			};
			if (file.exists()) {
				askPictureDelete(this, file, listeren);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Single-bitmap mode, used when the intent URI gives no file path: a MINI_KIND thumbnail fills
	 * one pager page and one strip cell. The toolbar starts hidden and no tool listeners are set.
	 */
	public void init() {

		img_tool.setVisibility(View.GONE);
		if (mUri == null) {
			mUri = getIntent().getData();
		}
		Bitmap bitmap = null;
		try {
			bitmap = ThumbnailUtils.createImageThumbnail(this, mUri, MediaStore.Images.Thumbnails.MINI_KIND);
		} catch (Exception e) {
			Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
			// finish() does not return here, and the adapters below are still built with a null
			// bitmap.
			finish();
		}

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.image_for_empty_url)
				.showStubImage(R.drawable.img_class_gallery_icon).cacheInMemory()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY).build();

		gallery = (Gallery) findViewById(R.id.gallery);

		galleryAdapter = new ImagePagerAdapter(bitmap);
		gallery.setAdapter(galleryAdapter);
		gallery.setSelection(curPosition);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				if (v != null) {
					curPosition = position;
					pager.setCurrentItem(position);
				}

			}
		});

		pager = (ViewPager) findViewById(R.id.pager);

		pagerAdapter = new PagerAdapterImage(bitmap);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(curPosition);
		pager.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				curPosition = position;
				gallery.setSelection(position);

			}
		});

	}

	/**
	 * URL-list mode: wires the four tool buttons and the back button, builds both adapters over
	 * the array, and keeps the strip, the pager and the caption in step through curPosition.
	 */
	public void init(String[] imageUrls) {

		curImg_name = (TextView) findViewById(R.id.img_desc);
		curImg_index = (TextView) findViewById(R.id.img_cur_index);
		deleteTool = (ImageButton) findViewById(R.id.delete_tool);
		deleteTool.setOnClickListener(new ToolClickListener());
		rotateTool = (ImageButton) findViewById(R.id.rotate_tool);
		rotateTool.setOnClickListener(new ToolClickListener());
		cropTool = (ImageButton) findViewById(R.id.crop_tool);
		cropTool.setOnClickListener(new ToolClickListener());
		share_tool = (ImageButton) findViewById(R.id.share_tool);
		share_tool.setOnClickListener(new ToolClickListener());
		back_pics_btn = (ImageButton) findViewById(R.id.back_pics);
		back_pics_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Images are cached in memory and on disk, and scaled EXACTLY to the target view; stub and
		// empty-URI drawables fill in while loading or when a URI is missing.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.image_for_empty_url)
				.showStubImage(R.drawable.img_class_gallery_icon).cacheInMemory()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY).build();

		gallery = (Gallery) findViewById(R.id.gallery);

		galleryAdapter = new ImagePagerAdapter(imageUrls);
		gallery.setAdapter(galleryAdapter);
		gallery.setSelection(curPosition);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The clicked cell's position becomes the pager page, and onPageSelected then
				// re-selects the same strip position.
				if (v != null) {
					curPosition = position;
					pager.setCurrentItem(position);
					changeCurImgDesc();
				}

			}
		});

		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new PagerAdapterImage(imageUrls);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(curPosition);

		pager.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				curPosition = position;
				gallery.setSelection(position);
				changeCurImgDesc();
			}
		});

		changeCurImgDesc();
	}

	/**
	 * Shows the part after the last "/" as the name and a 1-based counter. For example,
	 * curPosition 2 of 10 entries gives "3/10".
	 */
	private void changeCurImgDesc() {
		if (imageUrls == null || imageUrls.length == 0
				|| curPosition >= imageUrls.length) {
			return;
		}
		curImg_name.setText(imageUrls[curPosition].substring(imageUrls[curPosition].lastIndexOf("/") + 1));
		StringBuilder sb = new StringBuilder();
		sb.append(curPosition + 1).append("/").append(imageUrls.length);
		curImg_index.setText(sb.toString());

	}

	@Override
	protected void onStop() {
		// Stopping the loader here cancels pending loads before the views go away.
		imageLoader.stop();
		if (mCurBitmap != null && !mCurBitmap.isRecycled()) {
			mCurBitmap.recycle();
		}
		super.onStop();
	}

	/**
	 * Builds the full-screen pages. It works either over the URL array, loading each page through
	 * the image loader, or over one bitmap, showing it on its single page.
	 */
	private class PagerAdapterImage extends PagerAdapter {

		private String[] images;

		private Bitmap bit;

		private int count;

		private LayoutInflater inflater;

		PagerAdapterImage(String[] images) {
			this.images = images;
			// The count is fixed here, so a changed array needs a new adapter.
			this.count = images.length;
			inflater = getLayoutInflater();
		}

		PagerAdapterImage(Bitmap image) {

			bit = image;
			this.count = 1;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object instantiateItem(View view, final int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, null);
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);

			// tapping the picture toggles the tool bars
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setImgToolLayoutVisibility();
				}
			});

			// The id equals the page position, which lets rotateCurPicture find this view with
			// pager.findViewById(curPosition).
			imageView.setId(position);

			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			if (bit != null) {
				imageView.setImageBitmap(bit);
			} else {
				final String path = images[position];
				// The image loader is obtained and configured lazily if the base activity has not
				// set it yet.
				if (imageLoader == null) {
					imageLoader = ImageLoader.getInstance();
					FeApp.iniUILApplicationImageCatch(ImageGalleryActivity.this);

				}

				imageLoader.displayImage(path, imageView, options,
						new ImageLoadingListener() {
							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								spinner.setVisibility(View.GONE);
								imageView.setAdjustViewBounds(true);

							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

								spinner.setVisibility(View.GONE);
								Animation anim = AnimationUtils.loadAnimation(ImageGalleryActivity.this,R.anim.fade_in);
								imageView.setAnimation(anim);
								anim.start();

								// Images tagged as 90-degree rotated in EXIF are turned by the
								// touch view once their bitmap has loaded.
								if (isRotateImage(path)) {
									((TouchImageView)imageView).changeRote(loadedImage);
								}

							}

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								spinner.setVisibility(View.VISIBLE);
							}
						});
			}

			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		private boolean isRotateImage(String uri) {

			boolean isBitmapRotate = false;
			try {
				ExifInterface exif = new ExifInterface(uri.replaceFirst("^file://", ""));
				int rotateValue = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				if (rotateValue == ExifInterface.ORIENTATION_ROTATE_90) {
					isBitmapRotate = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return isBitmapRotate;
		}

	}

	/**
	 * Feeds the thumbnail strip, in either URL-array mode or single-bitmap mode like the pager
	 * adapter. getItem and getItemId both return the position itself.
	 */
	private class ImagePagerAdapter extends BaseAdapter {

		private String[] images;
		private Bitmap bit;

		private int count;

		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			this.count = images.length;
			inflater = getLayoutInflater();
			FeApp.iniUILApplicationImageCatch(ImageGalleryActivity.this);

		}

		public ImagePagerAdapter(Bitmap image) {
			bit = image;
			this.count = 1;
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {

			// A recycled cell is reused as is, and only its image is replaced.
			ImageView img = (ImageView) view;
			if (img == null) {
				img = (ImageView) inflater.inflate(R.layout.item_gallery_image, parent, false);
			}
			if (bit == null) {
				if (imageLoader == null) {
					imageLoader = ImageLoader.getInstance();
					FeApp.iniUILApplicationImageCatch(ImageGalleryActivity.this);
				}
				imageLoader.displayImage(images[index], img, options);
			} else {
				img.setImageBitmap(bit);
			}

			return img;
		}
	}

	private void startShareMediaActivity(String pathName) {
		boolean delTmpFile = false;
		// The suffix is lower-cased, without its dot: "/sdcard/a.JPG" gives "jpg". A name without
		// a dot gives the whole name.
		String suffix = pathName.replaceAll("/+$", "").substring(pathName.lastIndexOf(".") + 1).toLowerCase();

		// SMB images are first decoded and saved to a local temp file "tmp.<suffix>", PNG for a
		// png suffix and JPEG otherwise; the share helper is then told to delete it.
		if (pathName.startsWith("smb://")) {

			String srcName = pathName;
			pathName = FeUtil.getTempDirName();
			pathName = pathName + File.separator + "tmp." + suffix;
			Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			if ("png".equals(suffix)) {
				format = Bitmap.CompressFormat.PNG;
			}
			try {
				if (!ThumbnailUtils.saveBitmapToFile(ThumbnailUtils.getImage(srcName), format, pathName)) {
					// A failed save stops the share, but an exception only triggers gc and the
					// share still goes ahead with the temp path.
					return;
				}
			} catch (Exception e) {
				System.gc();
			}
			delTmpFile = true;
		}

		FeUtil.startShareMediaActivity(pathName, this, delTmpFile);
	}

	/**
	 * The negative button has no listener, so cancel only dismisses; the given listener runs on
	 * confirm. The file argument is not read here.
	 */
	public static void askPictureDelete(final Context context, File file, DialogInterface.OnClickListener onClickListeren) {
		new AlertDialog.Builder(context)
		.setTitle(R.string.delete)
		.setMessage(R.string.delete_confirm)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, onClickListeren).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, and only the crop request code is handled.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQ_CODE_PHOTO_CROP:
			readCropImage(data);
			break;

		}
	}

	private void readCropImage(Intent data) {
		if (data != null) {
			Uri uri = data.getParcelableExtra(CROP_IMAGE_URI);

			// The saved Uri is turned into a path by getUriString; a Uri it cannot resolve shows
			// as "null".
			Toast.makeText(this, getString(R.string.pic_save) + ": " + getUriString(uri), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Decodes the whole stream at full size. A read failure is logged, and null is returned when
	 * nothing was decoded.
	 */
	private Bitmap getBitmap(Uri uri) {

		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = getInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * File URIs are opened directly and others go through the content resolver; a missing file
	 * gives a null stream rather than an exception.
	 */
	private InputStream getInputStream(Uri uri) throws IOException {
		InputStream in = null;
		try {
			if (uri.getScheme().equals("file")) {
				in = new FileInputStream(uri.getPath());
			} else {
				in = getContentResolver().openInputStream(uri);
			}
		} catch (FileNotFoundException e) {
		}
		return in;
	}

	/**
	 * preCrop runs first for its EXIF side effect on the source file. The crop activity receives
	 * the original uri under IMAGE_URI.
	 */
	private void startPhotoCrop(Uri uri, String imgPath, int requestCode) {

		preCrop(uri, imgPath);

		Intent intent = new Intent(this, CropActivity.class);
		intent.putExtra(IMAGE_URI, uri);

		startActivityForResult(intent, requestCode);
	}

	/**
	 * With a null path, the path is taken from the Uri through getUriString.
	 */
	private Uri preCrop(Uri uri, String uriPath) {
		Uri duplicateUri;
		if (uriPath == null) {
			duplicateUri = getDuplicateUri(uri);
		} else {
			duplicateUri = getDuplicateUri(uri, uriPath);
		}
		return duplicateUri;
	}

	/*
	 * Builds the uri of a "_duplicate" file path next to the given image
	 */
	private Uri getDuplicateUri(Uri uri) {
		return getDuplicateUri(uri, getUriString(uri));
	}

	private Uri getDuplicateUri(Uri uri, String uriString) {
		// Every "." becomes "_duplicate.": "/sdcard/a.jpg" gives "/sdcard/a_duplicate.jpg", and
		// "/x.y/a.jpg" gives "/x_duplicate.y/a_duplicate.jpg".
		String duplicatePath = uriString.replace(".", "_duplicate.");
		// Runs the EXIF step on the source file before the duplicate Uri is built; no file is
		// created at the duplicate path here.
		rotateImage(uriString);
		return Uri.fromFile(new File(duplicatePath));
	};

	/*
	 * rewrites the EXIF orientation tag if the image is rotated
	 */
	private void rotateImage(String uriString) {
		try {
			ExifInterface exif = new ExifInterface(uriString);
			int rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three rotated orientations are saved back, so other files are not
			// rewritten; an unreadable file is logged and skipped.
			if (rotate == ExifInterface.ORIENTATION_ROTATE_90 || rotate == ExifInterface.ORIENTATION_ROTATE_180 || rotate == ExifInterface.ORIENTATION_ROTATE_270) {
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rotate));
				exif.saveAttributes();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getUriString(Uri uri) {
		String uriString = null;
		if (uri != null) {
			String fullPath = uri.toString();
			String filePrefix = "file";
			if (fullPath.startsWith(filePrefix)) {
				// strip the "file://" prefix
				uriString = fullPath.substring(filePrefix.length() + 3,
						fullPath.length());
			} else {
				// Other URIs are resolved through the content resolver, taking column 1 of the
				// first row; a null or empty cursor gives null.
				Cursor cursor = getContentResolver().query(uri, null, null,
						null, null);
				if (cursor == null)
					return null;
				if (cursor.moveToFirst())
					uriString = cursor.getString(1);
				cursor.close();
			}
		}
		return uriString;
	}

	/**
	 * The strip and the toolbar are toggled separately, so they stay in step only if they start in
	 * the same state. In init() mode the toolbar starts hidden while the strip is shown, so a tap
	 * swaps them.
	 */
	public void setImgToolLayoutVisibility() {

		if (gallery.getVisibility() == View.VISIBLE) {
			gallery.setVisibility(View.GONE);
		} else {
			gallery.setVisibility(View.VISIBLE);
		}

		if (img_tool.getVisibility() == View.VISIBLE) {
			img_tool.setVisibility(View.GONE);
		} else {
			img_tool.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * One instance per tool button, dispatching on the clicked view's id.
	 */
	class ToolClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.delete_tool:
				deleteCurPicture();
				break;
			case R.id.rotate_tool:
				rotateCurPicture();
				break;
			case R.id.crop_tool:
				if (imageUrls == null || imageUrls.length == 0
						|| curPosition >= imageUrls.length) {
					return;
				}
				// A null path makes preCrop resolve the file path from the Uri.
				startPhotoCrop(Uri.parse(imageUrls[curPosition]), null, REQ_CODE_PHOTO_CROP);
				break;
			case R.id.share_tool:
				sharePicture();
				break;
			default:
				break;
			}
		}
	}

}
