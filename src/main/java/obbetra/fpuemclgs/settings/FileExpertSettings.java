package obbetra.fpuemclgs.settings;

import android.content.Context;

import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.holoeverywhere.preference.SharedPreferences;

/**
 * Typed access to the app settings. Every value lives in the holo default SharedPreferences, the
 * store the settings screens write with their editors and their CheckBoxPreferences. The class
 * keeps no values of its own, so all instances (FeApp's, the screens', receivers' and services')
 * see each other's writes at once. Setters commit immediately.
 * <p>
 * Keys shared with the screens or with other code are the preference keys of those screens.
 * Numeric list settings are 1-based (the dialogs preselect value - 1), except the FTP client
 * mode, which is 0-based.
 */
public class FileExpertSettings {

	// general screen (FileGeneralSetting)
	private static final String KEY_CHECK_UPDATE = "FileExpertCheckUpdateOnStartup";
	private static final String KEY_THUMBNAILS = "FileExpertThumbnails";
	private static final String KEY_NOTIFY_ICON = "FileExpertNotifyIcon";
	private static final String KEY_ENABLE_ROOT = "FileExpertEnableRootNew";
	private static final String KEY_SHOW_HIDDEN_DIRS = "FileExpertShowHiddenDirs";
	private static final String KEY_VIEW_MODE = "FeViewMode";
	private static final String KEY_SIMPLE_LIST = "FileExpertSimpleListShow";
	private static final String KEY_UNCOMPRESS_ENCODE = "UncompressEncode";
	private static final String KEY_SMB_STREAM_BUF_SIZE = "FileExpertSmbStreamBufSize";
	private static final String KEY_FTP_PASSIVE_MODE = "FtpClientPassiveModeShow";
	private static final String KEY_LANGUAGE = "LanguageSetting";
	private static final String KEY_LANGUAGE_CHANGED = "LanguageSettingChanged";
	private static final String KEY_LIST_ITEM_SIZE = "ListItemSizeShow";
	private static final String KEY_GRID_ITEM_SIZE = "GridItemSizeShow";
	private static final String KEY_THEME = "ThemeSetting";
	private static final String KEY_PULL_TO_REFRESH = "pullToRefresh";
	private static final String KEY_RETRIEVAL = "retrievalSetting";
	private static final String KEY_RECYCLE_BIN = "recycleBin";
	private static final String KEY_RELOAD_FLAG = "ReloadFilexpertFlag";
	private static final String KEY_HELP_TIP = "HelpTip";

	// app manager and backup
	private static final String KEY_SHOW_ALL_APP = "FileExpertShowAllApp";
	private static final String KEY_SLIENT_INSTALL = "FileExpertSlientInstallApkNew";
	private static final String KEY_SLIENT_UNINSTALL = "FileExpertSlientUninstallApkNew";
	private static final String KEY_GCLOUD_BACKUP_DATA = "GCloudBackUpData";
	private static final String KEY_BACKUP_APP_DIR = "BackUpAppDir";
	private static final String KEY_AUTO_BACKUP_NEW_APP = "AutoAppBackupNewApp";
	private static final String KEY_AUTO_BACKUP_OLD_APP = "AutoAppBackupOldApp";

	// downloads
	private static final String KEY_DOWNLOAD_WIFI_LIMIT = "FeDownloadWIFILimit";
	private static final String KEY_DOWNLOAD_THREADS = "FeDownloadThreadsNums";
	private static final String KEY_DOWNLOAD_TASKS = "FeDownloadTasksNums";

	// FTP and HTTP share
	private static final String KEY_FTP_WAKELOCK = "FileExpertFtpWakelockCk";
	private static final String KEY_FTP_USER_NAME = "FileExpertFtpUserName";
	private static final String KEY_FTP_PASSWORD = "FileExpertFtpUserPassword";
	private static final String KEY_FTP_PORT = "FileExpertFtpPort";
	private static final String KEY_FTP_ENCODING = "FileExpertFtpEncoding";
	private static final String KEY_HTTP_WAKELOCK = "FileExpertHttpWakelock";
	private static final String KEY_HTTP_PORT = "FileExpertHttpPort";

