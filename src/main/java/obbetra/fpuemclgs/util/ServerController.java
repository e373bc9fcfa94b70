package obbetra.fpuemclgs.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.valvolio.downloader.DownloaderService;

import java.io.File;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.ftpserver.FeFtpServer;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.webserver.FeHttpServer;
import obbetra.fpuemclgs.webserver.LoginUtil;

/**
 * Starts and stops the app's servers: the web share (FeHttpServer), the FTP share (FeFtpServer)
 * and the download service (DownloaderService), and keeps their state. Each share serves one
 * folder, the default sharing folder of the settings unless a caller names another; its port,
 * user and password come from the settings at start. While a share runs with its wake-lock
 * setting on, the app's wake lock and Wi-Fi lock are held.
 */
public class ServerController {

	private static FeHttpServer sHttpServer;
	private static FeFtpServer sFtpServer;
	private static boolean sDownloadServerStarted = false;
	private static boolean sLocksHeld = false;

	private ServerController() {
	}

	/** The default share root: the settings' sharing folder, else the external storage. */
	public static String getDefaultShareRoot(Context context) {
		String dir = getSettings(context).getDefaultSharingDir();
		if (dir != null && new File(dir).isDirectory()) {
			return dir;
		}
		return Environment.getExternalStorageDirectory().getPath();
	}

	// ---------------------------------------------------------------- web share

	public static boolean startHttpServer(Context context) {
		return startHttpServer(context, getDefaultShareRoot(context));
	}

	/**
	 * Starts the web share on root; a running one is restarted on the new root.
	 *
	 * @return whether the server runs (false when the port cannot be bound)
	 */
	public static synchronized boolean startHttpServer(Context context, String root) {
		stopHttp();
		FeHttpServer server = new FeHttpServer(getSettings(context).getHttpPort(), new File(root));
		try {
			server.start();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		sHttpServer = server;
		updateLocks(context);
		return true;
	}

	/**
	 * Stops the web share and logs every browser out.
	 *
	 * @param notifyUser whether to tell the user with a toast
	 */
	public static synchronized void shutdownHttpServer(boolean notifyUser) {
		boolean wasRunning = sHttpServer != null;
		stopHttp();
		updateLocks(FeApp.getInstance());
		if (notifyUser && wasRunning) {
			FeUtil.showToastSafeWay(R.string.web_share_stopped);
		}
	}

	public static synchronized boolean isHttpServerStarted() {
		return sHttpServer != null;
	}

	/** "http://&lt;ip&gt;:&lt;port&gt;/" of the running web share, or null when it is stopped. */
	public static synchronized String getHttpServerAddress() {
		return sHttpServer == null ? null
				: "http://" + getLocalIp() + ":" + sHttpServer.getPort() + "/";
	}

	/** The folder the web share serves, or null when it is stopped. */
	public static synchronized String getHttpShareRoot() {
		return sHttpServer == null ? null : sHttpServer.getRoot().getPath();
	}

	private static void stopHttp() {
		if (sHttpServer != null) {
			sHttpServer.stop();
			sHttpServer = null;
			LoginUtil.logoutAll();
		}
	}

	// ---------------------------------------------------------------- FTP share

	public static boolean startFtpServer(Context context) {
		return startFtpServer(context, getDefaultShareRoot(context));
	}

	/**
	 * Starts the FTP share on root; a running one is restarted on the new root.
	 *
	 * @return whether the server runs (false when it cannot start, e.g. the port is taken)
	 */
	public static synchronized boolean startFtpServer(Context context, String root) {
		stopFtp();
		FileExpertSettings settings = getSettings(context);
		FeFtpServer server = new FeFtpServer(settings.getFtpPort(), new File(root),
				settings.getFtpUserName(), settings.getFtpPassword(), settings.getFtpEncoding());
		try {
			server.start();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		sFtpServer = server;
		updateLocks(context);
		return true;
	}

	/**
	 * Stops the FTP share.
	 *
	 * @param notifyUser whether to tell the user with a toast
	 */
	public static synchronized void shutdownFtpServer(boolean notifyUser) {
		boolean wasRunning = sFtpServer != null;
		stopFtp();
		updateLocks(FeApp.getInstance());
		if (notifyUser && wasRunning) {
			FeUtil.showToastSafeWay(R.string.ftp_share_stopped);
		}
	}

	public static synchronized boolean isFtpServerStarted() {
		return sFtpServer != null;
	}

	/** "ftp://&lt;ip&gt;:&lt;port&gt;/" of the running FTP share, or null when it is stopped. */
	public static synchronized String getFtpServerAddress() {
		return sFtpServer == null ? null
				: "ftp://" + getLocalIp() + ":" + sFtpServer.getPort() + "/";
	}

	/** The folder the FTP share serves, or null when it is stopped. */
	public static synchronized String getFtpShareRoot() {
		return sFtpServer == null ? null : sFtpServer.getRoot().getPath();
	}

	private static void stopFtp() {
		if (sFtpServer != null) {
			sFtpServer.stop();
			sFtpServer = null;
		}
	}

	// ---------------------------------------------------------------- download service

	/**
	 * Starts DownloaderService on one download, with the extras its onStart reads. A null
	 * fileName lets the service take the name from the URL.
	 */
	public static void startDownloadService(Context context, String url, String fileName,
			long fileSize, int threadNums, String savePath) {
		Intent intent = new Intent(context, DownloaderService.class);
		intent.putExtra("Url", url);
		intent.putExtra("threadNums", threadNums);
		intent.putExtra("fileName", fileName);
		intent.putExtra("savePath", savePath);
		intent.putExtra("fileSize", fileSize);
		context.startService(intent);
		sDownloadServerStarted = true;
	}

	public static boolean isDownloadServerStarted() {
		return sDownloadServerStarted;
	}

	public static void shutdownloadService(Context context) {
		context.stopService(new Intent(context, DownloaderService.class));
		sDownloadServerStarted = false;
	}

	// ---------------------------------------------------------------- helpers

	private static FileExpertSettings getSettings(Context context) {
		FileExpertSettings settings = FeApp.getSettings();
		return settings != null ? settings : new FileExpertSettings(context);
	}

	private static String getLocalIp() {
		String ip = NetworkUtil.getLocalIpAddress();
		return ip == null || ip.length() == 0 ? "127.0.0.1" : ip;
	}

	/** Holds the wake lock and Wi-Fi lock while a running share wants them. */
	private static void updateLocks(Context context) {
		boolean need = false;
		if (sHttpServer != null || sFtpServer != null) {
			FileExpertSettings settings = getSettings(context);
			need = (sHttpServer != null && settings.getHttpWakelock())
					|| (sFtpServer != null && settings.getFtpWakelock());
		}
		if (need == sLocksHeld) {
			return;
		}
		if (FeApp.getWakeLock() != null) {
			if (need) {
				FeApp.getWakeLock().acquire();
			} else if (FeApp.getWakeLock().isHeld()) {
				FeApp.getWakeLock().release();
			}
		}
		if (FeApp.getWifiLock() != null) {
			if (need) {
				FeApp.getWifiLock().acquire();
			} else if (FeApp.getWifiLock().isHeld()) {
				FeApp.getWifiLock().release();
			}
		}
		sLocksHeld = need;
	}
}
