/*
 * Application subclass that holds app-wide singletons in static fields and sets them up in two
 * stages. Android runs onCreate, which records the instance, maps each theme mode to a style and
 * calls FeUpdater.getDischannelByAsset. initApp must be called separately; it builds settings,
 * statistics, Wi-Fi Direct, the multicast lock, plugins, the updater and the package receiver. The
 * notification manager and the power and Wi-Fi locks are created on a background thread, so their
 * getters can return null just after initApp returns. deinitApp stops servers and services and
 * unregisters the receiver, and its Wi-Fi Direct teardown relies on initApp having run.
 */
package obbetra.fpuemclgs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.valvolio.inappbuilling.FeIAPUtil;
import com.valvolio.java.L;
import com.valvolio.mediaserver.MediaServer;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.holoeverywhere.HoloEverywhere;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Application;

import obbetra.fpuemclgs.bluetooth.ObexFTP.FeObexFTPServerService;
import obbetra.fpuemclgs.notificationbar.NotifyMgr;
import obbetra.fpuemclgs.plugin.PluginManager;
import obbetra.fpuemclgs.receiver.PackageActionReceiver;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.statistics.FeInfo;
import obbetra.fpuemclgs.statistics.StatisticsHelper;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.ServerController;
import obbetra.fpuemclgs.util.SysInfo;
import obbetra.fpuemclgs.wifidirect.WifiP2p;

/**
 * FeApp Class - 实现以下几点功能：
 * 初始化app (WIFI服务、设置及网络更新服务)
 *
 */
public class FeApp extends Application {
	/**
	 * Set in initApp by findAllInstalledPlugins, and false until then.
	 */
	private static boolean sHasDonatePlugin;
	
	/**
	 * deinitApp resets both recommend flags to true.
	 */
	public static boolean firstOpenAppRecommend=true;//标志第一次调出应用推荐
	public static boolean firstOpenGameRecommend=true;//标志第一次调出游戏推荐
    public static boolean openFeSelfPath=true;//标识从自己的软件启动
    public static boolean DownloadfileFromMyself=true;//下载器从自己的软件启动
	
	private static WifiP2p sWifiP2p;
	private static FeUpdater sUpdater;
	private static NotifyMgr sNotifyMgr;
	private static PowerManager sPowerManager;
	private static WifiManager sWifiManager;
	/**
	 * sWakeLock and sWifiLock are assigned on the startInit thread, and sMulticastLock in
	 * initMulticastLock.
	 */
	private static PowerManager.WakeLock sWakeLock;
	private static WifiManager.WifiLock sWifiLock;
	private static WifiManager.MulticastLock sMulticastLock;	
	private static FileExpertSettings sSettings;
	private static OnListerModeListener sOnListerModeListener;
	private static FeInfo sFeInfo;
	/**
	 * Set only in onCreate, so getInstance returns null until Android has created the application.
	 */
	private static FeApp sFeApp;
	private static boolean sSafeBoxNeedInputPassword;
	private PackageActionReceiver mPackageReceiver;
	
