/*
 * Backs up selected files, or apps with an optional data zip for root users, to cloud storage, and
 * restores them. Each job runs on its own thread and is tied to a progress notification. A backup
 * first asks the server, through GCloudNetWork.sendBackUpMsg, for an object name, an id and a
 * storage kind, then uploads the file through CloudUploadFile and reports success; apps also send
 * their icon and pictures may send a thumbnail. A restore downloads each item into a directory,
 * and for apps passes the APK to installApk. Jobs share the static counter notificationId and the
 * maps notifications and downloadStreams, all keyed by that id, so cancleNotification and
 * closeDownLoad can stop a job from outside its thread.
 */
package obbetra.fpuemclgs.dataprovider.GCloud;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.util.SparseArray;
import org.json.JSONObject;

import com.valvolio.functionswitchcenter.FeFunctionSwitch;
import com.valvolio.quicksend.ProgressListenerInputStream;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeDataProvider;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.FeLogicFileFactory;
import obbetra.fpuemclgs.dataprovider.GCloud.vo.VOCloudBackUpApp;
import obbetra.fpuemclgs.dataprovider.GCloud.vo.VOCloudBackUpType;
import obbetra.fpuemclgs.dataprovider.base.PasteboardDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.compress.CompressedPackageDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.doc.DocDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.downloader.FileDownloaderProvider;
import obbetra.fpuemclgs.dataprovider.clss.ebook.EbookDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.music.MusicDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.photos.PhotosDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.pic.classification.pictures.PicturesDataProvider;
import obbetra.fpuemclgs.dataprovider.clss.video.localvideo.LocalVideoDataProvider;
import obbetra.fpuemclgs.login.FeLoginActiviy;
import obbetra.fpuemclgs.login.FeLoginProcess;
import obbetra.fpuemclgs.notificationbar.NotificationProgress;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.thumbnail.ThumbnailUtils;
import obbetra.fpuemclgs.util.CloudUploadFile;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FePackage;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;
import obbetra.fpuemclgs.util.RootShell;

@SuppressLint("SdCardPath")
public class GCloud {

	/**
	 * Upload folder names that group backed-up objects by kind; getFolder maps a data provider to
	 * one of them.
	 */
	public static final String folderPic = "pic";
	public static final String folderDoc = "doc";
	public static final String folderZip = "zip";
	public static final String folderDownload = "download";
	public static final String folderApp = "app";
	public static final String folderAudio = "audio";
	public static final String folderVideo = "video";
	/**
	 * Upload folders for an app's data zip and for the icon or picture thumbnail; used only inside
	 * this class.
	 */
	private static final String folderData = "data";
	private static final String folderThumb = "thumb";
	/**
	 * Set from the FileLister activity when a backup starts, or lazily by getApkPackageInfo, and
	 * then read on worker threads for app labels, icons and archive info.
	 */
	private static PackageManager pm = null;
	/**
	 * Bucket passed to every upload in sendFileToStorage.
	 */
	private static String bucketName = "gkcloud";
	/**
	 * Each job starter increments this before use, so every job gets a fresh id for its
	 * notification, pending intents and stream entry.
	 */
	static int notificationId = 273;
	/**
	 * Notifications of jobs keyed by notification id; the job starters create the map lazily and
	 * register each new notification before its thread starts.
	 */
	public static SparseArray<NotificationProgress> notifications = null;
	/**
	 * Download streams of restore jobs keyed by notification id, so closeDownLoad can close the
	 * one a job is reading.
	 */
	public static SparseArray<InputStream> downloadStreams = null;
	public static SparseArray<InputStream> offlineStreams = null;
	/**
	 * Extension of the thumbnail files that writeIconToSdCard writes.
	 */
	private static final String ext = ".png";
	/**
	 * Only pictures larger than 20 * 1000 = 20000 bytes get a thumbnail; a 25000-byte photo gets
	 * one, a 20000-byte photo does not.
	 */
	private static final long thumbMinSize = 20 * 1000;

