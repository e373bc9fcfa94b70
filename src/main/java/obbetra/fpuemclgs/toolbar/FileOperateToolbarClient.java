/*
 * Turns toolbar and popup menu choices on a file list page into file operations on the selected
 * items of the data provider given at construction. onItemClick switches on the menu id; most
 * cases log a click through StatisticsHelper, read the selection from mProvider, run one
 * operation, and then clear the selection and refresh the lister. Helper methods cover cloud
 * backup, permission editing through RootShell, network shortcuts, wallpaper, favourite removal,
 * quick send, .nomedia toggling and moving files into a safebox under encoded names. The nested
 * SendPopup builds its send menu from a shared static id array that resetIds rewrites before each
 * display, and onMenuClick maps the chosen position back through that same array.
 */
package obbetra.fpuemclgs.toolbar;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.valvolio.functionswitchcenter.FeFunctionSwitch;
import com.valvolio.iShareSDK.iShareUtil;
import com.valvolio.inappbuilling.PurchaseFactroy;
import com.valvolio.java.L;
import com.valvolio.java.rijndael.AES;
import com.valvolio.java.task.FeAsyncTask;
import com.valvolio.mediaserver.ControlPointClient;
import com.valvolio.tag.TagManager;
import com.valvolio.tag.VOTagFiles;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.LinearLayout;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeUpdater;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TapProcessActivity;
import obbetra.fpuemclgs.bookmark.Bookmark;
import obbetra.fpuemclgs.bookmark.FeBookmarkMgr;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileDataProvider;
import obbetra.fpuemclgs.dataprovider.GCloud.GCloud;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.PasteboardDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.apk.ApkDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.music.MusicDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.photos.PhotosDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.pictures.PicturesDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.video.localvideo.LocalVideoDataProvider;
import obbetra.fpuemclgs.dataprovider.fav.FavDataProvider;
import obbetra.fpuemclgs.dataprovider.local.LocalRootFileDataProvider;
import obbetra.fpuemclgs.dataprovider.quicksend.QkHandleSendPageData;
import obbetra.fpuemclgs.dataprovider.tag.tagitem.TagItemDataProvider;
import obbetra.fpuemclgs.dialog.RenameDlg;
import obbetra.fpuemclgs.eventlistener.WiFiSendServiceFinder;
import obbetra.fpuemclgs.login.FeLoginProcess;
import obbetra.fpuemclgs.pagertab.PagerTabProvider;
import obbetra.fpuemclgs.popupmenu.Listeners.BtDeviceSelectListeners;
import obbetra.fpuemclgs.popupmenu.Listeners.FileSharingMenuListener;
import obbetra.fpuemclgs.popupmenu.Listeners.UnknowFileOpenListener;
import obbetra.fpuemclgs.popupmenu.Listeners.WiFiSearchListener;
import obbetra.fpuemclgs.popupmenu.Listeners.WifiDirectListener;
import obbetra.fpuemclgs.statistics.StatisticsHelper;
import obbetra.fileexplorer.task.FindServerProgressTask;
import obbetra.fileexplorer.task.SilentInstallProgressTask;
import obbetra.fileexplorer.task.ZipProgressTask;
import obbetra.fpuemclgs.util.ArrayToArrayList;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.util.FormatChecker;
import obbetra.fpuemclgs.util.MenuIds;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.PhoneDevices;
import obbetra.fpuemclgs.util.RootShell;
import obbetra.fpuemclgs.util.Shortcut;
import obbetra.fpuemclgs.util.ShowFileDetail;

/**
 * Toolbar client that acts on the provider held in mProvider; most actions read the selection
 * first and clear it afterwards.
 */
public class FileOperateToolbarClient extends AbstractLegacyToolbarClient {

	/**
	 * When false, getPasteToolbarId returns 0 instead of the paste menu resource.
	 */
	private boolean isSupportPaste = true;

	/**
	 * Positions in the createNetworkShort item list; they must follow the order of the string ids
	 * passed to setItems there.
	 */
	private static final int FTP_SHARING_SHORTCUT = 0;

	private static final int WEB_SHARING_SHORTCUT = 1;

	public FileOperateToolbarClient(LegacyDataProviderBase provider) {
		super(provider);
	}

	/**
	 * Lets a page turn off the paste toolbar; the one-argument constructor keeps it on.
	 */
	public FileOperateToolbarClient(LegacyDataProviderBase provider,
			boolean isSupportPasteProvider) {
		super(provider);
		this.isSupportPaste = isSupportPasteProvider;
	}

	/**
	 * A single selection and a full selection show the same menu resource.
	 */
	@Override
	public int getSelectedToolbarId() {
		return R.menu.toolbar_file;
	}

	@Override
	public int getAllSelectedToolbarId() {
		return R.menu.toolbar_file;
	}

	@Override
	public int getPasteToolbarId() {
		return isSupportPaste ? R.menu.toolbar_paste : 0;
	}

