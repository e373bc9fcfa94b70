package obbetra.fpuemclgs.dataprovider.GCloud;

import java.io.File;

import obbetra.fpuemclgs.util.FeUtil;

/**
 * The local folders of GCloud, inside the app's temporary folder: "gcloud/backup" holds apps
 * written out before their upload, "gcloud/thumb" the thumbnails and icons made for uploads,
 * "gcloud/restore" the apps and app data downloaded for a restore, "gcloud/data" the archives of
 * app data made with root. Each is made when asked for.
 */
public class GCloudDirs {

	private static File getDir(String name) {
		File dir = new File(FeUtil.getTempDirName() + File.separator + "gcloud", name);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/**
	 * The folder apps are written to before their upload; null without external storage.
	 */
	public static File getTemporaryFile() {
		if (!FeUtil.isHasSDCard())
			return null;
		File dir = getDir("backup");
		return dir.isDirectory() ? dir : null;
	}

	public static File getThumbIcon() {
		return getDir("thumb");
	}

	public static File getDownLoadApkTemporaryFile() {
		return getDir("restore");
	}

	public static File getCloudApkDataFile() {
		return getDir("data");
	}
}