	/**
	 * Returns true only when a user is signed in and the device is online. Otherwise it shows the
	 * login dialog (passing bundle on) or a network warning and returns false.
	 */
	public static boolean GCloudCheck(Bundle bundle) {
		final FileLister fe = FileLister.getInstance();
		if (!FeLoginProcess.isUserSignIn(fe)) {
			FeDialog.showLoginDialog(fe, fe.getString(R.string.GCloud),
					fe.getString(R.string.GCloud_login_tip), bundle);
			return false;
		} else {
			if (!NetworkUtil.isConnectedToNetwork(fe)) {
				NetworkUtil.showNetworkWarningIfPossibile(fe,
						fe.getString(R.string.network_no_connection), null,
						null);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the stored token, or an empty string after showing the login dialog when no user is
	 * signed in. The backup threads call it only after GCloudCheck has already passed.
	 */
	public static String getToken() {
		String token = "";
		if (!FeLoginProcess.isUserSignIn(FileLister.getInstance())) {
			final FileLister fe = FileLister.getInstance();
			FeDialog.showLoginDialog(fe, fe.getString(R.string.GCloud),
					fe.getString(R.string.GCloud_login_tip), null);
		} else {
			token = FeApp.getSettings().getFeToken();
		}
		return token;
	}

	/**
	 * Has two modes. With needBackUpToLocal false, the FeLogicFile entries of apkList are uploaded
	 * as they are. With it true, items are indexes into list, each app is first exported by
	 * FePackage.backupApp into a temporary directory and then uploaded, and getAppData may add its
	 * data zip.
	 */
	public static void cloudBackUpApk(final List<ApplicationInfo> list,
			final Set<Integer> items, final boolean needBackUpToLocal,
			final Set<Object> apkList) {
		if (GCloudCheck(null)) {
			final FileLister fe = FileLister.getInstance();
			FeUtil.showToast(fe, R.string.cloud_back_up_start);
			notificationId++;
			pm = fe.getPackageManager();
			if (notifications == null)
				notifications = new SparseArray<NotificationProgress>();
			// These checks run after the id is taken and the package manager is cached, so an
			// early return leaves notificationId advanced but shows no notification.
			if (!needBackUpToLocal) {
				if (apkList == null || apkList.size() == 0) {
					return;
				}
			} else if (items == null || items.size() > list.size()) {
				return;
			}
			// Created and registered on the calling thread before the worker starts, so
			// cancleNotification can already find it by id.
			final NotificationProgress notificationProgress = createNotification(
					notificationId, FileLister.getInstance(), FileLister
							.getInstance().getString(
									R.string.cloud_back_up_wait), "");
			notificationProgress.showLoading();
			notifications.append(notificationId, notificationProgress);
			// Everything below runs off the calling thread. An exception anywhere in the loop
			// lands in the catch, which marks the whole job failed unless the notification has
			// already finished.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						String token = getToken();
						// num also counts zero-length files that are skipped, so a title such as
						// "3/5 name" gives the item's position among the files.
						int num = 0;
						String errorFilesNames = "";
						if (!needBackUpToLocal) {
							for (final Object apk : apkList) {
								if (apk != null) {
									if (apk instanceof FeLogicFile) {
										final FeLogicFile file = (FeLogicFile) apk;
										num++;
										// Zero-length files are not uploaded. Their names are
										// collected space-separated, e.g. "a.apk b.apk", and
										// reported after the loop together with the failure
										// string.
										if (file.length() == 0) {
											if (TextUtils
													.isEmpty(errorFilesNames)) {
												errorFilesNames = file.getName();
											} else {
												errorFilesNames = errorFilesNames
														+ " " + file.getName();
											}
											continue;
										}
										notificationProgress
												.changeContextTitle(String
														.valueOf(num)
														+ "/"
														+ apkList.size()
														+ " "
														+ file.getName());
										notificationProgress.setFinish(false);
										// Only the last entry of the set turns on showFinish for
										// the notification.
										if (num == apkList.size()) {
											notificationProgress
													.setShowFinish(true);
										}
										// The upload is synchronous, so the next file starts only
										// after this call returns or throws.
										backUpToCloud(file.getPath(), token,
												notificationProgress,
												folderApp, needBackUpToLocal,
												errorFilesNames);
									}
								}
							}
						} else {
							// All exports of the job share this temporary directory. A null result
							// ends the thread without any failure message on the notification.
							File temporaryFile = GCloudDirs
									.getTemporaryFile();
							if (temporaryFile == null) {
								return;
							}
							for (int index : items) {
								// A job stopped (cancelled or failed) before an app starts ends the
								// loop; a finished upload of the app before does not.
								if (CloudUploadFile.isShunDown(notificationProgress.getId())) {
									return;
								}
								final ApplicationInfo ai = list.get(index);
								num++;
								notificationProgress
										.changeContextTitle(String.valueOf(num)
												+ "/"
												+ items.size()
												+ " "
												+ pm.getApplicationLabel(ai));
								notificationProgress.setFinish(false);
								// A false result from the export throws, which sends the job to
								// the failure path in the catch.
								boolean success = FePackage.backupApp(ai, pm,
										temporaryFile.getPath());
								if (!success) {
									throw new Exception(
											"back up to local fail");
								}
								// A notification that finished while the app was exporting (for
								// example after a cancel) ends the job before the upload.
								if (notificationProgress.hasFinish()) {
									return;
								}
								// The uploaded path is the temporary directory plus FePackage's
								// backup file name for this app.
								String fileName = FePackage.getBackupFileName(
										ai, pm);
								if (num == items.size()) {
									notificationProgress.setShowFinish(true);
								}
								String path = temporaryFile.getPath()
										+ File.separator + fileName;
								backUpToCloud(path, token,
										notificationProgress, folderApp,
										needBackUpToLocal, errorFilesNames);
							}
						}
						// After the loop, a non-empty list of skipped names replaces the title
						// with those names and the failure text, clears the bar and finishes the
						// notification.
						if (!TextUtils.isEmpty(errorFilesNames)) {
							notificationProgress.changeContextTitle(errorFilesNames
									+ " "
									+ fe.getString(R.string.cloud_back_up_fail));
							notificationProgress.changeProgress(0, 0);
							notificationProgress.notificaionFinish();
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (!notificationProgress.hasFinish()) {
							changeNotificaionOnFailBakUp(notificationProgress);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Checks run in order and a later match overwrites an earlier one. Providers matching none of
	 * them (the folder pages) get the folder "other".
	 */
	private static String getFolder(FeDataProvider mProvider) {
		String out = "other";
		if (mProvider instanceof LocalVideoDataProvider) {
			out = folderVideo;
		}
		if (mProvider instanceof MusicDataProvider) {
			out = folderAudio;
		}
		if (mProvider instanceof DocDataProvider
				|| mProvider instanceof EbookDataProvider) {
			out = folderDoc;
		}
		if (mProvider instanceof PhotosDataProvider
				|| mProvider instanceof PicturesDataProvider) {
			out = folderPic;
		}
		if (mProvider instanceof LocalVideoDataProvider) {
			out = folderVideo;
		}
		if (mProvider instanceof CompressedPackageDataProvider) {
			out = folderZip;
		}
		if (mProvider instanceof FileDownloaderProvider) {
			out = folderDownload;
		}
		return out;
	}

	/**
	 * Only pasteboard providers take part; any other provider returns without a message. The
	 * selection is read once, before the worker thread starts.
	 */
	public static void cloudBackUpFile(final FeDataProvider mProvider) {
		if (mProvider instanceof PasteboardDataProvider) {
			if (GCloudCheck(null)) {
				final FileLister fe = FileLister.getInstance();
				FeUtil.showToast(fe, R.string.cloud_back_up_start);
				// The folder is chosen once for the provider, so every file of the selection goes
				// to the same upload folder.
				final String folder = getFolder(mProvider);
				PasteboardDataProvider pasteboardDataProvider = (PasteboardDataProvider) mProvider;
				final Set<Object> list = pasteboardDataProvider
						.getSelectedDataSnapshot();
				notificationId++;
				pm = fe.getPackageManager();
				if (notifications == null)
					notifications = new SparseArray<NotificationProgress>();
				// An empty selection returns after the id has been taken, so no notification is
				// shown.
				if (list.size() == 0) {
					return;
				}
				final NotificationProgress notificationProgress = createNotification(
						notificationId, fe,
						fe.getString(R.string.wait_title), "");
				notificationProgress.showLoading();
				notifications.append(notificationId, notificationProgress);
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							String errorFilesNames = "";
							String token = getToken();
							int num = 0;
							for (Object object : list) {
								// Checked before each file, so a job that was shut down by a
								// cancel or an earlier failure stops before its next file.
								if (CloudUploadFile.isShunDown(notificationProgress.getId())) {
									return;
								}
								if (object instanceof FeLogicFile) {
									final FeLogicFile file = (FeLogicFile) object;
									num++;
									if (file.length() == 0) {
										if (TextUtils.isEmpty(errorFilesNames)) {
											errorFilesNames = file.getName();
										} else {
											errorFilesNames = errorFilesNames
													+ " " + file.getName();
										}
										continue;
									}
									String fileName = file.getName();
									notificationProgress.changeContextTitle(String
											.valueOf(num)
											+ "/"
											+ list.size()
											+ " "
											+ fileName);
									notificationProgress.setFinish(false);
									if (num == list.size()) {
										notificationProgress.setShowFinish(true);
									}
									String path = file.getPath();
									// Passes needBackUpToLocal as false, so a file backup never
									// carries a data zip.
									backUpToCloud(path, token,
											notificationProgress, folder,
											false, errorFilesNames);
								}
							}
							if (!TextUtils.isEmpty(errorFilesNames)) {
								notificationProgress.changeContextTitle(errorFilesNames
										+ " "
										+ fe.getString(R.string.cloud_back_up_fail));
								notificationProgress.changeProgress(0, 0);
								notificationProgress.notificaionFinish();
							}
						} catch (Exception e) {
							e.printStackTrace();
							if (!notificationProgress.hasFinish()) {
								changeNotificaionOnFailBakUp(notificationProgress);
							}
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Stops the uploads of the notification's job and shows it failed.
	 */
	public static void changeNotificaionOnFailBakUp(
			NotificationProgress notificationProgress) {
		CloudUploadFile.shunDown(notificationProgress.getId());
		notificationProgress.changeContextTitle(FileLister.getInstance()
				.getString(R.string.cloud_back_up_fail));
		notificationProgress.changeProgress(0, 0);
		notificationProgress.notificaionFinish();
		// The toast is posted to the UI thread, because callers run on worker threads, and only
		// while a FileLister instance exists.
		if (FileLister.getInstance() != null) {
			FileLister.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					FeUtil.showToast(FileLister.getInstance(),
							R.string.cloud_back_up_fail);
				}
			});
		}
	}

	/**
	 * With needCancleUpload true, it also shuts down the job's uploads and closes its stored
	 * download stream before removing the notification.
	 */
	public static void cancleNotification(int notificationId,
			boolean needCancleUpload) {
		if (needCancleUpload) {
			CloudUploadFile.shunDown(notificationId);
			closeDownLoad(notificationId);
		}
		// The notification is cancelled and dropped from the map only if it is still registered
		// under this id.
		if (notifications.get(notificationId) != null) {
			notifications.get(notificationId).cancel();
			notifications.remove(notificationId);
		}
	}

	/**
	 * A path that does not exist does nothing and returns normally. The server request carries the
	 * data zip's length, or 0 when there is none.
	 */
	private static void backUpToCloud(String path, String token,
			NotificationProgress notificationProgress, String folder,
			boolean needBackUpToLocal, String errorFileNames) throws Exception {
		File f = new File(path);
		if (f.exists()) {
			PackageInfo packageInfo = null;
			ApplicationInfo appinfo = null;
			FeLogicFile appData = null;
			// Only app backups read package info from the archive and look for a data zip; other
			// folders send null package and app info.
			if (folder.equals(folderApp)) {
				packageInfo = getApkPackageInfo(path);
				appinfo = packageInfo.applicationInfo;
				appData = getAppData(needBackUpToLocal, packageInfo.packageName);
			}
			JSONObject response;
			if (appData != null) {
				response = GCloudNetWork.sendBackUpMsg(f, token,
						packageInfo, appinfo, pm, folder, appData.length());
			} else {
				response = GCloudNetWork.sendBackUpMsg(f, token,
						packageInfo, appinfo, pm, folder, 0);
			}
			// A job that finished or was cancelled while the request was in flight skips the
			// upload.
			if (!notificationProgress.hasFinish()) {
				connectServer(response, f, notificationProgress, token,
						appinfo, folder, needBackUpToLocal, errorFileNames,
						appData);
			}
		}
	}

	/**
	 * Builds two PendingIntents to GCloudNotificationActivity: the content intent for a tap
	 * carries needShowDialog true and the directory, and the delete intent carries false.
	 */
	private static NotificationProgress createNotification(int id,
			Context context, String contexnTitle, String fileDirPath) {
		Intent contentIntent = new Intent(context,
				GCloudNotificationActivity.class);
		contentIntent.putExtra("notificationId", id);
		contentIntent.putExtra("needShowDialog", true);
		contentIntent.putExtra("fileDirPath", fileDirPath);
		PendingIntent contentPendingIntent = PendingIntent.getActivity(context,
				id, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent deleteIntent = new Intent(context,
				GCloudNotificationActivity.class);
		deleteIntent.putExtra("notificationId", id);
		deleteIntent.putExtra("needShowDialog", false);
		// The request codes id and id * 2 keep the two intents of one job apart, e.g. id 274 gives
		// 274 and 548. FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
		PendingIntent delete = PendingIntent.getActivity(context, id * 2,
				deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationProgress notification = new NotificationProgress(id,
				R.drawable.img_gcloud_notification, contexnTitle, "",
				contentPendingIntent, delete, context);
		notification.startNotification();
		return notification;
	}

	/**
	 * Status 200 goes on to the upload, and a null response or any other unlisted status throws so
	 * the caller's catch fails the job.
	 */
	private static void connectServer(JSONObject response, File file,
			NotificationProgress notificationProgress, String token,
			ApplicationInfo appinfo, String folder, boolean needBackUpToLocal,
			String errorFileNames, FeLogicFile apkData) throws Exception {
		FeLogicFile feFile = FeLogicFileFactory.getFeLogicFile(file.getPath());
		if (response == null) {
			throw new Exception();
		} else {
			int status = response.getInt("Status");
			switch (status) {
			case 200:
				sendFile(folder, response, feFile, notificationProgress,
						token, appinfo, needBackUpToLocal, errorFileNames,
						apkData);
				break;

			// Statuses 403 and 400 show a dialog, then shut down the job's uploads and mark it
			// failed without throwing.
			case 403:
				showReLoginDialog();
				changeNotificaionOnFailBakUp(notificationProgress);
				break;
			case 400:
				showBuySpaceDialog();
				changeNotificaionOnFailBakUp(notificationProgress);
				break;
			default:
				throw new Exception();
			}
		}
	}

	/**
	 * The token and username are cleared before the dialog appears, so the user is signed out even
	 * if the dialog is dismissed. The Login button opens the login activity with request code 321.
	 */
	private static void showReLoginDialog() {
		final FileLister fe = FileLister.getInstance();
		fe.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FileExpertSettings settings = FeApp.getSettings();
				settings.setFeToken("");
				settings.setUsername("");
				org.holoeverywhere.app.AlertDialog.Builder buiilder = new AlertDialog.Builder(
						fe);
				buiilder.setTitle(R.string.warning).setMessage(
						R.string.relogin_warn);
				buiilder.setPositiveButton(R.string.cancel, null);
				buiilder.setNegativeButton(R.string.login,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setClass(fe, FeLoginActiviy.class);
								fe.startActivityForResult(intent, 321);
							}
						});
				buiilder.create().show();
			}
		});

	}

	/**
	 * Offers more storage space through the shop unless the user rating is 3.
	 */
	private static void showBuySpaceDialog() {
		final FileLister fe = FileLister.getInstance();
		fe.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				org.holoeverywhere.app.AlertDialog.Builder buiilder = new AlertDialog.Builder(
						fe);
				buiilder.setTitle(R.string.warning).setMessage(
						R.string.space_warn);
				// For rating 3 the dialog gets no buttons at all, only its title and message.
				if (FeFunctionSwitch.getUserRating() != 3) {
					buiilder.setNegativeButton(R.string.GCloud_more_volume,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									FileLister lister = FileLister
											.getInstance();
									FeUtil.goToShop(
											lister.getCurrentPageData(),
											lister);
								}
							});
					buiilder.setPositiveButton(R.string.cancel, null);
				}
				buiilder.create().show();
			}
		});

	}

	/**
	 * The bar's maximum sums every part to be sent, e.g. APK 5000000 + icon 12000 + data zip
	 * 300000 = 5312000 bytes. The parts go in the order data zip, thumbnail, main file, and each
	 * finished part is added to the history length.
	 */
	private static void sendFile(String folder, JSONObject response,
			FeLogicFile feFile, NotificationProgress notificationProgress,
			String token, ApplicationInfo appinfo,
			boolean needBackUpToLocal, String errorFileNames,
			FeLogicFile appData) throws Exception {
		String objectName = response.getString("ObjectName");
		String id = response.getString("Id");
		int storage = response.getInt("Storage");
		// For app backups the icon is rendered to PNG bytes and sent as the thumbnail, with the
		// data zip first when one exists.
		if (folder.equals(folderApp)) {
			Drawable icon = pm.getApplicationIcon(appinfo);
			byte[] data = drawableToByte(icon);
			if (appData == null)
				notificationProgress.setMaxLength(feFile.length() + data.length);
			else {
				notificationProgress.setMaxLength(feFile.length() + data.length
						+ appData.length());
				sendAppData(notificationProgress, appData, id, objectName,
						storage);
			}
			sendThumb(notificationProgress, data, id, objectName, storage);
		} else if (folder.equals(folderPic) && feFile.length() > thumbMinSize) {
			Bitmap bitmap = ThumbnailUtils.createImageThumbnailThrowErrorOrException(
					FileLister.getInstance(), feFile.getPath(), 1);
			byte[] data = bitmapToByte(bitmap);
			notificationProgress.setMaxLength(feFile.length() + data.length);
			sendThumb(notificationProgress, data, id, objectName, storage);
		} else {
			notificationProgress.setMaxLength(feFile.length());
		}
		sendFileToStorage(feFile, notificationProgress, folder, objectName,
				storage);
		// The notification's finish flag decides the result: when it is set, the backup is
		// reported to the server under its id; otherwise the notification is dropped and an
		// upload-failure toast is shown.
		if (notificationProgress.hasFinish()) {
			GCloudNetWork.successBackUp(token, id, notificationProgress,
					folder, errorFileNames);
		} else {
			notificationProgress.cancel();
			FeUtil.showToast(FileLister.getInstance(), R.string.upload_fail);
		}
	}

	/**
	 * Returns a data zip from RootBackUpRestore only when the app is exported locally, the
	 * data-backup setting is on and root commands can run. Otherwise it returns null, meaning no
	 * data part.
	 */
	private static FeLogicFile getAppData(boolean needBackUpToLocal,
			String packageName) throws Exception {
		FeLogicFile out = null;
		if (needBackUpToLocal
				&& FeApp.getSettings().getGcloudBackupData()
				&& RootShell.canExecRoot()) {
			out = new RootBackUpRestore().getZipData(packageName);
		}
		return out;
	}

	/**
	 * Uploads the zip under the same object name in the data folder, then adds its length so the
	 * progress of the next part starts after it.
	 */
	private static void sendAppData(
			NotificationProgress notificationProgress, FeLogicFile appData,
			String name, String objectName, int storage) throws Exception {
		sendFileToStorage(appData, notificationProgress, folderData, objectName,
				storage);
		notificationProgress.addHistoryLength(appData.length());
	}

	/**
	 * Writes the bytes to a cache file named after the server id plus ".png", uploads it to the
	 * thumb folder and adds its length to the progress.
	 */
	private static void sendThumb(NotificationProgress notificationProgress,
			byte[] bitmap, String name, String objectName, int storage)
			throws Exception {
		FeLogicFile picThumb = writeIconToSdCard(bitmap, name);
		sendFileToStorage(picThumb, notificationProgress, folderThumb,
				objectName, storage);
		notificationProgress.addHistoryLength(picThumb.length());
	}

	/**
	 * Draws the drawable at its intrinsic size into a bitmap, using ARGB_8888 unless it is opaque
	 * (then RGB_565), and encodes it as PNG. A null drawable gives null.
	 */
	private static byte[] drawableToByte(Drawable drawable) {
		byte[] data = null;
		if (drawable != null) {
			Bitmap bitmap = Bitmap
					.createBitmap(
							drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight(),
							drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
									: Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			drawable.draw(canvas);
			data = bitmapToByte(bitmap);
		}
		return data;
	}

	/**
	 * PNG is lossless, so the quality argument of 100 does not change the output.
	 */
	private static byte[] bitmapToByte(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * The storage kind returned by the server picks the uploader. Any other value uploads nothing
	 * and returns normally. Uploads are keyed by the notification id so CloudUploadFile.shunDown
	 * can stop them.
	 */
	private static void sendFileToStorage(FeLogicFile feFile,
			NotificationProgress notificationProgress, String folder,
			String objectName, int storage) throws Exception {
		switch (storage) {
		case GCloudNetWork.S3:
			CloudUploadFile.uploadFileToS3(feFile, null, null,
					notificationProgress, objectName, bucketName, folder,
					notificationProgress.getId());
			break;
		case GCloudNetWork.SNDA:
			CloudUploadFile.uploadFileToSNDA(feFile, null,
					notificationProgress, objectName, bucketName, folder,
					notificationProgress.getId());
			break;
		default:
			break;
		}
	}

	/**
	 * A file already there with the same id is overwritten.
	 */
	private static FeLogicFile writeIconToSdCard(byte[] datas, String id)
			throws Exception {
		File iconDirFile = GCloudDirs.getThumbIcon();// local cache dir
		File iconFile = new File(iconDirFile, id + ext);
		FileOutputStream out = new FileOutputStream(iconFile);
		out.write(datas);
		out.close();
		return FeLogicFileFactory.getFeLogicFile(iconFile.getPath());
	}

	/**
	 * Falls back to the current FileLister's package manager when the cached one is not set yet.
	 */
	private static PackageInfo getApkPackageInfo(String path) {
		if (pm == null) {
			pm = FileLister.getInstance().getPackageManager();
		}
		return pm.getPackageArchiveInfo(path,
				PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
	}

	/**
	 * Asks for confirmation first. On OK, the restore starts and the current view is deselected
	 * and refreshed at once, without waiting for the downloads.
	 */
	public static void restoreApp(final Set<VOCloudBackUpApp> apps,
			final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.cloud_restore)
				.setMessage(R.string.restore_confirm)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.Okay,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startRestoreApp(apps, context);
								FileLister.getInstance().getCurrentProvider()
										.deselectAll();
								FileLister.getInstance().refresh();
							}
						});
		builder.create().show();
	}

	/**
	 * For each app, a data zip (when its size is not zero) is downloaded as name + ".zip", then
	 * the APK as name + ".apk", both into the download temporary directory, and then installApk
	 * runs.
	 */
	private static void startRestoreApp(final Set<VOCloudBackUpApp> apps,
			final Context context) {
		FeUtil.showToast(context, R.string.cloud_restore_wait);
		notificationId++;
		if (notifications == null)
			notifications = new SparseArray<NotificationProgress>();
		if (downloadStreams == null)
			downloadStreams = new SparseArray<InputStream>();
		final NotificationProgress notificationProgress = createNotification(
				notificationId, context,
				context.getString(R.string.cloud_restore_wait), "");
		notificationProgress.showLoading();
		notifications.append(notificationId, notificationProgress);
		new Thread(new Runnable() {

			@Override
			public void run() {
				int num = 0;
				try {
					File file = GCloudDirs.getDownLoadApkTemporaryFile();
					for (VOCloudBackUpApp app : apps) {
						if (notificationProgress.hasFinish()) {
							return;
						}
						num++;
						notificationProgress
								.changeContextTitle(String.valueOf(num) + "/"
										+ apps.size() + " " + app.getName());
						// The bar spans both downloads, e.g. data 2 MB + APK 8 MB = 10 MB. After
						// the data zip its size is added to history, so the APK's progress
						// continues from 2 MB.
						notificationProgress.setMaxLength(app.getSize()
								+ app.getDataSize());
						notificationProgress.setFinish(false);
						if (num == apps.size()) {
							notificationProgress.setShowFinish(true);
						}
						String dataPath = "";
						if (app.getDataSize() != 0) {
							InputStream dataInPut = GCloudNetWork
									.download(app.getDataUrl());
							// The raw stream, not the progress wrapper, is stored under the job
							// id, so closeDownLoad closes the source itself.
							ProgressListenerInputStream progressListenerInputStream = new ProgressListenerInputStream(
									app.getDataSize(), dataInPut,
									notificationProgress);
							downloadStreams.append(notificationProgress.getId(), dataInPut);
							dataPath = GCloudNetWork
									.writeStreamToFile(
											progressListenerInputStream,
											file.getPath(),
											childName(file.getPath(),
													app.getName() + ".zip"));
							notificationProgress.addHistoryLength(app
									.getDataSize());
						}
						InputStream apkInput = GCloudNetWork.download(app
								.getUrl());
						ProgressListenerInputStream progressListenerInputStream = new ProgressListenerInputStream(
								app.getSize(), apkInput, notificationProgress);
						downloadStreams.append(notificationProgress.getId(), apkInput);
						String apkPath = GCloudNetWork.writeStreamToFile(
								progressListenerInputStream, file.getPath(),
								childName(file.getPath(),
										app.getName() + ".apk"));
						// The bar returns to the loading state while installApk runs.
						notificationProgress.showLoading();
						installApk(apkPath, dataPath, file.getPath(),
								app.getPackageName());
					}
					// Reached only after every app has been handled; the notification is cancelled
					// rather than shown as finished.
					notificationProgress.cancel();
				} catch (Exception e) {
					e.printStackTrace();
					// A job that has already finished (for example after a cancel) fails quietly.
					// Otherwise the stream is closed, and a failure title and toast are shown.
					if (!notificationProgress.hasFinish()) {
						closeDownLoad(notificationProgress.getId());
						notificationProgress.changeContextTitle(FileLister
								.getInstance().getString(
										R.string.cloud_restore_fail));
						notificationProgress.notificaionFinish();
						if (FileLister.getInstance() != null) {
							FileLister.getInstance().runOnUiThread(
									new Runnable() {

										@Override
										public void run() {
											FeUtil.showToast(FileLister
													.getInstance(),
													R.string.cloud_restore_fail);
										}
									});
						}
					}
				}
			}
		}).start();
	}

	/**
	 * With root (the user's root switch on and su there), the APK is installed silently. App data
	 * is restored only after a successful install. Without root, the system installer is opened
	 * with request code 301, and any data archive is left unrestored.
	 */
	public static void installApk(final String apkPath, final String dataPath,
			final String zipToFilePath, final String packageName) throws Exception {
		final FileLister fe = FileLister.getInstance();
		if (RootShell.isRootEnabled() && RootShell.canExecRoot()) {
			if (FePackage.installPackageSlient(apkPath, fe, 3)) {
				if (!TextUtils.isEmpty(dataPath)) {
					new RootBackUpRestore().restoreApkData(dataPath,
							zipToFilePath, packageName);
				}
				FeUtil.showToastSafeWay("Install app successfully");
			} else {
				FeUtil.showToastSafeWay("Install app failed");
			}
		} else {
			File apk = new File(apkPath);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.fromFile(apk),
					"application/vnd.android.package-archive");
			fe.startActivityForResult(i, 301);
		}
	}

	/**
	 * Downloads each entry into path under its own name. The notification's content intent carries
	 * path as the file directory.
	 */
	public static void restoreFile(final Set<Object> types, final String path,
			final Context context) {
		FeUtil.showToast(context, R.string.cloud_restore_wait);
		notificationId++;
		if (notifications == null)
			notifications = new SparseArray<NotificationProgress>();
		if (downloadStreams == null)
			downloadStreams = new SparseArray<InputStream>();
		final NotificationProgress notificationProgress = createNotification(
				notificationId, context, "", path);
		notificationProgress.showLoading();
		notifications.append(notificationId, notificationProgress);
		new Thread(new Runnable() {

			@Override
			public void run() {
				int num = 0;
				try {
					for (Object object : types) {
						if (notificationProgress.hasFinish()) {
							return;
						}
						num++;
						// Each entry is cast to VOCloudBackUpType; any other object throws here
						// and ends the job through the catch.
						VOCloudBackUpType vo = (VOCloudBackUpType) object;
						notificationProgress
								.changeContextTitle(String.valueOf(num)
										+ "/"
										+ types.size()
										+ " "
										+ vo.getName());
						notificationProgress.setFinish(false);
						notificationProgress.setMaxLength(vo.getSize());
						if (num == types.size()) {
							notificationProgress.setShowFinish(true);
						}
						// The raw stream is stored under the job id so a cancel can close it while
						// writeStreamToFile reads through the progress wrapper.
						InputStream in = GCloudNetWork.download(vo.getUrl());
						ProgressListenerInputStream progressListenerInputStream = new ProgressListenerInputStream(
								vo.getSize(), in, notificationProgress);
						downloadStreams.append(notificationProgress.getId(), in);
						GCloudNetWork.writeStreamToFile(
								progressListenerInputStream, path,
								childName(path, vo.getName()));
					}
					// On success the bar is cleared and the success title and toast are shown, but
					// the notification is neither finished nor removed from notifications.
					if (notificationProgress != null) {
						notificationProgress.changeProgress(0, 0);
						notificationProgress.changeContextTitle(FileLister
								.getInstance().getString(
										R.string.cloud_restore_success));
						FeUtil.showToastSafeWay(R.string.cloud_restore_success);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (!notificationProgress.hasFinish()) {
						closeDownLoad(notificationProgress.getId());
						notificationProgress.changeContextTitle(FileLister
								.getInstance().getString(
										R.string.cloud_restore_fail));
						notificationProgress.notificaionFinish();
						// a failed restore opens no "download finished" dialog on a tap
						notifications.remove(notificationProgress.getId());
						if (FileLister.getInstance() != null) {
							FileLister.getInstance().runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											FeUtil.showToast(FileLister
													.getInstance(),
													R.string.cloud_restore_fail);
										}
									});
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Returns name unchanged only if it resolves to a direct child of dir. With dir "/sdcard/tmp",
	 * "x.apk" passes, while "a/b.apk" (parent "/sdcard/tmp/a") and "../x.apk" (parent "/sdcard")
	 * throw.
	 */
	private static String childName(String dir, String name)
			throws IOException {
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!base.equals(target.getParentFile())) {
			throw new IOException("Invalid file name: " + name);
		}
		return name;
	}

	/**
	 * Closes and forgets the stream stored for job id, and does nothing when the map or the entry
	 * is missing. If close throws, the entry is not removed.
	 */
	static void closeDownLoad(int id) {
		if (downloadStreams != null) {
			try {
				if (downloadStreams.get(id) != null) {
					downloadStreams.get(id).close();
					downloadStreams.remove(id);
				}
			} catch (IOException e) {
				// a failed close is ignored
			}
		}
	}
}