	// search, tabs, social, toolbar
	private static final String KEY_SEARCH_HIDDEN_FILES = "search_hidden_files";
	private static final String KEY_SHOW_TABS = "FileExpertShowTabs";
	private static final String KEY_TAB_MYDOC = "FileExpertTabForDoc";
	private static final String KEY_TAB_FILEDIR = "FileExpertTabForFileDoc";
	private static final String KEY_TAB_TOOL = "FileExpertTabForTool";
	private static final String KEY_AUTH_TOKEN_PREFIX = "AuthToken_";
	private static final String KEY_SAFEBOX_PASSWORD = "SafeBoxPassword";
	private static final String KEY_DEFAULT_SHARING_DIR = "DefaultSharingDir";

	// account, versions, first-use flags
	private static final String KEY_FE_TOKEN = "FeToken";
	private static final String KEY_USERNAME = "FeUsername";
	private static final String KEY_LOGGED_IN = "LoggedIn";
	private static final String KEY_QK_TOTAL_SIZE = "QkTotalSize";
	private static final String KEY_QK_MAX_SIZE = "QkMaxSize";
	private static final String KEY_QK_FIRST_USE = "QkFirstUse";
	private static final String KEY_FE_VERSION = "FEVersion";
	private static final String KEY_INSTALL_HD_FE_ALLOWED = "InstallHdFeAllowed";
	private static final String KEY_SCORE_ASKED = "ScoreAsked";
	private static final String KEY_ISHARE_FIRST_USE = "IShareFirstUse";
	private static final String KEY_SAFEBOX_UPDATED = "SafeBoxUpdated";
	private static final String KEY_VERSION_CODE = "VersionCode";
	private static final String KEY_DISCHANNEL = "Dischannel";
	private static final String KEY_PID = "Pid";
	private static final String KEY_USER_DONATED = "UserDonated";
	private static final String KEY_ACTIVITY_ID = "ActivityId";
	private static final String KEY_APP_AD = "AppAd";
	private static final String KEY_TONGJI_APP_INSTALL = "TongjiAppInstall";

	// licence and purchase
	private static final String KEY_CHECK_PROKEY_STATUS = "CheckProkeyStatus";
	private static final String KEY_PROKEY_LICENSE_STATUS = "ProkeyLicenseStatus";
	private static final String KEY_PURCHASE_TAG_DATA = "PurchaseTagData";
	private static final String KEY_PURCHASED_CACHE_DATA = "PurchasedCacheData";

	// media statistics
	private static final String KEY_APP_FILE_COUNT = "AppFileCount";
	private static final String KEY_APP_FILE_SIZE = "AppFileSize";
	private static final String KEY_ZIP_FILE_COUNT = "ZipFileCount";
	private static final String KEY_ZIP_FILE_SIZE = "ZipFileSize";
	private static final String KEY_EBOOK_COUNT = "EbookCount";
	private static final String KEY_EBOOK_SIZE = "EbookSize";
	private static final String KEY_DOC_COUNT = "DocCount";
	private static final String KEY_DOC_SIZE = "DocSize";
	private static final String KEY_PIC_COUNT = "PicCount";
	private static final String KEY_PIC_SIZE = "PicSize";
	private static final String KEY_VIDEO_COUNT = "VideoCount";
	private static final String KEY_VIDEO_SIZE = "VideoSize";
	private static final String KEY_MIC_COUNT = "MicCount";
	private static final String KEY_MIC_SIZE = "MicSize";
	private static final String KEY_PIC_CLASS_PHOTO_COUNT = "Pic_class_photo_Count";
	private static final String KEY_PIC_CLASS_PICTURE_COUNT = "Pic_class_picture_Count";

	/** Theme values: 1 dark, 2 light, 3 mixed. In holo 1.6.8 these equal ThemeManager.DARK, LIGHT and MIXED. */
	private static final int DEFAULT_THEME = 1;
	/** Same as FeFunctionSwitch.DOWNLOAD_THREAD_DEFULT_NUMS. */
	private static final int DEFAULT_DOWNLOAD_THREADS = 2;
	/** Same as FeFunctionSwitch.DOWNLOAD_TASK_DEFULT_NUMS. */
	private static final int DEFAULT_DOWNLOAD_TASKS = 2;
	/** SearchEngineFactory.retrieval_general, the engine the scanner falls back to. */
	private static final int DEFAULT_RETRIEVAL = 2;
	private static final int DEFAULT_FTP_PORT = 2211;
	private static final int DEFAULT_HTTP_PORT = 8080;
	private static final String DEFAULT_ENCODING = "UTF-8";

