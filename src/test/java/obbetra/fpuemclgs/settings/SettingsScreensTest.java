package obbetra.fpuemclgs.settings;

import static obbetra.fpuemclgs.settings.SettingsUi.button;
import static obbetra.fpuemclgs.settings.SettingsUi.choose;
import static obbetra.fpuemclgs.settings.SettingsUi.click;
import static obbetra.fpuemclgs.settings.SettingsUi.enter;
import static obbetra.fpuemclgs.settings.SettingsUi.hub;
import static obbetra.fpuemclgs.settings.SettingsUi.open;
import static obbetra.fpuemclgs.settings.SettingsUi.summary;
import static obbetra.fpuemclgs.settings.SettingsUi.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.CheckBoxPreference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeTestRunner;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dialog.FileDialog;
import obbetra.fpuemclgs.pagertab.pagedata.webbrowser.WebBrowserPageData;
import obbetra.fpuemclgs.util.RootShell;

@RunWith(FeTestRunner.class)
public class SettingsScreensTest {

	@Before
	@After
	public void reset() throws Exception {
		SettingsUi.reset();
	}

	private static FileExpertSettings settings() {
		return FeApp.getSettings();
	}

	@Test
	public void hubBoxesAndChoicesAreStoredAndShown() {
		FileLister lister = TestApp.start(null);
		FileGeneralSetting hub = hub(lister);

		click(hub, "FileExpertThumbnails");
		click(hub, "FileExpertShowHiddenDirs");
		click(hub, "FileExpertNotifyIcon");
		click(hub, "FileExpertCheckUpdateOnStartup");
		assertFalse(settings().isCheckUpdate());
		assertFalse(settings().isShowThumbnails());
		assertTrue(settings().isShowHiddenDirs());
		assertFalse(settings().isShowNotifyIcon());
		assertFalse(((CheckBoxPreference) hub.findPreference("FileExpertThumbnails")).isChecked());

		click(hub, "FeViewMode");
		choose(1);
		click(hub, "FileExpertSimpleListShow");
		choose(1);
		click(hub, "UncompressEncode");
		choose(1);
		click(hub, "FtpClientPassiveModeShow");
		choose(1);
		click(hub, "pullToRefresh");
		choose(1);
		click(hub, "FileExpertSmbStreamBufSize");
		enter("65536");
		assertEquals(2, settings().getFeViewMode());
		assertEquals(2, settings().getSimpleListShow());
		assertEquals("GBK", settings().getUncompressEncode());
		assertEquals(1, settings().getFtpPassiveModeInt());
		assertEquals(2, settings().getPullToRefreshStatus());
		assertEquals("65536", settings().getSmbStreamBufSize());

		// a new hub reads them back
		FileGeneralSetting again = hub(lister);
		assertEquals(lister.getString(R.string.view_grid_mode), summary(again, "FeViewMode"));
		assertEquals(lister.getString(R.string.simple_list_easy), summary(again, "FileExpertSimpleListShow"));
		assertEquals("GBK", summary(again, "UncompressEncode"));
		assertEquals(lister.getString(R.string.settings_ftp_initiative), summary(again, "FtpClientPassiveModeShow"));
		assertEquals(lister.getString(R.string.refresh_new_index), summary(again, "pullToRefresh"));
		assertEquals("65536", summary(again, "FileExpertSmbStreamBufSize"));
		assertTrue(((CheckBoxPreference) again.findPreference("FileExpertShowHiddenDirs")).isChecked());
	}

