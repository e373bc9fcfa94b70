package obbetra.fpuemclgs.dataprovider.tool;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.valvolio.downloader.DownloaderDialog;
import com.valvolio.functionswitchcenter.FeFunctionSwitch;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.WiFiFileReceiver;
import obbetra.fpuemclgs.bluetooth.ObexFTP.FeObexFTPServerService;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.clearcatch.ClearCatchPageData;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.pagertab.pagedata.shares.WebSharePageData;
import obbetra.fpuemclgs.util.FeDialog;

/**
 * The tools tab (mode 76): one row per tool, keyed by its id in Mode. A row opens the tool's
 * page, switches a service on or off, or, for a paid feature, goes through the feature check.
 */
public class ToolDataProvider extends LegacyDataProviderBase {

	private static final int CLOUD_DRIVES = -1;
	private static final int NEW_DOWNLOAD = -2;

	// Each entry: id (a Mode value), title string, icon drawable
	private static final int[][] TOOLS = new int[][] {
			{ 63, R.string.web_share_page_title, R.drawable.img_web_share_shortcut },
			{ 66, R.string.wifi_receive_files, R.drawable.img_tool_icon },
			{ 65, R.string.bt_file_server, R.drawable.img_bt_device },
			{ 19, R.string.bt_devices, R.drawable.img_bt_device },
			{ 3, R.string.network_places, R.drawable.img_network_server },
			{ CLOUD_DRIVES, R.string.cloud_drives, R.drawable.img_network_cloud },
			{ 82, R.string.GCloud, R.drawable.img_gcloud_backup },
			{ 53, R.string.quick_send, R.drawable.img_qk_sent },
			{ 77, R.string.download_manager, R.drawable.img_download_running },
			{ NEW_DOWNLOAD, R.string.new_download, R.drawable.img_download_notify_icon },
			{ 78, R.string.tag_list, R.drawable.img_tool_icon },
			{ 2, R.string.favorites, R.drawable.img_fav_star },
			{ 4, R.string.app_manager, R.drawable.img_class_apk_icon },
			{ 71, R.string.one_click_cleaner, R.drawable.img_clean_pic },
			{ 74, R.string.plugin_list, R.drawable.img_tool_icon },
			{ 72, R.string.safebox, R.drawable.img_tool_icon },
			{ 80, R.string.recycle_bin, R.drawable.img_tool_icon },
			{ 69, R.string.memory_manager, R.drawable.img_tool_icon }, };

	// Title string and mode of each cloud drive
	private static final int[][] CLOUDS = new int[][] { { R.string.cloud_boxnet, 21 },
			{ R.string.cloud_dropbox, 22 }, { R.string.cloud_kanbox, 25 },
			{ R.string.cloud_sugarsync, 26 }, { R.string.cloud_vdisk, 27 },
			{ R.string.cloud_kdrive, 28 }, { R.string.cloud_baidu, 29 },
			{ R.string.cloud_skydrive, 32 }, { R.string.cloud_gdrive, 33 },
			{ R.string.cloud_ubuntu, 50 }, };

	private final List<String> names = new ArrayList<String>();

	public ToolDataProvider(LegacyPageData<?> pageData, DataViewProvider vp) {
		super(pageData, (LegacyDataViewProviderBase) vp);
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		return TOOLS.length;
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return 76;
	}

	/**
	 * The switch rows say what a tap does next.
	 */
	@Override
	public List<String> getContentsNames() {
		names.clear();
		for (int[] tool : TOOLS) {
			int title = tool[1];
			if (tool[0] == 66 && WiFiFileReceiver.isReceiverStarted())
				title = R.string.wifi_receive_stop;
			else if (tool[0] == 65 && FeObexFTPServerService.isStarted())
				title = R.string.bt_file_server_stop;
			names.add(getLister().getString(title));
		}
		return names;
	}

	@Override
	public String getName(int pos) {
		return names.get(pos);
	}

	public int getIcon(int pos) {
		return TOOLS[pos][2];
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		final FileLister lister = getLister();
		int tool = TOOLS[pos][0];
		switch (tool) {
		case 63:
			mPageData.getFragment().pushPageData(new WebSharePageData());
			break;
		case 66:
			if (WiFiFileReceiver.isReceiverStarted())
				WiFiFileReceiver.disableService();
			else
				WiFiFileReceiver.enableService(lister);
			lister.refresh();
			break;
		case 65:
			if (FeObexFTPServerService.isStarted())
				FeObexFTPServerService.stopObexFTPService();
			else
				lister.startService(new Intent(lister, FeObexFTPServerService.class));
			lister.refresh();
			break;
		case CLOUD_DRIVES:
			CharSequence[] clouds = new CharSequence[CLOUDS.length];
			for (int i = 0; i < CLOUDS.length; i++)
				clouds[i] = lister.getString(CLOUDS[i][0]);
			new AlertDialog.Builder(lister).setTitle(R.string.cloud_drives)
					.setItems(clouds, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mPageData.gotoDirGeneric("/", CLOUDS[which][1]);
						}
					}).show();
			break;
		case NEW_DOWNLOAD:
			DownloaderDialog.showDownloaderStartDialog(lister, null, true);
			break;
		case 71:
			mPageData.getFragment().pushPageData(new ClearCatchPageData());
			break;
		case 72:
			openFeature(FeFunctionSwitch.FEATUTRE_SAFEBOX);
			break;
		case 80:
			openFeature(FeFunctionSwitch.FEATUTRE_RECYLE_BIN);
			break;
		case 69:
			openFeature(FeFunctionSwitch.FEATUTRE_MEMORY_MGR);
			break;
		case 74:
			mPageData.gotoDirGeneric("", 30);
			break;
		default:
			mPageData.gotoDirGeneric("", tool);
			break;
		}
	}

	/**
	 * A paid feature opens only for a user who has it; others get the purchase offer.
	 */
	@SuppressWarnings("unchecked")
	private void openFeature(int feature) {
		if (FeFunctionSwitch.checkFunctionAvailable(getLister(), feature))
			FeFunctionSwitch.goToOpenFuns(getLister(), mPageData, feature);
		else
			FeDialog.showPurchaseDialog(mPageData, getLister(), R.string.tip,
					R.string.fe_shop_normal_tip, feature);
	}
}