	private final SharedPreferences mPrefs;

	public FileExpertSettings(Context context) {
		// The application context keeps a long-lived instance (FeApp's) from holding an activity.
		// The default store is the same for every context of the app.
		Context appContext = context.getApplicationContext();
		mPrefs = PreferenceManagerHelper
				.getDefaultSharedPreferences(appContext != null ? appContext : context);
	}

	// ---------------------------------------------------------------- general screen

	public boolean isCheckUpdate() {
		return getBoolean(KEY_CHECK_UPDATE, true);
	}

	public void setCheckupdateState(boolean check) {
		putBoolean(KEY_CHECK_UPDATE, check);
	}

	public boolean isShowThumbnails() {
		return getBoolean(KEY_THUMBNAILS, true);
	}

	public void setThumbnailsState(boolean show) {
		putBoolean(KEY_THUMBNAILS, show);
	}

	public boolean isShowNotifyIcon() {
		return getBoolean(KEY_NOTIFY_ICON, true);
	}

	public void setShowNotifyIconState(boolean show) {
		putBoolean(KEY_NOTIFY_ICON, show);
	}

	public boolean isRootEnabled() {
		return getBoolean(KEY_ENABLE_ROOT, false);
	}

	public void enableRootAccess(boolean enable) {
		putBoolean(KEY_ENABLE_ROOT, enable);
	}

	public boolean isShowHiddenDirs() {
		return getBoolean(KEY_SHOW_HIDDEN_DIRS, false);
	}

	public void setShowHiddenDirs(boolean show) {
		putBoolean(KEY_SHOW_HIDDEN_DIRS, show);
	}

	/** 1 = list, 2 = grid. */
	public int getFeViewMode() {
		return getInt(KEY_VIEW_MODE, 1);
	}

	public void setFeViewMode(int mode) {
		putInt(KEY_VIEW_MODE, mode);
	}

	/** 1 = default list. */
	public int getSimpleListShow() {
		return getInt(KEY_SIMPLE_LIST, 1);
	}

	/** An entry of R.array.ftp_encodings, stored as its text. */
	public String getUncompressEncode() {
		return getString(KEY_UNCOMPRESS_ENCODE, DEFAULT_ENCODING);
	}

	public String getSmbStreamBufSize() {
		return getString(KEY_SMB_STREAM_BUF_SIZE, "");
	}

	public void setSmbStreamBufSize(String size) {
		putString(KEY_SMB_STREAM_BUF_SIZE, size);
	}

	/** 0-based: 0 = passive, 1 = active. */
	public int getFtpPassiveModeInt() {
		return getInt(KEY_FTP_PASSIVE_MODE, 0);
	}

	public void setFtpPassiveModeInt(int mode) {
		putInt(KEY_FTP_PASSIVE_MODE, mode);
	}

	/** 1 = system language. */
	public int getFeLanguageSetting() {
		return getInt(KEY_LANGUAGE, 1);
	}

	/** Marks that the language was changed. */
	public void setFeLanguageSettingOrNot(boolean changed) {
		putBoolean(KEY_LANGUAGE_CHANGED, changed);
	}

	public int getListItemSize() {
		return getInt(KEY_LIST_ITEM_SIZE, 1);
	}

	public int getGridItemSize() {
		return getInt(KEY_GRID_ITEM_SIZE, 1);
	}

	/**
	 * 1 dark, 2 light, 3 mixed, as the theme dialog stores it. The value is also passed as is to
	 * ThemeManager.setDefaultTheme, whose DARK, LIGHT and MIXED flags are 1, 2 and 3.
	 */
	public int getFeThemeMode() {
		return getInt(KEY_THEME, DEFAULT_THEME);
	}

	/** 1 = auto (no re-index on refresh), 2 = new index. */
	public int getPullToRefreshStatus() {
		return getInt(KEY_PULL_TO_REFRESH, 1);
	}