	@Override
	public void onItemClick(int id) {
		// Mode and lister are read once so that every case logs and acts against the same values.
		int curMode = mProvider.getHandleMode();
		final FileLister lister = mProvider.getLister();
		FeLogicFile file;

		switch (id) {
		case R.id.toolbar_tag_remove:
			StatisticsHelper.recordActionIdClick(curMode, 64, 1);
			// Only a tag item page can remove tags. The selected tag files are read before
			// deselectAll, so the dialog gets the list taken while the selection still existed.
			if (mProvider instanceof TagItemDataProvider) {
				TagItemDataProvider tagItemDataProvider = (TagItemDataProvider) mProvider;
				ArrayList<VOTagFiles> tagFiles = tagItemDataProvider
						.getSelectedVOTagFiles();
				mProvider.deselectAll();
				mProvider.getLister().refresh();
				TagManager.showDeleteTagFilesDialog(lister, tagFiles);
			}
			break;
		case R.id.toolbar_fav_delete:
			// 收藏页面删除收藏夹
			StatisticsHelper.recordActionIdClick(curMode, 40, 1);
			removeFav();
			break;
		case R.id.toolbar_apk_install:
			// APK安装
			StatisticsHelper.recordActionIdClick(curMode, 39, 1);
			// The silent install setting chooses a background install task over the per-file
			// install flow; either way the selection is cleared at once.
			if (FeApp.getSettings().isSlientInstallApk()) {
				new SilentInstallProgressTask(mProvider.getLister(),
						FileOperator.getSelecteFiles(mProvider))
						.execute(new Void[0]);
			} else {
				FileOperator.batchExecuteProcess(mProvider);
			}
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			break;
		case R.id.toolbar_file_delete:
			// 删除
			StatisticsHelper.recordActionIdClick(curMode, 3, 1);
			FileOperator.deleteProcessFirstStep(mProvider);
			break;
		case R.id.toolbar_file_copy:
			// 复制
			StatisticsHelper.recordActionIdClick(curMode, 1, 1);
			// false marks a copy and true a cut; the files are held until toolbar_paste_paste runs
			// PasteProcess.
			FileOperator.CopyCutProcess(mProvider, false);
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			break;
		case R.id.toolbar_file_cut:
			// 剪切
			StatisticsHelper.recordActionIdClick(curMode, 2, 1);
			FileOperator.CopyCutProcess(mProvider, true);
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			break;
		case R.id.toolbar_file_favorite:
			// 加入收藏夹
			StatisticsHelper.recordActionIdClick(curMode, 21, 1);
			FileOperator.addFileToFavour(mProvider);
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			break;
		case R.id.toolbar_file_selectall:
			// 全选
			if (mProvider.getMulResult().size() == mProvider.getDataCount()) {
				mProvider.deselectAll();
			} else {
				mProvider.selectAll();
			}
			mProvider.getLister().refresh();
			break;

		case R.id.toolbar_file_quicksend:
			// 快传
			StatisticsHelper.recordActionIdClick(curMode, 22, 1);
			quicksend();
			break;

		case R.id.toolbar_file_send_to_cloud:
			StatisticsHelper.recordActionIdClick(curMode, 65, 1);
			sendFileToCloud();
			break;
		case R.id.toolbar_file_copy_to:
			// Records the selection for copying, then opens a dialog to choose the destination
			// instead of waiting for a paste on another page.
			StatisticsHelper.recordActionIdClick(curMode, 5, 1);
			FileOperator.CopyCutProcess(mProvider, false);
			FileOperator.openandroidDialog(lister);
			break;
		case R.id.toolbar_file_cut_to:
			StatisticsHelper.recordActionIdClick(curMode, 6, 1);
			FileOperator.CopyCutProcess(mProvider, true);
			FileOperator.openandroidDialog(lister);
			break;
		case R.id.toolbar_image_set_as_wallpaper:
			StatisticsHelper.recordActionIdClick(curMode, 16, 1);
			setAsWallpaper(lister);
			break;
		case R.id.toolbar_file_detail:
			StatisticsHelper.recordActionIdClick(curMode, 7, 1);
			// The file for the current id is resolved even for a multiple selection; more than one
			// selected item uses the provider-wide detail view instead.
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			if (mProvider.getMulResult().size() > 1) {
				ShowFileDetail.showDetail(mProvider, lister);
			} else {
				ShowFileDetail.showDetail(file, lister);
			}
			break;
		case R.id.toolbar_file_set_permission:
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			editPermission(lister, file);
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			break;
		case R.id.toolbar_file_rename:
			// 重命名
			StatisticsHelper.recordActionIdClick(curMode, 4, 1);
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			// The rename dialog is created and shown from its constructor; the selection is left
			// as it is.
			new RenameDlg(lister, file);
			break;
		case R.id.toolbar_file_unzip: {
			// 解压
			StatisticsHelper.recordActionIdClick(curMode, 9, 1);
			// The file is resolved before the selection is cleared, so clearing it cannot change
			// which archive is unpacked.
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			mProvider.deselectAll();
			mProvider.getLister().refresh();

			lister.decompressProcess(new File(file.getPath()));
			break;
		}
		case R.id.toolbar_file_zip:
			// 压缩
			StatisticsHelper.recordActionIdClick(curMode, 8, 1);

			// More than one selected item goes to batchZip; a single item goes through
			// bacthEachZip.
			if (mProvider.getMulResult().size() > 1) {
				ZipProgressTask.WorkMan.batchZip(lister, FileLister
						.getInstance().getCurrentFragment(), mProvider);
			} else {
				ZipProgressTask.WorkMan.bacthEachZip(lister, FileLister
						.getInstance().getCurrentFragment(), mProvider);
			}
			break;
		case R.id.toolbar_file_batch_each_zip:
			// 批量压缩器
			StatisticsHelper.recordActionIdClick(curMode, 48, 1);
			ZipProgressTask.WorkMan.bacthEachZip(lister, FileLister
					.getInstance().getCurrentFragment(), mProvider);
			break;
		case R.id.toolbar_file_send:
			// 发送
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			SendPopup.showMenu(lister, file);
			break;
		case R.id.toolbar_file_tag:
			// 标签&打标签
			StatisticsHelper.recordActionIdClick(curMode, 63, 1);

			if (mProvider instanceof FeLogicFileDataProvider) {
				FeLogicFileDataProvider feLogicFileDataProvider = (FeLogicFileDataProvider) mProvider;
				ArrayList<String> paths = new ArrayList<String>();
				// Selected indices are turned into paths before deselectAll, because the loop
				// reads getMulResult.
				for (Integer index : mProvider.getMulResult()) {
					paths.add(feLogicFileDataProvider.getPath(index));
				}
				mProvider.deselectAll();
				mProvider.getLister().refresh();
				TagManager.showAddFileToTagDialog(FileLister.getInstance(),
						paths);
			}
			break;
		case R.id.toolbar_file_add_safebox:
			// 添加到私密空间
			StatisticsHelper.recordActionIdClick(curMode, 38, 1);
			// If the safebox function is available the files are moved at once; otherwise a
			// purchase dialog is shown, direct when the store check passes, with an HD sku chosen
			// by FeUpdater.isHD.
			if (FeFunctionSwitch.checkFunctionAvailable(mProvider.mLister, 0)) {
				movetoSafebox();
			} else {
				if (PurchaseFactroy.canUse("google", mProvider.mLister)) {
					String skuId = "google_safebox";
					if (FeUpdater.isHD()) {
						skuId = "hd_google_safebox";
					}
					FeDialog.showDirectPurchaseDialog(
							((LegacyDataProviderBase) mProvider).mPageData,
							mProvider.mLister, R.string.tip,
							R.string.fe_direct_safebox_tip, skuId,
							FeFunctionSwitch.FE_FUNCTION_NAME.SAFEBOX.toString().toLowerCase(),
							"google", 0);
					// This break skips the deselect and refresh below, so the selection stays
					// while the direct purchase dialog is open.
					break;
				} else {
					FeDialog.showPurchaseDialog(
							((LegacyDataProviderBase) mProvider).mPageData,
							mProvider.mLister, R.string.tip,
							R.string.fe_shop_normal_tip, -1);
				}

			}
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			break;
		case R.id.toolbar_class_dlna_play:
			StatisticsHelper.recordActionIdClick(curMode, 10, 1);
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			ControlPointClient.binderServer(lister, file);
			break;
		case R.id.toolbar_file_network_share:
			StatisticsHelper.recordActionIdClick(curMode, 38, 1);
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			FileSharingMenuListener.showMenu(lister, file);
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			break;
		case R.id.toolbar_file_default_sharing_dir:
			StatisticsHelper.recordActionIdClick(curMode, 52, 1);
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			// Stores the selected item's path as the default sharing directory setting.
			FeApp.getSettings().setDefaultSharingDir(file.getPath());
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			break;
		case R.id.toolbar_file_install_all_apk:
			StatisticsHelper.recordActionIdClick(curMode, 53, 1);
			installAllApk(lister);
			break;
		case R.id.toolbar_file_disable_media_pic:
			StatisticsHelper.recordActionIdClick(curMode, 51, 1);
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			mediaPic(file, lister);
			break;
		case R.id.toolbar_file_openwith:
			// 其它软件打开
			StatisticsHelper.recordActionIdClick(curMode, 19, 1);
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			mProvider.deselectAll();
			mProvider.getLister().refresh();

			UnknowFileOpenListener.showMenu(lister, file);
			break;
		case R.id.toolbar_file_search_handler:
			StatisticsHelper.recordActionIdClick(curMode, 17, 1);
			// Looks up handlers for the selected file's extension.
			FormatChecker
					.startFindHandler(
							FileOperator.getExtendFileName(((FeLogicFileDataProvider) mProvider)
									.getWritableLogicFile(getCurrentId())),
							lister);
			break;
		case R.id.toolbar_file_create_shortcut:
			// 创建桌面快捷方式
			StatisticsHelper.recordActionIdClick(curMode, 20, 1);
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			Shortcut.createFolderShortcut(lister, file);
			break;
		case R.id.toolbar_file_open_in_new_tab:
			StatisticsHelper.recordActionIdClick(curMode, 35, 1);
			// Opens the selected item in a new pager tab; the selection is not cleared.
			PagerTabProvider
					.createNewFolderTab(((FeLogicFileDataProvider) mProvider)
							.getWritableLogicFile(getCurrentId()));
			break;
		case R.id.toolbar_file_create_network_short:
			// 创建网络快捷方式
			StatisticsHelper.recordActionIdClick(curMode, 54, 1);
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			createNetworkShort(lister, file);
			break;
		case R.id.toolbar_file_cancel:
			// Cancel only clears the selection and redraws.
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			break;
		case R.id.toolbar_file_send_via_bt:
			StatisticsHelper.recordActionIdClick(curMode, 12, 1);
			file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(getCurrentId());
			mProvider.deselectAll();
			mProvider.getLister().refresh();
			BtDeviceSelectListeners.showMenu(lister, file);
			break;
		case R.id.toolbar_paste_paste:
			StatisticsHelper.recordActionIdClick(curMode, 50, 1);
			FileOperator.PasteProcess(mProvider);
			break;
		case R.id.toolbar_paste_cancel:
			// Drops the held copy or cut files; the refresh goes through the FileLister singleton
			// rather than the provider's lister.
			FileOperator.releaseClipboard();
			FileLister.getInstance().refresh();
			break;
		}
	}

