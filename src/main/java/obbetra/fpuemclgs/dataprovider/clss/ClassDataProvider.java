package obbetra.fpuemclgs.dataprovider.clss;

import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import obbetra.fileexplorer.task.DownloadProgressTask;
import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeUpdater;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.clss.pin.Pin;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The category root (mode 12): one row per kind of file, each opening its category page, then the
 * pinned apps, each downloading its APK. It also finds the storages besides the primary one
 * (external SD card, USB disks) for the scanner.
 */
public class ClassDataProvider extends LegacyDataProviderBase {

	/** The url of this page; any url lists the same rows. */
	public static final String classURL = "class_root";

	// Each entry: title string, handle mode, icon drawable
	private static final int[][] class_kinds = new int[][] {
			{ R.string.music, Mode.CLASS_MUSIC_MODE, R.drawable.img_class_music_icon },
			{ R.string.gallery, Mode.CLASS_IMAGE_MODE, R.drawable.img_class_gallery_icon },
			{ R.string.video, Mode.CLASS_VIDEO_MODE, R.drawable.img_class_video_icon },
			{ R.string.class_doc, Mode.CLASS_DOC_MODE, R.drawable.img_class_doc_icon },
			{ R.string.class_apk, Mode.CLASS_APK_MODE, R.drawable.img_class_apk_icon },
			{ R.string.class_zip, Mode.CLASS_COMPRESS_PACK_MODE, R.drawable.img_class_zip_icon },
			{ R.string.class_ebook, Mode.CLASS_EBOOK, R.drawable.img_class_ebook_icon }, };
	// The url each category page is opened with, in the order of class_kinds
	private static final String[] class_urls = { "class_path_music", "class_path_gallery",
			"class_path_video", "class_path_doc", "class_path_apk", "class_path_zip",
			"class_path_ebook" };

	private final List<String> names = new ArrayList<String>();
	/** The pinned apps listed, after the kinds. */
	private List<Pin> mPins = new ArrayList<Pin>();