	/** The search engine type, 1..3 (see SearchEngineFactory). */
	public int getRetrievalSetting() {
		return getInt(KEY_RETRIEVAL, DEFAULT_RETRIEVAL);
	}

	public void setRetrievalSetting(int type) {
		putInt(KEY_RETRIEVAL, type);
	}

	public int getRecyclebinState() {
		return getInt(KEY_RECYCLE_BIN, 1);
	}

	public void setReloadFilexpertFlag(boolean reload) {
		putBoolean(KEY_RELOAD_FLAG, reload);
	}

	/**
	 * True when a setting changed that the main screen must be built again for.
	 */
	public boolean getReloadFilexpertFlag() {
		return SharedPrefUtils.getBoolean(mPrefs, KEY_RELOAD_FLAG, false);
	}

	public void setHelpTipOrNot(boolean show) {
		putBoolean(KEY_HELP_TIP, show);
	}

	/** True when the help was asked for in settings and the main screen has not shown it yet. */
	public boolean getHelpTipOrNot() {
		return getBoolean(KEY_HELP_TIP, false);
	}

	// ---------------------------------------------------------------- app manager and backup

	public boolean isShowAllApp() {
		return getBoolean(KEY_SHOW_ALL_APP, false);
	}

	public void setShowAllApp(boolean show) {
		putBoolean(KEY_SHOW_ALL_APP, show);
	}

	public boolean isSlientInstallApk() {
		return getBoolean(KEY_SLIENT_INSTALL, false);
	}

	public void setSlientInstallApk(boolean slient) {
		putBoolean(KEY_SLIENT_INSTALL, slient);
	}

	/** Has no setter; the uninstall checkbox persists its own value under this key. */
	public boolean isSlientUninstallApk() {
		return getBoolean(KEY_SLIENT_UNINSTALL, false);
	}

	public boolean getGcloudBackupData() {
		return getBoolean(KEY_GCLOUD_BACKUP_DATA, false);
	}

	public void setGcloudBackupData(boolean backup) {
		putBoolean(KEY_GCLOUD_BACKUP_DATA, backup);
	}

	/** Written directly by FileDialog. Never null; "" when unset. */
	public String getBackUpAppDir() {
		return getNonNullString(KEY_BACKUP_APP_DIR);
	}

	/** Same value as {@link #isAutoAppBackupEnabled()}. */
	public void setAutoAppBackup(boolean enable) {
		putBoolean(KEY_AUTO_BACKUP_NEW_APP, enable);
	}

	public boolean isAutoAppBackupEnabled() {
		return getBoolean(KEY_AUTO_BACKUP_NEW_APP, false);
	}

	public void setAutoAppBackup_uninstall(boolean enable) {
		putBoolean(KEY_AUTO_BACKUP_OLD_APP, enable);
	}

	// ---------------------------------------------------------------- downloads

	public boolean getDownloadWifiLimit() {
		return getBoolean(KEY_DOWNLOAD_WIFI_LIMIT, false);
	}

	public void setDownloadWifiLimit(boolean limit) {
		putBoolean(KEY_DOWNLOAD_WIFI_LIMIT, limit);
	}

	public int getDownloadThreadsNums() {
		return getInt(KEY_DOWNLOAD_THREADS, DEFAULT_DOWNLOAD_THREADS);
	}

	public void setDownloadThreadsNums(int nums) {
		putInt(KEY_DOWNLOAD_THREADS, nums);
	}

	/** 1-based; also written directly by DownloadSettings. */
	public int getDownloadTasksNums() {
		return getInt(KEY_DOWNLOAD_TASKS, DEFAULT_DOWNLOAD_TASKS);
	}

	public void setDownloadTasksNums(int nums) {
		putInt(KEY_DOWNLOAD_TASKS, nums);
	}

	// ---------------------------------------------------------------- FTP and HTTP share

	/** The key of FtpSetting's checkbox, which is what actually stores this value. */
	public boolean getFtpWakelock() {
		return getBoolean(KEY_FTP_WAKELOCK, false);
	}

	public void setFtpWakelock(boolean wakelock) {
		putBoolean(KEY_FTP_WAKELOCK, wakelock);
	}