	/**
	 * Gates the backup on an SD card and a network connection, showing a message and returning
	 * early for each, before handing the selection to GCloud.
	 */
	private void sendFileToCloud() {
		if (!FeUtil.isHasSDCard()) {
			FeUtil.showToast(
					mProvider.getLister(),
					mProvider.getLister().getString(R.string.no_sdcard) + ", "
							+ mProvider.getLister().getString(R.string.backup_failed));
			return;
		}

		if (!NetworkUtil.isConnectedToNetwork(mProvider.getLister())) {
			NetworkUtil.showNetworkWarningIfPossibile(mProvider.getLister(),
					mProvider.getLister().getString(R.string.network_no_connection), null, null);
			return;
		}

		// APK pages hand a snapshot of the selected objects to cloudBackUpApk; every other page
		// passes the provider itself to cloudBackUpFile.
		if (mProvider instanceof ApkDataProvider) {
			PasteboardDataProvider pasteboardDataProvider = (PasteboardDataProvider) mProvider;
			Set<Object> apkList = pasteboardDataProvider.getSelectedDataSnapshot();
			GCloud.cloudBackUpApk(null, null, false, apkList);
		} else {
			GCloud.cloudBackUpFile(mProvider);
		}
		mProvider.deselectAll();
		// Refreshes the toolbar through the page data rather than refreshing the lister.
		mProvider.mPageData.refreshToolbar();
	}