	public ClassDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		// Tree nodes are added only after a tree click, and never when navigating back.
		if (mPageData.getFragment().mTreeClicked && mode != DIR_ENTER_MODE.BACK) {
			for (int i = 0; i < class_kinds.length; i++)
				mPageData.getFragment().addTreeNode(class_kinds[i][0], class_kinds[i][1],
						class_kinds[i][2], class_urls[i]);
		}
		mPins = new ArrayList<Pin>(Pin.lists);
		return class_kinds.length + mPins.size();
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.CLASS_MODE;
	}

	@Override
	public List<String> getContentsNames() {
		names.clear();
		for (int[] kind : class_kinds)
			names.add(getLister().getString(kind[0]));
		for (Pin pin : mPins)
			names.add(pin.name);
		return names;
	}

	@Override
	public String getName(int index) {
		return names.get(index);
	}

	/**
	 * The stored file count of the category at index, or -1 before the scanner counted it (and
	 * for a pinned app).
	 */
	public int getCount(int index) {
		if (getPin(index) != null)
			return -1;
		FileExpertSettings settings = FeApp.getSettings();
		switch (class_kinds[index][1]) {
		case Mode.CLASS_MUSIC_MODE:
			return settings.getMicCount();
		case Mode.CLASS_IMAGE_MODE:
			return settings.getPicCount();
		case Mode.CLASS_VIDEO_MODE:
			return settings.getVideoCount();
		case Mode.CLASS_DOC_MODE:
			return settings.getDocCount();
		case Mode.CLASS_APK_MODE:
			return settings.getAppFileCount();
		case Mode.CLASS_COMPRESS_PACK_MODE:
			return settings.getZipFileCount();
		case Mode.CLASS_EBOOK:
			return settings.getEbookCount();
		default:
			return -1;
		}
	}

	public int getClassImageResource(int index) {
		return class_kinds[index][2];
	}

	/** The pinned app of the row, or null for a kind of file. */
	public Pin getPin(int index) {
		return index < class_kinds.length ? null : mPins.get(index - class_kinds.length);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (getPin(position) != null)
			download(getPin(position));
		else
			mPageData.gotoDirGeneric(class_urls[position], class_kinds[position][1]);
	}

	/**
	 * Downloads the pinned app's APK into the received-files folder with its progress in a
	 * notification, whose tap then opens it, and records the app so that its install is reported.
	 */
	private void download(final Pin pin) {
		final String name = pin.pkgName + ".apk";
		final DownloadProgressTask task = new DownloadProgressTask(FeUtil.getReceivedFilesDirName()
				+ "/" + name, getLister(), pin.name);
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection head = (HttpURLConnection) new URL(pin.apkUrl).openConnection();
					head.setRequestMethod("HEAD");
					if (!task.handleDownload(name, pin.apkUrl, head.getContentLength(), task))
						return;
					task.setPendingIntentWhenDownloadFinished(getLister());
					FileExpertSettings settings = FeApp.getSettings();
					String saved = settings.getTongjiAppInstall();
					JSONArray apps = saved.length() == 0 ? new JSONArray() : new JSONArray(saved);
					apps.put(new JSONObject().put("Ap", pin.pkgName).put("An", pin.name).put("from", "pin")
							.put("Date", System.currentTimeMillis()).put("Channel", FeUpdater.DIS_CHANNEL)
							.put("Id", settings.getPid()));
					settings.setTongjiAppInstall(apps.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The mount point of the external SD card, or null when there is none.
	 */
	public static String getExternalSdCardPath() {
		for (String path : getSecondaryStorages()) {
			if (!isUsbPath(path))
				return path;
		}
		return null;
	}

	/**
	 * The mount point of the index-th USB disk (1..3), or null when there is none.
	 */
	public static String getExternalUsbDiskPath(int index) {
		int n = 0;
		for (String path : getSecondaryStorages()) {
			if (isUsbPath(path) && ++n == index)
				return path;
		}
		return null;
	}

	// The platform's own views of the storages, not storages themselves
	private static final String[] PLATFORM_MOUNTS = { "/mnt/runtime", "/mnt/user", "/mnt/media_rw",
			"/mnt/pass_through", "/mnt/installer", "/mnt/androidwritable", "/mnt/secure",
			"/mnt/asec", "/mnt/obb", "/storage/self" };

	private static boolean isPlatformMount(String dir) {
		if (dir.contains("emulated"))
			return true;
		for (String m : PLATFORM_MOUNTS) {
			if (dir.startsWith(m))
				return true;
		}
		return false;
	}

	private static boolean isUsbPath(String path) {
		return path.toLowerCase().contains("usb");
	}

	/**
	 * The readable storages other than the primary one: those SECONDARY_STORAGE names, then the
	 * removable-media file systems /proc/mounts shows under /storage or /mnt.
	 */
	private static List<String> getSecondaryStorages() {
		Set<String> paths = new LinkedHashSet<String>();
		String env = System.getenv("SECONDARY_STORAGE");
		if (env != null) {
			for (String p : env.split(":")) {
				if (p.length() > 0)
					paths.add(p);
			}
		}
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = in.readLine()) != null) {
				// device mount-point type options ...; a space in a path is written \040
				String[] f = line.split("\\s+");
				if (f.length < 3)
					continue;
				String dir = f[1].replace("\\040", " ");
				String type = f[2];
				boolean media = type.equals("vfat") || type.equals("exfat") || type.equals("ntfs")
						|| type.equals("sdcardfs") || type.startsWith("fuse");
				boolean place = dir.startsWith("/storage/") || dir.startsWith("/mnt/");
				if (media && place && !isPlatformMount(dir))
					paths.add(dir);
			}
		} catch (IOException e) {
			// no mount table: only the environment's names are used
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		String primary = Environment.getExternalStorageDirectory().getPath();
		List<String> out = new ArrayList<String>();
		for (String p : paths) {
			File f = new File(p);
			if (!p.equals(primary) && f.isDirectory() && f.canRead())
				out.add(p);
		}
		return out;
	}
}