	public String getFtpUserName() {
		return getString(KEY_FTP_USER_NAME, "");
	}

	public void setFtpUserName(String name) {
		putString(KEY_FTP_USER_NAME, name);
	}

	public String getFtpPassword() {
		return getString(KEY_FTP_PASSWORD, "");
	}

	public void setFtpPassword(String password) {
		putString(KEY_FTP_PASSWORD, password);
	}

	public int getFtpPort() {
		return getInt(KEY_FTP_PORT, DEFAULT_FTP_PORT);
	}

	public void setFtpPort(int port) {
		putInt(KEY_FTP_PORT, port);
	}

	/** An entry of R.array.ftp_encodings, written directly by FtpSetting. */
	public String getFtpEncoding() {
		return getString(KEY_FTP_ENCODING, DEFAULT_ENCODING);
	}

	public boolean getHttpWakelock() {
		return getBoolean(KEY_HTTP_WAKELOCK, false);
	}

	public void setHttpWakelock(boolean wakelock) {
		putBoolean(KEY_HTTP_WAKELOCK, wakelock);
	}

	public int getHttpPort() {
		return getInt(KEY_HTTP_PORT, DEFAULT_HTTP_PORT);
	}

	public void setHttpPort(int port) {
		putInt(KEY_HTTP_PORT, port);
	}

	// ---------------------------------------------------------------- search, tabs, social, toolbar

	public boolean needSearchHiddenFile() {
		return getBoolean(KEY_SEARCH_HIDDEN_FILES, false);
	}

	public void setSearchHiddenFiles(boolean search) {
		putBoolean(KEY_SEARCH_HIDDEN_FILES, search);
	}

	public boolean isTabsShow() {
		return getBoolean(KEY_SHOW_TABS, true);
	}

	public void setShowTabsState(boolean show) {
		putBoolean(KEY_SHOW_TABS, show);
	}

	public boolean isTabsShowForMydoc() {
		return getBoolean(KEY_TAB_MYDOC, true);
	}

	public void setShowTabsForMyDocState(boolean show) {
		putBoolean(KEY_TAB_MYDOC, show);
	}

	public boolean isTabsShowForFiledir() {
		return getBoolean(KEY_TAB_FILEDIR, true);
	}

	public void setShowTabsForFiledirState(boolean show) {
		putBoolean(KEY_TAB_FILEDIR, show);
	}

	public boolean isTabsShowForMyTool() {
		return getBoolean(KEY_TAB_TOOL, true);
	}

	public void setShowTabsForMyToolState(boolean show) {
		putBoolean(KEY_TAB_TOOL, show);
	}

	/** The token of a social service, or null when the service is not bound. */
	public String getAuthToken(String service) {
		return getString(KEY_AUTH_TOKEN_PREFIX + service, null);
	}

	/** A null token unbinds the service. */
	public void setAuthToken(String service, String token) {
		putString(KEY_AUTH_TOKEN_PREFIX + service, token);
	}

	/** The AES-encoded safebox password; null when none is set. */
	public String getSafeBoxPassword() {
		return getString(KEY_SAFEBOX_PASSWORD, null);
	}

	public void setSafeBoxPassword(String password) {
		putString(KEY_SAFEBOX_PASSWORD, password);
	}

	public void setDefaultSharingDir(String path) {
		putString(KEY_DEFAULT_SHARING_DIR, path);
	}

	/**
	 * The folder the FTP and web shares serve, or null for the default.
	 */
	public String getDefaultSharingDir() {
		return SharedPrefUtils.getString(mPrefs, KEY_DEFAULT_SHARING_DIR, null);
	}

	// ---------------------------------------------------------------- account, versions, first use

	/**
	 * The login token, or null when signed out. An empty token (GCloud's re-login path stores "")
	 * also counts as signed out.
	 */
	public String getFeToken() {
		String token = getString(KEY_FE_TOKEN, null);
		return (token == null || token.length() == 0) ? null : token;
	}

	public void setFeToken(String token) {
		putString(KEY_FE_TOKEN, token);
	}

	/** May be null when no user has signed in. */
	public String getUsername() {
		return getString(KEY_USERNAME, null);
	}

	public void setUsername(String name) {
		putString(KEY_USERNAME, name);
	}