	/**
	 * Shows a permission dialog for files of LocalRootFileDataProvider only; for any other
	 * provider it does nothing. Checkboxes are filled from the current permission string and the
	 * string is rebuilt from them on Apply.
	 */
	public static void editPermission(final FileLister lister,
			final FeLogicFile file) {

		if (file.getAttachedDataProvider() instanceof LocalRootFileDataProvider) {

			LinearLayout ll = (LinearLayout) lister.getLayoutInflater()
					.inflate(R.layout.file_permission, null);
			final CheckBox cbUserR = (CheckBox) ll.findViewById(R.id.user_r);
			final CheckBox cbUserW = (CheckBox) ll.findViewById(R.id.user_w);
			final CheckBox cbUserX = (CheckBox) ll.findViewById(R.id.user_x);

			final CheckBox cbGroupR = (CheckBox) ll.findViewById(R.id.group_r);
			final CheckBox cbGroupW = (CheckBox) ll.findViewById(R.id.group_w);
			final CheckBox cbGroupX = (CheckBox) ll.findViewById(R.id.group_x);

			final CheckBox cbAllR = (CheckBox) ll.findViewById(R.id.all_r);
			final CheckBox cbAllW = (CheckBox) ll.findViewById(R.id.all_w);
			final CheckBox cbAllX = (CheckBox) ll.findViewById(R.id.all_x);

			// The permission string is read as nine characters, owner, group and others, each r,
			// w, x. For "rwxr-x---" the owner boxes are all checked, group read and execute are
			// checked, and no box for others is checked. The string must have at least nine
			// characters for the reads below.
			String perm = RootShell.getPermission(new File(file.getPath()));
			L.dFrank(file.getPath() + " perm: " + perm);

			byte[] rwx = perm.getBytes();
			cbUserR.setChecked(!(rwx[0] == '-'));
			cbUserW.setChecked(!(rwx[1] == '-'));
			cbUserX.setChecked(!(rwx[2] == '-'));

			cbGroupR.setChecked(!(rwx[3] == '-'));
			cbGroupW.setChecked(!(rwx[4] == '-'));
			cbGroupX.setChecked(!(rwx[5] == '-'));

			cbAllR.setChecked(!(rwx[6] == '-'));
			cbAllW.setChecked(!(rwx[7] == '-'));
			cbAllX.setChecked(!(rwx[8] == '-'));

			// Rebuilds the nine-character string in the same order the boxes were read, so the
			// user, group and all positions line up both ways.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With every box checked except others write, the result is "rwxrwxr-x".
					byte[] perms = new byte[9];
					perms[0] = (byte) (cbUserR.isChecked() ? 'r' : '-');
					perms[1] = (byte) (cbUserW.isChecked() ? 'w' : '-');
					perms[2] = (byte) (cbUserX.isChecked() ? 'x' : '-');

					perms[3] = (byte) (cbGroupR.isChecked() ? 'r' : '-');
					perms[4] = (byte) (cbGroupW.isChecked() ? 'w' : '-');
					perms[5] = (byte) (cbGroupX.isChecked() ? 'x' : '-');

					perms[6] = (byte) (cbAllR.isChecked() ? 'r' : '-');
					perms[7] = (byte) (cbAllW.isChecked() ? 'w' : '-');
					perms[8] = (byte) (cbAllX.isChecked() ? 'x' : '-');

					RootShell.setPermission(new File(file.getPath()),
							new String(perms));
				}
			};