	@Test
	public void notifyIconBoxShowsAndRemovesTheAppsIcon() throws Exception {
		FileLister lister = TestApp.start(null);
		NotificationManager nm = (NotificationManager) lister.getSystemService(Context.NOTIFICATION_SERVICE);
		SettingsUi.await(() -> shadowOf(nm).size() == 1);
		Notification icon = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(FileLister.class.getName(),
				shadowOf(icon.contentIntent).getSavedIntent().getComponent().getClassName());

		click(hub(lister), "FileExpertNotifyIcon");
		assertEquals(0, shadowOf(nm).size());
		click(hub(lister), "FileExpertNotifyIcon");
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void languageAndThemeChoicesRebuildTheMainScreen() {
		ActivityController<FileLister> main = TestApp.controller(null);
		FileGeneralSetting hub = hub(main.get());
		main.pause();
		click(hub, "LanguageSetting");
		choose(1);
		assertTrue(hub.isFinishing());
		assertEquals(2, settings().getFeLanguageSetting());
		FileLister old = main.get();
		main.resume();
		ShadowLooper.idleMainLooper();
		FileLister rebuilt = FileLister.getInstance();
		assertNotSame(old, rebuilt);
		assertEquals("en", rebuilt.getResources().getConfiguration().locale.getLanguage());

		hub = hub(rebuilt);
		click(hub, "ThemeSetting");
		choose(2);
		assertTrue(hub.isFinishing());
		assertEquals(3, settings().getFeThemeMode());
		assertEquals(ThemeManager.MIXED, ThemeManager.getDefaultTheme());
		assertTrue(settings().getReloadFilexpertFlag());
	}

	@Test
	public void rootAndRecycleBinOfferThePurchaseToAFreeUser() {
		FileLister lister = TestApp.start(null);
		FileGeneralSetting hub = hub(lister);
		click(hub, "recycleBin");
		assertTrue(texts(), texts().contains(lister.getString(R.string.fe_shop_normal_tip)));
		button(AlertDialog.BUTTON_NEGATIVE);

		click(hub, "FileExpertEnableRootNew");
		assertFalse(((CheckBoxPreference) hub.findPreference("FileExpertEnableRootNew")).isChecked());
		assertFalse(settings().isRootEnabled());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(hub.isFinishing());
		WebBrowserPageData page = (WebBrowserPageData) lister.getCurrentPageData();
		assertTrue(page.getTitle(), page.getTitle().endsWith("&fun=root"));

		// bought: root goes on and the folders are browsed as root
		settings().setPurchaseTagData("[{\"FunName\":\"root\"},{\"FunName\":\"recylebin\"}]");
		ActivityController<FileLister> main = TestApp.controller(null);
		hub = hub(main.get());
		click(hub, "recycleBin");
		choose(1);
		assertEquals(2, settings().getRecyclebinState());
		click(hub, "FileExpertEnableRootNew");
		assertTrue(settings().isRootEnabled());
		main.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(Mode.LOCAL_ROOT_MODE, FileLister.getInstance().getCurrentProvider().getHandleMode());
		hub = hub(FileLister.getInstance());
		click(hub, "FileExpertEnableRootNew");
		assertFalse(settings().isRootEnabled());
		assertFalse(RootShell.isRootEnabled());
	}

	@Test
	public void hubOpensItsScreensAndInfoDialogs() {
		ActivityController<FileLister> main = TestApp.controller(null);
		FileLister lister = main.get();
		FileGeneralSetting hub = hub(lister);
		String[][] screens = { { "tabsManagerSettings", TabSetting.class.getName() },
				{ "app_manager_settings", AppSettings.class.getName() },
				{ "SocialShareSettings", SocialShareSettings.class.getName() },
				{ "DownloadSetting", DownloadSettings.class.getName() },
				{ "fileSearchSetting", SearchSetting.class.getName() },
				{ "myfeSetting", MyFeSetting.class.getName() } };
		for (String[] screen : screens) {
			click(hub, screen[0]);
			assertEquals(screen[1], shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		}

		click(hub, "PhoneInfo");
		assertTrue(texts(), texts().contains("Android version"));
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://www.vendor.example/", shadowOf(hub).getNextStartedActivity().getDataString());
		click(hub, "About_info");
		assertTrue(texts(), texts().contains(lister.getString(R.string.about_info)));
		click(hub, "FollowFilexpertOfficial");
		assertTrue(texts(), texts().contains(lister.getString(R.string.follow_nty)));
		click(hub, "RateFilexpert");
		button(AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(hub).getNextStartedActivity();
		assertEquals("market://details?id=obbetra.filexpert", market.getDataString());
		assertFalse(settings().isScoreAsked());

		click(hub, "help_tip");
		assertTrue(hub.isFinishing());
		main.pause().resume();
		assertTrue(lister.getCurrentPageData().getTitle().contains("/help?language="));
	}

	@Test
	public void tabSwitchesChangeTheMainScreensTabs() {
		ActivityController<FileLister> main = TestApp.controller(null);
		TabSetting tabs = open(hub(main.get()), "tabsManagerSettings", TabSetting.class);
		click(tabs, "FileExpertTabForDoc");
		click(tabs, "FileExpertTabForTool");
		click(tabs, "FileExpertTabForFileDoc");
		assertTrue(texts(), texts().contains(main.get().getString(R.string.tabs_little)));
		assertTrue(settings().isTabsShowForFiledir());
		main.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((ViewGroup) main.get().findViewById(R.id.tab_bar)).getChildCount());

		click(tabs, "FileExpertShowTabs");
		assertFalse(settings().isTabsShow());
		assertEquals(View.GONE, main.get().findViewById(R.id.tab_bar).getVisibility());
	}

	@Test
	public void appSettingsAskForTheRootFeatureAndPickTheBackupFolder() throws Exception {
		File folder = new File(TestApp.storage(), "backups");
		folder.mkdirs();
		FileLister lister = TestApp.start(null);
		AppSettings apps = open(hub(lister), "app_manager_settings", AppSettings.class);
		click(apps, "FileExpertShowAllApp");
		assertTrue(settings().isShowAllApp());
		click(apps, "FileExpertSlientInstallApkNew");
		assertTrue(texts(), texts().contains(lister.getString(R.string.fe_shop_normal_tip)));
		assertFalse(settings().isSlientInstallApk());
		button(AlertDialog.BUTTON_NEGATIVE);

		// bought: each box sets its own flag
		settings().setPurchaseTagData("[{\"ProductID\":\"google_rootexplore\",\"FunName\":\"root\"}]");
		click(apps, "FileExpertSlientUninstallApkNew");
		assertTrue(settings().isSlientUninstallApk());
		assertFalse(settings().isSlientInstallApk());
		click(apps, "FileExpertSlientInstallApkNew");
		assertTrue(settings().isSlientInstallApk());
		click(apps, "GCloudBackUpData");
		assertTrue(settings().getGcloudBackupData());
		click(apps, "FileExpertApkInstallLocation");
		choose(2);
		assertEquals("SD card", SharedPrefUtils.getString(PreferenceManagerHelper
				.getDefaultSharedPreferences(lister), "FileExpertApkInstallLocation", null));

		PreferenceManagerHelper.getDefaultSharedPreferences(lister).edit()
				.putString("BackUpAppDir", TestApp.storage().getPath()).commit();
		click(apps, "BackUpAppDir");
		FileDialog picker = open(apps, FileDialog.class);
		ListView rows = (ListView) SettingsUi.dialog().findViewById(R.id.fileListView);
		int pos = 0;
		while (!"backups".equals(((TextView) rows.getAdapter().getView(pos, null, rows)
				.findViewById(R.id.fdrowtext)).getText().toString()))
			pos++;
		rows.performItemClick(rows.getAdapter().getView(pos, null, rows), pos, pos);
		assertTrue(texts(), texts().contains("Location: " + folder.getPath() + "|"));
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(picker.isFinishing());
		assertEquals(folder.getPath(), settings().getBackUpAppDir());

		click(apps, "AutoBackUp");
		AutoBackSettings auto = open(apps, AutoBackSettings.class);
		click(auto, "AutoAppBackupNewApp");
		click(auto, "AutoAppBackupOldApp");
		assertTrue(settings().isAutoAppBackupEnabled());
		assertTrue(PreferenceManagerHelper.getDefaultSharedPreferences(lister)
				.getBoolean("AutoAppBackupOldApp", false));
	}

	@Test
	public void downloadLimitsOfAFreeUserLeadToTheShop() {
		FileLister lister = TestApp.start(null);
		DownloadSettings downloads = open(hub(lister), "DownloadSetting", DownloadSettings.class);
		assertEquals("2", summary(downloads, "FeDownloadTasksNums"));
		click(downloads, "FeDownloadWIFILimit");
		assertTrue(settings().getDownloadWifiLimit());
		assertEquals(lister.getString(R.string.fedownload_limit_info), summary(downloads, "FeDownloadWIFILimit"));

		click(downloads, "FeDownloadThreadsNums");
		enter("1");
		assertEquals(1, settings().getDownloadThreadsNums());
		assertEquals("1", summary(downloads, "FeDownloadThreadsNums"));
		click(downloads, "FeDownloadTasksNums");
		choose(0);
		assertEquals(1, settings().getDownloadTasksNums());

		click(downloads, "FeDownloadThreadsNums");
		enter("3");
		assertTrue(texts(), texts().contains(lister.getString(R.string.fe_download_threadnum_tip)));
		button(AlertDialog.BUTTON_NEGATIVE);
		click(downloads, "FeDownloadTasksNums");
		choose(2);
		assertTrue(texts(), texts().contains(lister.getString(R.string.fe_download_tasks_tip)));
		assertEquals(1, settings().getDownloadTasksNums());
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(downloads.isFinishing());
		assertTrue(FileGeneralSetting.getInstance().isFinishing());
		assertTrue(lister.getCurrentPageData().getTitle().contains("/client?lang="));
	}

	/** The share page of the tools tab, and the settings screen its button opens. */
	private static <T extends PreferenceActivity> T shareSettings(FileLister lister, int button, Class<T> cls) {
		SettingsUi.tool(lister, R.string.web_share_page_title);
		lister.getCurrentFragment().getView().findViewById(button).performClick();
		return open(lister, cls);
	}

	@Test
	public void ftpShareSettingsAreStoredWithTheirPortChecked() {
		FileLister lister = TestApp.start(null);
		FtpSetting ftp = shareSettings(lister, R.id.web_share_ftp_setting, FtpSetting.class);
		click(ftp, "FileExpertFtpUserName");
		enter("bob");
		click(ftp, "FileExpertFtpUserPassword");
		enter("secret");
		click(ftp, "FileExpertFtpEncoding");
		choose(1);
		click(ftp, "FileExpertFtpWakelockCk");
		click(ftp, "FileExpertFtpPort");
		enter("2121");
		assertEquals("bob", settings().getFtpUserName());
		assertEquals("secret", settings().getFtpPassword());
		assertEquals("GBK", settings().getFtpEncoding());
		assertTrue(settings().getFtpWakelock());
		assertEquals(2121, settings().getFtpPort());
		assertEquals("2121", summary(ftp, "FileExpertFtpPort"));

		click(ftp, "FileExpertFtpPort");
		enter("21");
		assertTrue(texts(), texts().contains(lister.getString(R.string.port_root_warning)));
		assertEquals(2211, settings().getFtpPort());
		assertEquals("2211", summary(ftp, "FileExpertFtpPort"));
	}

	@Test
	public void webShareSettingsAreStoredWithTheirPortChecked() {
		FileLister lister = TestApp.start(null);
		HttpSetting http = shareSettings(lister, R.id.web_share_http_setting, HttpSetting.class);
		click(http, "FileExpertHttpWakelock");
		assertTrue(settings().getHttpWakelock());
		click(http, "FileExpertHttpPort");
		enter("8888");
		assertEquals(8888, settings().getHttpPort());
		click(http, "FileExpertHttpPort");
		enter("70000");
		assertTrue(texts(), texts().contains(lister.getString(R.string.illegal_port)));
		assertEquals(8080, settings().getHttpPort());
		assertEquals("8080", summary(http, "FileExpertHttpPort"));
	}

	@Test
	public void searchSettingsStoreHiddenFilesAndReloadOnANewRetrievalMode() {
		FileLister lister = TestApp.start(null);
		FileGeneralSetting hub = hub(lister);
		SearchSetting search = open(hub, "fileSearchSetting", SearchSetting.class);
		click(search, "search_hidden_files");
		assertTrue(settings().needSearchHiddenFile());
		click(search, "retrievalSetting");
		choose(1); // the mode in use
		assertFalse(search.isFinishing());
		click(search, "retrievalSetting");
		choose(2);
		assertEquals(3, settings().getRetrievalSetting());
		assertTrue(settings().getReloadFilexpertFlag());
		assertTrue(search.isFinishing());
		assertTrue(hub.isFinishing());
	}

	@Test
	public void socialAccountsShowBoundAndAreCleared() {
		FileLister lister = TestApp.start(null);
		settings().setAuthToken("WeiboV2", "token");
		SocialShareSettings social = open(hub(lister), "SocialShareSettings", SocialShareSettings.class);
		assertEquals(lister.getString(R.string.already_bound), summary(social, "Sweibo"));
		assertEquals(lister.getString(R.string.not_bound), summary(social, "Twitter"));
		click(social, "Twitter");
		assertTrue(texts(), texts().contains(lister.getString(R.string.acount_not)));
		button(AlertDialog.BUTTON_POSITIVE);

		click(social, "Sweibo");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(lister.getString(R.string.not_bound), summary(social, "Sweibo"));
		assertEquals(null, settings().getAuthToken("WeiboV2"));
		SocialShareSettings again = open(hub(lister), "SocialShareSettings", SocialShareSettings.class);
		assertEquals(lister.getString(R.string.not_bound), summary(again, "Sweibo"));
	}

	@Test
	public void cloudBackupDataNeedsRoot() {
		FileLister lister = TestApp.start(null);
		SettingsUi.tool(lister, R.string.GCloud);
		TestApp.click(lister, lister.getString(R.string.gcloud_backup_settings));
		GCloudBackSettings cloud = open(lister, GCloudBackSettings.class);
		click(cloud, "GCloudBackUpData");
		assertTrue(settings().getGcloudBackupData());
	}
}