	public void setLoggedIn(boolean loggedIn) {
		putBoolean(KEY_LOGGED_IN, loggedIn);
	}

	public void setQkTotalSize(long size) {
		putLong(KEY_QK_TOTAL_SIZE, size);
	}

	public void setQkMaxSize(long size) {
		putLong(KEY_QK_MAX_SIZE, size);
	}

	/** True until {@link #setQkFirstUse()} is called. */
	public boolean isQkFirstUse() {
		return getBoolean(KEY_QK_FIRST_USE, true);
	}

	/** Marks quick send as used. */
	public void setQkFirstUse() {
		putBoolean(KEY_QK_FIRST_USE, false);
	}

	/** The version stored by {@link #setFEVersion(String)}; null on the first run. */
	public String getPreviousFEVersion() {
		return getString(KEY_FE_VERSION, null);
	}

	public void setFEVersion(String version) {
		putString(KEY_FE_VERSION, version);
	}

	public void setInstallHdFeAllowed(boolean allowed) {
		putBoolean(KEY_INSTALL_HD_FE_ALLOWED, allowed);
	}

	/** True while the rating prompt should still be shown. */
	public boolean isScoreAsked() {
		return getBoolean(KEY_SCORE_ASKED, true);
	}

	public void setIsScoreAsked(boolean ask) {
		putBoolean(KEY_SCORE_ASKED, ask);
	}

	/** True until {@link #setIShareUsed()} is called. */
	public boolean isIShareFirstUse() {
		return getBoolean(KEY_ISHARE_FIRST_USE, true);
	}

	public void setIShareUsed() {
		putBoolean(KEY_ISHARE_FIRST_USE, false);
	}

	public boolean isSafeBoxUpdated() {
		return getBoolean(KEY_SAFEBOX_UPDATED, false);
	}

	public void setVersionCode(int versionCode) {
		putInt(KEY_VERSION_CODE, versionCode);
	}

	public void setDischannel(String channel) {
		putString(KEY_DISCHANNEL, channel);
	}

	public void setPid(String pid) {
		putString(KEY_PID, pid);
	}

	public String getPid() {
		return getNonNullString(KEY_PID);
	}

	public boolean isUserDonated() {
		return getBoolean(KEY_USER_DONATED, false);
	}

	/** Marks the user as a donor; nothing clears it. */
	public void setUserDonate() {
		putBoolean(KEY_USER_DONATED, true);
	}

	/** The id of the last campaign notified; -1 when none. */
	public int getActivityId() {
		return getInt(KEY_ACTIVITY_ID, -1);
	}

	public void setActivityId(int id) {
		putInt(KEY_ACTIVITY_ID, id);
	}

	/** JSON array text of the pinned app ads. Never null; "" when unset. */
	public String getAppAd() {
		return getNonNullString(KEY_APP_AD);
	}

	public void setAppAd(String ad) {
		putString(KEY_APP_AD, ad);
	}

	/** JSON array text of pending install reports. Never null; "" when unset. */
	public String getTongjiAppInstall() {
		return getNonNullString(KEY_TONGJI_APP_INSTALL);
	}

	public void setTongjiAppInstall(String data) {
		putString(KEY_TONGJI_APP_INSTALL, data);
	}

	// ---------------------------------------------------------------- licence and purchase

	/** Whether the pro key has already been checked. */
	public boolean getCheckProkeyStatus() {
		return getBoolean(KEY_CHECK_PROKEY_STATUS, false);
	}

	public void setCheckProkeyStatus(boolean checked) {
		putBoolean(KEY_CHECK_PROKEY_STATUS, checked);
	}

	/** The cached result of the last pro-key check. */
	public boolean getProkeyLicenseStatus() {
		return getBoolean(KEY_PROKEY_LICENSE_STATUS, false);
	}

	public void setProkeyLicenseStatus(boolean licensed) {
		putBoolean(KEY_PROKEY_LICENSE_STATUS, licensed);
	}

	/** JSON array text. Never null; "" when empty. */
	public String getPurchaseTagData() {
		return getNonNullString(KEY_PURCHASE_TAG_DATA);
	}

	public void setPurchaseTagData(String data) {
		putString(KEY_PURCHASE_TAG_DATA, data);
	}