	private static final String PACKAGE = FeApp.class.getPackage().getName();
	static {
        // Runs at class load, ahead of onCreate. FULLSCREEN is added to the theme modifiers only
        // on Honeycomb and later.
        HoloEverywhere.DEBUG = false;
        HoloEverywhere.PREFERENCE_IMPL = HoloEverywhere.PreferenceImpl.JSON;
        LayoutInflater.registerPackage(PACKAGE + ".widget");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ThemeManager.modify(ThemeManager.FULLSCREEN);
        }
    }
	

	@Override
	public void onCreate() {
		super.onCreate();
		L.d("Frank", "onCreate--FeApp");
		sFeApp = this;
		// A local settings object is read just for the theme; the shared sSettings is created
		// later in initApp.
		FileExpertSettings s = new FileExpertSettings(this);
		ThemeManager.setDefaultTheme(s.getFeThemeMode());
		// Each of the three base modes maps to its own style, both alone and combined with
		// FULLSCREEN.
		ThemeManager.map(ThemeManager.DARK, R.style.Holo_Demo_Theme);
		ThemeManager.map(ThemeManager.LIGHT, R.style.Holo_Demo_Theme_Light);
		ThemeManager.map(ThemeManager.MIXED,R.style.Holo_Demo_Theme_Light_DarkActionBar);
		ThemeManager.map(ThemeManager.DARK| ThemeManager.FULLSCREEN, R.style.Holo_Demo_Theme_Fullscreen);
		ThemeManager.map(ThemeManager.LIGHT| ThemeManager.FULLSCREEN, R.style.Holo_Demo_Theme_Light_Fullscreen);
		ThemeManager.map(ThemeManager.MIXED| ThemeManager.FULLSCREEN, R.style.Holo_Demo_Theme_Light_DarkActionBar_Fullscreen);
		FeUpdater.getDischannelByAsset(this);
	}
	
	/**
     * 配置图片缓存功能
     * @param context
     */
    public static void iniUILApplicationImageCatch(Context context) {
        // Three loader threads and about 1.5 MB of memory cache, with each image kept in memory at
        // one size only.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .threadPriority(3)
                .memoryCacheSize(1500 * 1000) // 1.5Mb
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }
	
	public static FeApp getInstance()
	{
		return sFeApp;
	}
	/**
	 * 初始化app
	 */
	public void initApp() {
		sHasDonatePlugin = false;
		
		// sSettings is created first because findAllInstalledPlugins, the startInit thread and
		// initSetting all read it.
		sSettings = new FileExpertSettings(this);
		sSettings.setVersionCode(FeUtil.getVersionCodeInt(this));
		
		sFeInfo = new FeInfo(this);
		new StatisticsHelper(this, sFeInfo, sSettings);

		initVFS();
		initWifiP2p();
		initMulticastLock();
		findAllInstalledPlugins(); 
		startInit();	
		sUpdater = FeUpdater.startUpdateProcess(this);
		initSetting();
		initPackageReceiver();
	}

	/**
	 * Installs and removals reach the app only through a receiver registered while it runs.
	 */
	private void initPackageReceiver() {
		// Keeps a second call to initApp from registering another receiver. deinitApp clears the
		// field, so a later initApp registers again.
		if (mPackageReceiver != null)
			return;
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, and a filter without this data scheme would
		// match none of them.
		filter.addDataScheme("package");
		mPackageReceiver = new PackageActionReceiver();
		registerReceiver(mPackageReceiver, filter);
	}
		
	private void initSetting() {
		sSettings.setDischannel(FeUpdater.DIS_CHANNEL);
		sSettings.setPid("441428047");
	}


	private static void initVFS()
	{
		// The first VFS.getManager call creates the shared Commons VFS manager, and this does that
		// work off the calling thread. A failure is only printed.
		new Thread() {
			@Override
			public void run()
			{
				try {
					VFS.getManager();
				} catch (FileSystemException e) {
					e.printStackTrace();
				}
			}	
		}.start();
	}

	private void initWifiP2p() {
		// Below ICE_CREAM_SANDWICH sWifiP2p stays null; the same test backs isWifiP2pSupported. An
		// existing instance is reused when initApp runs again.
		if (SysInfo.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (sWifiP2p == null)
				sWifiP2p = new WifiP2p();
			sWifiP2p.initWifiP2p(this);
		}
	}
	
	private void initMulticastLock() {
		WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		sMulticastLock = wifiMgr.createMulticastLock("fe");
		// Not reference counted, so repeated acquireMulticastLock calls do not build up a count.
		sMulticastLock.setReferenceCounted(false);
	}
	
	/**
	 * 抢夺multicast lock,以便接收组播包
	 */
	public static void acquireMulticastLock() {
		// Throws NullPointerException if called before initApp has created the lock.
		sMulticastLock.acquire();
	}
	/**
	 * deinit app
	 */
	public void deinitApp() {
		firstOpenAppRecommend=true;
		firstOpenGameRecommend=true;
		deinitWifiP2p();
		
		ServerController.shutdownHttpServer(false);
		ServerController.shutdownFtpServer(false);
		FeObexFTPServerService.stopObexFTPService();
		FeIAPUtil.destroyPurchaseHandle();
		
		// sNotifyMgr is still null if the startInit thread has not reached it yet.
		if (sNotifyMgr != null)
			sNotifyMgr.removeAll();
		if (mPackageReceiver != null) {
			unregisterReceiver(mPackageReceiver);
			mPackageReceiver = null;
		}

		// Any exception from the media server shutdown is swallowed so the rest of the teardown
		// still runs.
		try{
			MediaServer.shutdownServer(this);
		} catch (Exception e) {
			//ignored
		}
		
		if (WiFiFileReceiver.isReceiverStarted()) {
			WiFiFileReceiver.disableService();
		}
	}
	
	private void deinitWifiP2p() {
		// The same guard as initWifiP2p. sWifiP2p is non-null only if initApp ran first.
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= SysInfo.getSDKVersion()) {
			sWifiP2p.getWifiP2pReceiver().cancelConnect();
			sWifiP2p.deinitWifiP2p(this);
		}
	}
	/**
	 * 检测捐赠插件并记录捐赠标识
	 */
	private static void findAllInstalledPlugins() {
		// Writes the donation to settings only when it is not already recorded.
		sHasDonatePlugin = PluginManager.isPluginUseable(1);
		if (sHasDonatePlugin && !sSettings.isUserDonated())
			sSettings.setUserDonate();
	}
	/**
	 * 在后台线程中初始化app
	 */
	protected void startInit() {

		new Thread() {
			@Override
			public void run() {
				initFeApp();
			}
		}.start();
	}
	/**
	 * 初始化app的notification manager
	 */
	private void initFeApp() {
		// getNotifyMgr, getWakeLock and getWifiLock return null until this method, run on the
		// startInit thread, has assigned them.
		sNotifyMgr = new NotifyMgr(this);
		sNotifyMgr.showAppIcon(sSettings.isShowNotifyIcon());

		sPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		sWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		// Only created here; acquiring and releasing are left to callers of getWakeLock.
		sWakeLock = sPowerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "File Expert Lock");
		sWifiLock = sWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"wifi_lock");

		FeUtil.createTempFolderIfNotExisted();

	}
	/**
	 * Adds 0.5 before truncating to round to nearest: 3 dip at density 1.5 gives 4.5 + 0.5 = 5.0,
	 * returned as 5.
	 */
	public int dip2px(float dipValue) { 
		final float scale = getResources().getDisplayMetrics().density; 
		return (int) (dipValue * scale + 0.5f); 
	} 
	
	
	/**
	 * A single listener slot; setting a new one replaces the old one.
	 */
	public interface OnListerModeListener {
		void onListerModeChange(int mode);
	}
	/**
	 * 设置列表模式变动的监听器
	 * @param onListerModeListener
	 */
	public static void setOnListerModeListener(OnListerModeListener onListerModeListener) {
		sOnListerModeListener = onListerModeListener;
	}

	/**
	 * Saves the mode first, then notifies. Throws NullPointerException if no listener has been set
	 * or initApp has not created the settings.
	 */
	public static void changeViewMode(int onListViewMode) {
		sSettings.setFeViewMode(onListViewMode);
		sOnListerModeListener.onListerModeChange(onListViewMode);
	}

	public static boolean isWifiP2pSupported() {
		return SysInfo.getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static FileExpertSettings getSettings() {
		return sSettings;
	}
	
	/**
	 * 是否是捐赠用户
	 * @return
	 */
	public static boolean getHasDonatePlugin() {
		return sHasDonatePlugin;
	}

	public static PowerManager getPowerManager() {
		return sPowerManager;
	}
	
	public static WifiManager getWifiManager() {
		return sWifiManager;
	}

	public static PowerManager.WakeLock getWakeLock() {
		return sWakeLock;
	}

	public static WifiManager.WifiLock getWifiLock() {
		return sWifiLock;
	}
	
	public static NotifyMgr getNotifyMgr() {
		return sNotifyMgr;
	}

	public static FeUpdater getUpdater() {
		return sUpdater;
	}

	public static WifiP2p getWifiP2p() {
		return sWifiP2p;
	}
	

	public static void setSafeBoxNeedInputPassword(boolean needInput) {
		sSafeBoxNeedInputPassword = needInput;
	}
	
	public static boolean isSafeBoxNeedInputPassword() {
		return sSafeBoxNeedInputPassword;
	}

	public static FeInfo getFeInfo() {
		return sFeInfo;
	}

	/**
	 * Replaces the shared settings with a new instance built from the given context.
	 */
	public static void setSettings(Context act) {
		sSettings = new FileExpertSettings(act);		
	}

}
