package obbetra.fpuemclgs.dataprovider.GCloud;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.login.FeLoginProcess;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.settings.GCloudBackSettings;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;

/**
 * The GCloud root (mode 82): one row per kind of backup (apps open the app backups, mode 83;
 * the file kinds open their folder's backups, mode 84; downloads open the offline downloads,
 * mode 86), then the installed apps to back up (mode 87) and the backup settings. Opening a row
 * needs a signed-in user and a network. Entering asks the server for the space used, which the
 * path shows.
 */
public class GCloudDataProvider extends LegacyDataProviderBase {

	/** Rows: title, icon, mode opened, url (the GCloud folder). Mode -1 opens the settings. */
	private static final Object[][] ROWS = {
			{ R.string.gcloud_type_app, R.drawable.img_class_apk_icon, Mode.CLOUDBACKUPTypeITEM, GCloud.folderApp },
			{ R.string.gcloud_type_pic, R.drawable.img_class_gallery_icon, Mode.CLOUDBACKUPType, GCloud.folderPic },
			{ R.string.gcloud_type_video, R.drawable.img_class_video_icon, Mode.CLOUDBACKUPType, GCloud.folderVideo },
			{ R.string.gcloud_type_audio, R.drawable.img_class_music_icon, Mode.CLOUDBACKUPType, GCloud.folderAudio },
			{ R.string.gcloud_type_doc, R.drawable.img_class_doc_icon, Mode.CLOUDBACKUPType, GCloud.folderDoc },
			{ R.string.gcloud_type_zip, R.drawable.img_class_zip_icon, Mode.CLOUDBACKUPType, GCloud.folderZip },
			{ R.string.gcloud_type_other, R.drawable.img_file_icon, Mode.CLOUDBACKUPType, "other" },
			{ R.string.gcloud_type_download, R.drawable.img_gcloud_download, Mode.OFFLINE_DOWNLOAD_MODE, GCloud.folderDownload },
			{ R.string.gcloud_back_up_apps, R.drawable.img_gcloud_backup, 87, "" },
			{ R.string.gcloud_backup_settings, R.drawable.img_gcloud_setting, -1, "" } };

	private final List<String> mNames = new ArrayList<String>();
	/** The space used of the space allowed, as the server told it; null when not known. */
	private String mSpace;

	public GCloudDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		mSpace = null;
		if (FeLoginProcess.isUserSignIn(getLister()) && NetworkUtil.isConnectedToNetwork(getLister())) {
			try {
				JSONObject storage = GCloudNetWork.storage(FeApp.getSettings().getFeToken());
				if (storage != null)
					mSpace = getLister().getString(R.string.gcloud_space, FeUtil.getPrettyFileSize(storage
							.optLong("Used")), FeUtil.getPrettyFileSize(storage.optLong("Total")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ROWS.length;
	}

	public String getSpace() {
		return mSpace;
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.CLOUDBACKUP;
	}

	@Override
	public List<String> getContentsNames() {
		mNames.clear();
		for (Object[] row : ROWS)
			mNames.add(getLister().getString((Integer) row[0]));
		return mNames;
	}

	@Override
	public String getName(int pos) {
		return getLister().getString((Integer) ROWS[pos][0]);
	}

	public int getDrawableId(int pos) {
		return (Integer) ROWS[pos][1];
	}

	/**
	 * The title of the row that opens folder with mode, or the GCloud title.
	 */
	public static int getTitleRes(int mode, String folder) {
		for (Object[] row : ROWS) {
			if ((Integer) row[2] == mode && row[3].equals(folder))
				return (Integer) row[0];
		}
		return R.string.GCloud;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		int mode = (Integer) ROWS[pos][2];
		if (mode == -1) {
			getLister().startActivity(new Intent(getLister(), GCloudBackSettings.class));
			return;
		}
		// apps to back up are listed without the server
		if (mode != 87 && !GCloud.GCloudCheck(null))
			return;
		mPageData.gotoDirGeneric((String) ROWS[pos][3], mode);
	}
}