	/** Cached purchase records joined by "&&". Never null; "" when empty. */
	public String getPurchasedCacheData() {
		return getNonNullString(KEY_PURCHASED_CACHE_DATA);
	}

	public void setPurchasedCacheData(String data) {
		putString(KEY_PURCHASED_CACHE_DATA, data);
	}

	// ---------------------------------------------------------------- media statistics

	public void setAppFileCount(int count) {
		putInt(KEY_APP_FILE_COUNT, count);
	}

	public void setAppFileSize(long size) {
		putLong(KEY_APP_FILE_SIZE, size);
	}

	public void setZipFileCount(int count) {
		putInt(KEY_ZIP_FILE_COUNT, count);
	}

	public void setZipFileSize(long size) {
		putLong(KEY_ZIP_FILE_SIZE, size);
	}

	public void setEbookCount(int count) {
		putInt(KEY_EBOOK_COUNT, count);
	}

	public void setEbookSize(long size) {
		putLong(KEY_EBOOK_SIZE, size);
	}

	public void setDocCount(int count) {
		putInt(KEY_DOC_COUNT, count);
	}

	public void setDocSize(long size) {
		putLong(KEY_DOC_SIZE, size);
	}

	public void setPicCount(int count) {
		putInt(KEY_PIC_COUNT, count);
	}

	public void setPicSize(long size) {
		putLong(KEY_PIC_SIZE, size);
	}

	public void setVideoCount(int count) {
		putInt(KEY_VIDEO_COUNT, count);
	}

	public void setVideoSize(long size) {
		putLong(KEY_VIDEO_SIZE, size);
	}

	public void setMicCount(int count) {
		putInt(KEY_MIC_COUNT, count);
	}

	public void setMicSize(long size) {
		putLong(KEY_MIC_SIZE, size);
	}

	/** -1 until counted; a negative count hides the "(n)" suffix in the gallery. */
	public int getPic_class_photo_Count() {
		return getInt(KEY_PIC_CLASS_PHOTO_COUNT, -1);
	}

	public void setPic_class_photo_Count(int count) {
		putInt(KEY_PIC_CLASS_PHOTO_COUNT, count);
	}

	/** -1 until counted, as for {@link #getPic_class_photo_Count()}. */
	public int getPic_class_picture_Count() {
		return getInt(KEY_PIC_CLASS_PICTURE_COUNT, -1);
	}

	public void setPic_class_picture_Count(int count) {
		putInt(KEY_PIC_CLASS_PICTURE_COUNT, count);
	}

	/** The counts SDCardScanner writes per category; -1 until counted. */
	public int getAppFileCount() {
		return getInt(KEY_APP_FILE_COUNT, -1);
	}

	public int getZipFileCount() {
		return getInt(KEY_ZIP_FILE_COUNT, -1);
	}

	public int getEbookCount() {
		return getInt(KEY_EBOOK_COUNT, -1);
	}

	public int getDocCount() {
		return getInt(KEY_DOC_COUNT, -1);
	}

	public int getPicCount() {
		return getInt(KEY_PIC_COUNT, -1);
	}

	public int getVideoCount() {
		return getInt(KEY_VIDEO_COUNT, -1);
	}

	public int getMicCount() {
		return getInt(KEY_MIC_COUNT, -1);
	}

	// ---------------------------------------------------------------- store access

	private boolean getBoolean(String key, boolean defValue) {
		return SharedPrefUtils.getBoolean(mPrefs, key, defValue);
	}

	private int getInt(String key, int defValue) {
		return SharedPrefUtils.getInt(mPrefs, key, defValue);
	}

	private String getString(String key, String defValue) {
		return SharedPrefUtils.getString(mPrefs, key, defValue);
	}

	private String getNonNullString(String key) {
		String value = getString(key, "");
		return value == null ? "" : value;
	}

	private void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	private void putInt(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	private void putLong(String key, long value) {
		mPrefs.edit().putLong(key, value).commit();
	}

	/** A null value removes the key, so the getter returns its default again. */
	private void putString(String key, String value) {
		if (value == null) {
			mPrefs.edit().remove(key).commit();
		} else {
			mPrefs.edit().putString(key, value).commit();
		}
	}
}