			// A null negative listener only dismisses the dialog; the change is applied only from
			// the positive button.
			new AlertDialog.Builder(lister).setTitle(file.getName()).setView(ll)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.apply,
							listener).show();
		}
	}

	private void createNetworkShort(final FileLister lister,
			final FeLogicFile file) {
		// which is the position of the tapped item, matched against FTP_SHARING_SHORTCUT and
		// WEB_SHARING_SHORTCUT.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case FTP_SHARING_SHORTCUT:
					Shortcut.createFtpSharingShortcut(lister, file);
					break;
				case WEB_SHARING_SHORTCUT:
					Shortcut.createWebSharingShortcut(lister, file);
					break;
				default:
					break;
				}
			}
		};
		new AlertDialog.Builder(lister)
				.setTitle(R.string.create_network_short)
				.setItems(
						MenuIds.toList(
								lister,
								new int[] { R.string.ftp_sharing_shortcut,
										R.string.web_sharing_shortcut }),
						listener).show();

	}

	/**
	 * 安装所有程序
	 * 
	 * @param lister
	 */
	private void installAllApk(final FileLister lister) {
		// Reads the current provider from the lister, not mProvider, and takes a snapshot so the
		// loop still sees the items after deselectAll.
		PasteboardDataProvider pasteboardDataProvider = (PasteboardDataProvider) lister
				.getCurrentProvider();
		Set<Object> set = pasteboardDataProvider.getSelectedDataSnapshot();
		mProvider.deselectAll();
		mProvider.getLister().refresh();
		for (Object obj : set) {
			FeLogicFile file = (FeLogicFile) obj;
			// Null entries are skipped; each other selected item's path is passed to
			// lister.installAllApk.
			if (file != null) {
				lister.installAllApk(new File(file.getPath()));
			}
		}
	}

	/**
	 * The file is resolved before the selection is cleared; the wallpaper is then set on a
	 * background task with a progress indicator.
	 */
	private void setAsWallpaper(final FileLister lister) {
		FeLogicFile file = ((FeLogicFileDataProvider) mProvider)
				.getWritableLogicFile(getCurrentId());
		mProvider.deselectAll();
		mProvider.getLister().refresh();

		File target = new File(file.getPath());
		new FeAsyncTask<File, Void, Boolean>(lister) {
			@Override
			protected Boolean doInBackground(File... params) {
				// Runs off the main thread; the boolean result picks the success or failure toast
				// in onPostExecute.
				return FeUtil.setSystemWallpaper(params[0], getActivity());
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				if (result)
					FeUtil.showToastSafeWay(R.string.operate_ok);
				else
					FeUtil.showToastSafeWay(R.string.operate_failed);
			}
		}.setShowProgress(true).execute(target);
	}

	private void removeFav() {
		// Only a favourites page removes favourites; anything else ignores the click.
		if (mProvider instanceof FavDataProvider) {
			new AlertDialog.Builder(mProvider.getLister())

			.setTitle(R.string.tip)

			.setMessage(R.string.alert_remove_bookmar_msg)

			.setNegativeButton(R.string.cancel, null)

			.setPositiveButton(R.string.Okay,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The selection is read when Okay is pressed, not when the dialog
							// opens; a null or empty selection returns without clearing or
							// refreshing.
							Set<Integer> indexs = mProvider.getMulResult();
							List<Bookmark> bms;

							if (indexs == null || indexs.isEmpty()) {
								return;
							}

							bms = new ArrayList<Bookmark>(indexs.size());
							final Iterator<Integer> ite = indexs.iterator();

							while (ite.hasNext()) {
								// Indices with no bookmark are skipped, so only bookmarks found
								// are removed.
								final Bookmark fb = FeBookmarkMgr
										.getBookmark(ite.next());

								if (fb != null)
									bms.add(fb);
							}

							FeBookmarkMgr.remove(bms);

							mProvider.deselectAll();

							mProvider.getLister().refresh();
						}
					}).show();
		}
	}

	/**
	 * Checks run in order: first use dialog, then sign-in, then network, and only then are files
	 * collected. Each failed check shows its own dialog or warning and stops.
	 */
	public void quicksend() {
		if (FeApp.getSettings().isQkFirstUse()) {
			FeDialog.isShowQkFirstDialog(mProvider.mPageData,
					mProvider.getLister());
		} else if (!FeLoginProcess.isUserSignIn(mProvider.getLister())) {
			FeDialog.showQkLoginDialog(mProvider.getLister());
		} else if (!NetworkUtil.isConnectedToNetwork(mProvider.getLister())) {
			NetworkUtil.showNetworkWarningIfPossibile(mProvider.getLister(),
					mProvider.getLister().getString(R.string.network_no_connection),
					null, null);
		} else {
			PasteboardDataProvider pasteProvider = ((PasteboardDataProvider) mProvider);
			Set<Object> objs = pasteProvider.getSelectedDataSnapshot();
			// An empty or null snapshot shows operate_failed.
			if (objs != null && objs.size() > 0) {
				if (mProvider instanceof PasteboardDataProvider) {
					List<FeLogicFile> files = new ArrayList<FeLogicFile>();
					for (Object object : objs) {
						// Only items of type 0 are sent. With three selected items of which one
						// has another type, two are sent and qk_folder_warning is shown; if none
						// are type 0 the method returns with the selection kept.
						if (((FeLogicFile) object).getType() == 0) {
							files.add(((FeLogicFile) object));
						}
					}
					if (files.size() < objs.size()) {
						FeUtil.showToastSafeWay(R.string.qk_folder_warning);
					}
					if (files.size() == 0) {
						return;
					}
					// The send page is pushed onto the fragment; if that throws, the selection is
					// cleared and the lister refreshed.
					try {
						mProvider.deselectAll();
						mProvider.mPageData.getFragment().pushPageData(
								new QkHandleSendPageData(files, 0));
					} catch (Exception e) {
						mProvider.deselectAll();
						mProvider.getLister().refresh();
					}

				} else {
					FeUtil.showToastSafeWay(R.string.operate_failed);
				}
			} else {
				FeUtil.showToastSafeWay(R.string.operate_failed);
			}
		}
	}

	// .nomedia files
	public void mediaPic(final FeLogicFile file, FileLister lister) {
		// Toggles a .nomedia file in the selected directory: an existing one is deleted with no
		// toast, a missing one is created with a success or error toast. The reboot notice is
		// shown in both cases.
		File media_file = new File(file.getPath(), ".nomedia");
		if (media_file.exists()) {
			media_file.delete();
		} else {
			try {
				media_file.createNewFile();
				FeUtil.showToast(lister, R.string.success);
			} catch (IOException e) {
				FeUtil.showToast(lister, R.string.error);
			}
		}
		new AlertDialog.Builder(lister).setTitle(R.string.info)
				.setMessage(R.string.reboot_requ).show();

	}

	/**
	 * 获取私密空间密码
	 * 
	 * @return
	 */
	public String getSafeboxPassword() {
		// Decodes the stored safebox password; if the decoder raises InvalidKeyException, the
		// stack trace is printed and null is returned.
		String safeBoxPassword = null;
		try {
			safeBoxPassword = AES.decode("AES_KEY_PLACEHOLDER", FeApp.getSettings()
					.getSafeBoxPassword());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return safeBoxPassword;
	}

	/**
	 * 加密文件并移动到指定的私密空间目录
	 * 
	 * @param objectFiles
	 * @param safeboxPath
	 */
	public void movetoSafeboxState(Set<Object> objectFiles, String safeboxPath) {
		// For each selected object, renames the item into safeboxPath under an encoded name, then
		// walks the moved tree to encode every name inside it. One success toast is shown for each
		// item that moved.
		for (Object objectFile : objectFiles) {
			FeLogicFile file = ((FeLogicFileDataProvider) mProvider)
					.getWritableLogicFile(objectFile);
			String dstName;
			// For type 0 the extension stays readable and only the base name is encoded. For
			// "photo.jpg" the base is "photo" and the result is the encoded "photo" followed by
			// "." and the extension. Other types, and names without a dot, are encoded whole.
			if (file.getType() == 0 && file.getName().contains(".")) {
				String dstType = "."
						+ FileOperator.getExtendFileName(file.getName());
				String dstNamsSafebox = file.getName().substring(0,
						file.getName().lastIndexOf("."));
				dstName = AES.encode4Filename("AES_KEY_PLACEHOLDER", dstNamsSafebox)
						+ dstType;
			} else {
				dstName = AES.encode4Filename("AES_KEY_PLACEHOLDER", file.getName());
			}
			// Same path as the rename target; it is the root for the tree walk below.
			File newFile = new File(safeboxPath + "/" + dstName);
			// If the rename fails, a toast is shown and the item is skipped, so its contents are
			// never walked.
			if (!file.renameTo(safeboxPath + "/" + dstName)) {
				FeUtil.showToast(FileLister.getInstance(),
						R.string.cannot_moveto_safebox);
				continue;
			}

			// addFirst with remove from the head makes this a stack, so the walk goes depth first;
			// a moved plain file has no listing and the loop ends at once.
			LinkedList<String> linkedList = new LinkedList<String>();
			linkedList.addFirst(newFile.getPath());
			while (!linkedList.isEmpty()) {
				String parent = linkedList.remove();
				File[] files = new File(parent).listFiles();
				if (files != null) {
					for (int i = files.length - 1; i >= 0; i--) {
						File f = files[i];
						// The parent path is given a trailing separator so the encoded name can be
						// appended directly.
						String curPath = f.getParentFile().getPath();
						if (!curPath.endsWith(File.separator)) {
							curPath += File.separator;
						}
						// Directories and names without a dot are encoded whole; a directory is
						// pushed under its new name so its children are listed from the renamed
						// path.
						if (f.isDirectory() || !f.getName().contains(".")) {
							String dstNamsSafebox = f.getName();
							dstName = AES.encode4Filename("AES_KEY_PLACEHOLDER",
									dstNamsSafebox);
							File renameFile = new File(curPath + dstName);
							f.renameTo(renameFile);
							linkedList.addFirst(renameFile.getPath());
						} else {
							// Files with a dot keep their extension readable and only the part
							// before the last dot is encoded, matching the top-level rule above.
							String dstType = "."
									+ FileOperator
											.getExtendFileName(f.getName());
							String dstNamsSafebox = f.getName().substring(0,
									f.getName().lastIndexOf("."));
							dstName = AES.encode4Filename("AES_KEY_PLACEHOLDER",
									dstNamsSafebox) + dstType;
							f.renameTo(new File(curPath + dstName));
						}

					}
				}
			}
			FeUtil.showToast(FileLister.getInstance(),
					R.string.moveto_safebox_success);
		}

	}

	/**
	 * 加密文件到私密空间
	 */
	public void movetoSafebox() {
		// A null or empty password stops the move with a prompt to set up the safebox.
		String safeBoxPassword = getSafeboxPassword();
		if (safeBoxPassword == null || "".equals(safeBoxPassword)) {
			FeUtil.showToast(FileLister.getInstance(),
					R.string.login_safebox_prompt_message);
			return;
		} else {
			Set<Object> objectFiles = ((PasteboardDataProvider) mProvider)
					.getSelectedDataSnapshot();
			// The target folder follows the page type: music, photos and pictures, local video, or
			// the other folder for anything else.
			if (mProvider instanceof MusicDataProvider) {
				movetoSafeboxState(objectFiles, FeUtil.getSafeBoxMusicName());
			} else if (mProvider instanceof PhotosDataProvider
					|| mProvider instanceof PicturesDataProvider) {
				movetoSafeboxState(objectFiles,
						FeUtil.getSafeBoxImagesDirName());
			} else if (mProvider instanceof LocalVideoDataProvider) {
				movetoSafeboxState(objectFiles, FeUtil.getSafeBoxVideoName());
			} else {
				movetoSafeboxState(objectFiles, FeUtil.getSafeBoxOtherDirName());
			}
		}
	}

	/**
	 * Send menu for one file; some entries use the file passed in, others use the whole current
	 * selection from getFiles.
	 */
	public static class SendPopup {
		/**
		 * Shared static menu: positions 0, 1, 4, 5 and 6 are set to -1 or restored by resetIds,
		 * and 2 and 3 are never changed. Because the array is shared, each change lasts until the
		 * next resetIds call.
		 */
		static int[] IDS = { R.string.send_via_bt, R.string.nfc_tapping,
				R.string.sendWifi, R.string.send_wifi_below_5_0_2,
				R.string.wifi_direct, R.string.share, R.string.ishare, };

		FeLogicFile file;

		SendPopup(FeLogicFile file) {
			this.file = file;
		}

		/**
		 * resetIds must run before the items are built. The tapped position is later looked up in
		 * a list built from the same IDS array, so both must keep the same order and length to
		 * reach the right case.
		 */
		static void showMenu(final Context context, final FeLogicFile file) {
			resetIds(context);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new SendPopup(file).onMenuClick(context, (ArrayToArrayList
							.toList(IDS)), which);
				}
			};
			new AlertDialog.Builder(context).setTitle(R.string.send)
					.setItems(MenuIds.toList(context, IDS), listener).show();
		}

		@SuppressLint("NewApi")
		static void resetIds(Context context) {
			if (FeApp.isWifiP2pSupported()) {
				IDS[4] = R.string.wifi_direct;
			} else {
				IDS[4] = -1;
			}
			if (PhoneDevices.isSupportNFC(context)) {
				IDS[1] = R.string.nfc_tapping;
			} else {
				IDS[1] = -1;
			}
			if (BluetoothAdapter.getDefaultAdapter() != null) {
				IDS[0] = R.string.send_via_bt;
			} else {
				IDS[0] = -1;
			}
			// getFiles returns null when the current provider is not file-based; that case counts
			// as having no directory.
			Set<File> files = getFiles();
			boolean hasDir = false;
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory())
						hasDir = true;
				}
			}
			if (hasDir) {
				IDS[0] = -1;
				IDS[5] = -1;
				IDS[6] = -1;
			} else {
				IDS[5] = R.string.share;
				IDS[6] = R.string.ishare;
			}
		}


		/**
		 * Acts only when the context is a FileLister; after any entry, even one that hits default,
		 * the current provider's selection is cleared and its lister refreshed.
		 */
		public void onMenuClick(Context context, ArrayList<Integer> menuIds,
				int which) {
			if (context instanceof FileLister) {
				FileLister lister = (FileLister) context;
				int curMode = lister.getCurrentProvider().getHandleMode();
				// The position is turned back into a string resource id, so the cases match
				// resource ids, not positions.
				switch (menuIds.get(which)) {
				case R.string.nfc_tapping:
					Intent i = new Intent();
					// The path is passed as the intent data to TapProcessActivity.
					i.setData(Uri.parse(file.getPath()));
					i.setClass(lister, TapProcessActivity.class);
					lister.startActivity(i);
					break;

				case R.string.send_via_bt:
					StatisticsHelper.recordActionIdClick(curMode, 12, 1);
					BtDeviceSelectListeners.showMenu(lister, file);
					break;
				case R.string.sendWifi:
					// WiFi发送
					StatisticsHelper.recordActionIdClick(curMode, 13, 1);
					// This Wi-Fi send uses every selected file from getFiles, not only the file
					// this popup was built for.
					if (!NetworkUtil
							.isConnectedToNetwork(FileLister.getInstance())) {
						NetworkUtil.showNetworkWarningIfPossibile(FileLister
								.getInstance(),
								FileLister.getInstance().getString(
										R.string.network_no_connection), null,
								null);
					} else {
						WiFiSearchListener.showMenu(FileLister.getInstance(),
								getFiles());
					}
					break;
				case R.string.wifi_direct:
					StatisticsHelper.recordActionIdClick(curMode, 11, 1);
					// If building the URI throws NullPointerException, a toast is shown and the
					// dialog below still opens with a null URI.
					Uri uri = null;
					try {
						uri = Uri.fromFile(new File(file.getPath()));
					} catch (NullPointerException e) {
						e.printStackTrace();
						FeUtil.showToastSafeWay(R.string.wifi_p2p_file_not_exists);
					}
					// The receiver's send-app flag is set to false before the dialog opens.
					FeApp.getWifiP2p().getWifiP2pReceiver().setSendApp(false);
					WifiDirectListener.showDialog(lister, uri);
					break;
				case R.string.send_wifi_below_5_0_2:
					// WiFi发送（低版本）
					StatisticsHelper.recordActionIdClick(curMode, 33, 1);
					if (!NetworkUtil
							.isConnectedToNetwork(FileLister.getInstance())) {
						NetworkUtil.showNetworkWarningIfPossibile(FileLister
								.getInstance(),
								FileLister.getInstance().getString(
										R.string.network_no_connection), null,
								null);
					} else {
						// The finder is passed twice to the progress task, in both argument
						// positions.
						WiFiSendServiceFinder wifiFinder = new WiFiSendServiceFinder(
								getFiles(), lister);
						new FindServerProgressTask(lister, wifiFinder,
								wifiFinder).execute();
					}
					break;

				case R.string.share:
					// Shares only the popup's own file, not the whole selection.
					StatisticsHelper.recordActionIdClick(curMode, 15, 2);
					FeUtil.startShareMediaActivity(new File(file.getPath()),
							lister, false);
					break;
				case R.string.ishare:
					// upload to the file-share server, which answers a share code
					iShareUtil.uploadProcess(lister, new File(file.getPath()));
					break;
				default:
					break;
				}
				FileLister.getInstance().getCurrentProvider().deselectAll();
				FileLister.getInstance().getCurrentProvider().getLister()
						.refresh();
			}
		}

		/**
		 * Reads the selection of the current fragment's provider. Null logical files are skipped,
		 * and the HashSet keeps one entry per path.
		 */
		private static Set<File> getFiles() {

			LegacyDataProviderBase dp = (LegacyDataProviderBase) FileLister
					.getInstance().getCurrentFragment().getCurrentProvider();
			if (!(dp instanceof FeLogicFileDataProvider)) {
				return null;
			}
			FeLogicFileDataProvider fdp = (FeLogicFileDataProvider) dp;

			Set<Integer> sels = dp.getMulResult();
			Set<File> files = new HashSet<File>();
			FeLogicFile ff;
			Iterator<Integer> ite = sels.iterator();

			while (ite.hasNext()) {
				ff = fdp.getWritableLogicFile(ite.next().intValue());

				if (ff != null)
					files.add(new File(ff.getPath()));
			}

			return files;
		}

	}

}
