/*
 * Tests the apps page, app backup, the package-change broadcasts and the one-click cleaner against
 * packages installed into the Robolectric package manager. Each installed package gets an APK file
 * holding known text, so backups can be checked by content. AsyncTasks run on the calling thread,
 * and the until() helper polls work that runs on other threads while it idles the main looper.
 * Reports and pending installs go through a local BackendServer and the app's settings.
 */
package obbetra.fpuemclgs;

import static obbetra.fpuemclgs.PaidFeaturesTest.read;
import static obbetra.fpuemclgs.PaidFeaturesTest.select;
import static obbetra.fpuemclgs.PaidFeaturesTest.tool;
import static obbetra.fpuemclgs.PaidFeaturesTest.toolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import obbetra.fpuemclgs.jar.LibraryInterface;
import obbetra.fpuemclgs.jar.lib.LibraryProvider;
import obbetra.fpuemclgs.stub.backend.BackendServer;
import obbetra.fpuemclgs.util.FePackage;
import obbetra.fpuemclgs.util.ServerAddress;

/**
 * Tests the apps page, app backup, the package events and the one-click cleaner.
 */
@RunWith(FeTestRunner.class)
public class AppsAndCleanerTest {

	/** The store's search suggestions, where the cleaner finds them. */
	public static class Suggestions extends PaidFeaturesTest.Media {
		/**
		 * Static, because Robolectric creates the provider instance itself and the test must both
		 * set this value and read it back.
		 */
		static int sRows;

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			return new MatrixCursor(new String[] { "_id" }, sRows);
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			// Returns the count before clearing it, so after the cleaner has run the test sees 0
			// only if delete was called.
			int n = sRows;
			sRows = 0;
			return n;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void runTasksAtOnce() {
		// Every AsyncTask runs synchronously, so work started by a click has finished before the
		// next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Installs a package whose APK holds the text "APK of label". */
	ApplicationInfo install(String pkg, String label, String version, int flags) throws Exception {
		// For example, label "Notes" gives the 12-byte text "APK of Notes", which is the size the
		// apps page shows.
		File apk = TestApp.write(new File(app.getCacheDir(), pkg + ".apk"), "APK of " + label);
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		ai.flags = flags;
		ai.sourceDir = apk.getPath();
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = version;
		pi.applicationInfo = ai;
		shadowOf(app.getPackageManager()).installPackage(pi);
		return ai;
	}

	/** Sends the system's package broadcast; the running app's receiver takes it. */
	void deliver(String action, String pkg) {
		app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
		// Idling the main looper lets the registered receiver handle the broadcast before the
		// method returns.
		ShadowLooper.idleMainLooper();
	}

	static void until(Callable<Boolean> done) throws Exception {
		// Polls every 20 ms for up to 10 seconds and fails with "timed out" after that, idling the
		// main looper on each pass so that posted work can finish.
		for (long end = System.currentTimeMillis() + 10000; !done.call();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The app page's rows once the lister listed them again. */
	static List<String> rowsAfterRefresh(FileLister lister) {
		lister.refresh();
		return TestApp.rows(lister);
	}

	static File backups() {
		return new File(TestApp.storage(), "backup_apps");
	}

	FileLister appsPage() throws Exception {
		// Two user apps and one system app, so the page's filtering of system apps can be seen.
		install("com.example.notes", "Notes", "1.2", 0);
		install("com.example.maps", "Maps", "3.0", 0);
		install("com.example.sys", "Sys", "1", ApplicationInfo.FLAG_SYSTEM);
		FileLister lister = TestApp.start(null);
		tool(lister, "Apps");
		return lister;
	}

	@Test
	public void theAppsPageListsTheAppsAndOpensOnesDetails() throws Exception {
		FileLister lister = appsPage();
		// Rows come in label order, and Sys is missing because it is flagged as a system app.
		assertEquals(Arrays.asList("File Manager", "Maps", "Notes"), TestApp.rows(lister));
		assertEquals("1.2 | 12 B", TestApp.text(TestApp.row(lister, 2), R.id.tv_file_info));

		TestApp.click(lister, "Notes");
		Intent details = shadowOf(lister).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
		assertEquals("package:com.example.notes", details.getData().toString());
	}

	@Test
	public void backsUpTheSelectedAppsToTheBackupFolder() throws Exception {
		FileLister lister = appsPage();
		select(lister, "Notes", "Maps");
		toolbar(lister, R.id.toolbar_app_backup);
		// Backups are named label, underscore, version, ".apk", and hold the APK's bytes.
		assertEquals("APK of Notes", read(new File(backups(), "Notes_1.2.apk")));
		assertEquals("APK of Maps", read(new File(backups(), "Maps_3.0.apk")));
		assertEquals(2, backups().list().length);
		assertEquals("Backed up to " + backups().getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uninstallOpensTheSystemsUninstallScreen() throws Exception {
		FileLister lister = appsPage();
		select(lister, "Maps");
		toolbar(lister, R.id.toolbar_app_uninstall);
		// Uninstall is started for a result, so the list can be updated when the screen returns.
		Intent uninstall = shadowOf(lister).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.maps", uninstall.getData().toString());
	}

	@Test
	public void packageRemovedDropsTheAppFromTheList() throws Exception {
		final FileLister lister = appsPage();
		final PackageManager pm = app.getPackageManager();
		shadowOf(pm).deletePackage("com.example.maps");
		// Removing the package alone leaves the kept list at 3; only the broadcast updates it.
		assertEquals(3, FePackage.getAppList(pm, false, false).size());
		deliver(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps");
		until(() -> FePackage.getAppList(pm, false, false).size() == 2);
		assertEquals(Arrays.asList("File Manager", "Notes"), rowsAfterRefresh(lister));
	}

	@Test
	public void packageAddedWithAutoBackupOnWritesTheBackupAndSaysWhere() throws Exception {
		final FileLister lister = appsPage();
		// With auto backup on, the package-added broadcast writes the APK and shows the same toast
		// as a manual backup.
		FeApp.getSettings().setAutoAppBackup(true);
		install("com.example.new", "New app", "0.1", 0);
		deliver(Intent.ACTION_PACKAGE_ADDED, "com.example.new");
		assertEquals("APK of New app", read(new File(backups(), "New app_0.1.apk")));
		assertEquals("Backed up to " + backups().getPath(), ShadowToast.getTextOfLatestToast());
		until(() -> rowsAfterRefresh(lister).contains("New app"));
	}

	@Test
	public void anInstallTheAppRecordedIsReported() throws Exception {
		BackendServer server = new BackendServer();
		server.start(0, new File(app.getCacheDir(), "backend"));
		try {
			ServerAddress.setServerBase(server.getBaseUrl());
			appsPage();
			long now = System.currentTimeMillis();
			JSONArray pending = new JSONArray();
			// The stale entry is 20 minutes old, the entry for com.other is for a package that is
			// not installed, and the entry for com.example.new matches the install.
			for (Object[] e : new Object[][] { { "com.example.new", now }, { "com.other", now },
					{ "com.stale", now - 20 * 60 * 1000 } })
				pending.put(new JSONObject().put("Ap", e[0]).put("An", "App " + e[0])
						.put("from", "market").put("Date", e[1]).put("Channel", "c1").put("Id", "77"));
			FeApp.getSettings().setTongjiAppInstall(pending.toString());
			install("com.example.new", "New app", "0.1", 0);

			deliver(Intent.ACTION_PACKAGE_ADDED, "com.example.new");
			// Exactly one "userdown" report is sent, carrying the entry's Id as PID and its
			// package, name and channel.
			until(() -> reports(server).size() == 1);
			JsonObject sent = reports(server).get(0);
			assertEquals("77", sent.get("PID").getAsString());
			JsonObject data = sent.getAsJsonObject("Data");
			assertEquals("com.example.new", data.get("Pkg").getAsString());
			assertEquals("App com.example.new", data.get("Fn").getAsString());
			assertEquals("c1", data.get("Channel").getAsString());
			JSONArray kept = new JSONArray(FeApp.getSettings().getTongjiAppInstall());
			assertEquals(1, kept.length());
			// The matched entry and the stale entry are dropped; only the entry for com.other,
			// still waiting, is kept.
			assertEquals("com.other", kept.getJSONObject(0).getString("Ap"));
		} finally {
			server.stop();
		}
	}

	public static List<JsonObject> reports(BackendServer server) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		// Keeps only statistics whose Type is "userdown", leaving out other reports the backend
		// collects.
		for (JsonObject o : server.getClient().getStatistics())
			if (o.has("Type") && "userdown".equals(o.get("Type").getAsString()))
				out.add(o);
		return out;
	}

	@Test
	public void theCleanerRemovesEmptyJunkAndEmptyFoldersAndClearsTheTraces() throws Exception {
		File st = TestApp.storage();
		// Removed: empty .tmp files, empty .bak files in any letter case, and empty folders.
		String[] removed = { "c/empty.tmp", "c/OLD.BAK", "c/emptydir" };
		// Kept: other extensions, non-empty files, hidden names, anything inside a hidden folder,
		// folders marked with .nomedia, anything under Android/data, and hidden empty folders.
		String[] kept = { "c/empty.txt", "c/full.tmp", "c/.x.tmp", "c/.hid/empty.tmp",
				"c/media/.nomedia", "c/media/empty.tmp", "Android/data/empty.bak", "c/.hiddendir" };
		for (String f : new String[] { "c/empty.tmp", "c/OLD.BAK", "c/empty.txt", "c/.x.tmp",
				"c/.hid/empty.tmp", "c/media/.nomedia", "c/media/empty.tmp", "Android/data/empty.bak" })
			TestApp.write(new File(st, f), "");
		TestApp.write(new File(st, "c/full.tmp"), "x");
		new File(st, "c/emptydir").mkdirs();
		new File(st, "c/.hiddendir").mkdirs();
		ProviderInfo market = new ProviderInfo();
		market.name = "com.google.android.finsky.providers.RecentSuggestionsProvider";
		market.authority = "com.google.android.finsky.RecentSuggestionsProvider";
		market.packageName = "com.android.vending";
		PackageInfo vending = new PackageInfo();
		vending.packageName = market.packageName;
		vending.providers = new ProviderInfo[] { market };
		shadowOf(app.getPackageManager()).installPackage(vending);
		// Registers Suggestions under the market app's authority, where the cleaner deletes the
		// search history.
		Robolectric.setupContentProvider(Suggestions.class, market.authority);
		Suggestions.sRows = 3;
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText("my secret");

		FileLister lister = TestApp.start(null);
		tool(lister, "One-click cleaner");
		View page = lister.getCurrentFragment().getView();
		page.findViewById(R.id.btn_pad_click).performClick();
		ShadowLooper.idleMainLooper();

		ListView rows = (ListView) page.findViewById(R.id.clear_entry_list);
		for (int i = 0; i < 2; i++) {
			// The first two entry rows show their done mark and no longer show a progress bar.
			assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.tv_clean_over).getVisibility());
			assertEquals(View.GONE, rows.getChildAt(i).findViewById(R.id.progress_horizontal_indeter)
					.getVisibility());
		}
		for (String f : removed)
			assertFalse(f, new File(st, f).exists());
		for (String f : kept)
			assertTrue(f, new File(st, f).exists());
		// The cleaner also empties the clipboard and deletes every suggestion row, so sRows drops
		// from 3 to 0.
		assertEquals("", clip.getText().toString());
		assertEquals(0, Suggestions.sRows);
	}

	@Test
	public void theLibraryAnswersItsThreeCalls() {
		LibraryInterface lib = new LibraryProvider();
		lib.getInstance(app);
		lib.showAwesomeToast(app, "from the library");
		assertEquals("from the library", ShadowToast.getTextOfLatestToast());
		assertEquals("jar_version_1.0.1", lib.getJarVersion());
	}

	@Test
	public void systemAppsAreListedOnlyWithShowAllApps() throws Exception {
		install("com.example.user", "User", "1", 0);
		install("com.example.sys", "Sys", "1", ApplicationInfo.FLAG_SYSTEM);
		install("com.example.upd", "Updated", "2",
				ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		PackageManager pm = app.getPackageManager();
		// Without "show all apps", pure system apps are left out, but an updated system app is
		// listed.
		assertEquals(Arrays.asList("File Manager", "Updated", "User"), labels(pm, FePackage
				.listAllApplications(pm, false)));
		assertTrue(labels(pm, FePackage.listAllApplications(pm, true)).contains("Sys"));
		// the kept list follows the "show all apps" choice
		FePackage.clearAppList();
		assertFalse(labels(pm, FePackage.getAppList(pm, false, false)).contains("Sys"));
		assertTrue(labels(pm, FePackage.getAppList(pm, true, false)).contains("Sys"));
	}

	static List<String> labels(PackageManager pm, List<ApplicationInfo> apps) {
		List<String> out = new ArrayList<String>();
		for (ApplicationInfo ai : apps)
			out.add(pm.getApplicationLabel(ai).toString());
		return out;
	}

	@Test
	public void backupsAreNamedAfterTheAppAndGoWhereTheSettingSays() throws Exception {
		PackageManager pm = app.getPackageManager();
		ApplicationInfo odd = install("com.example.odd", "A/B: \"C\"?", "1.0", 0);
		ApplicationInfo bare = install("com.example.bare", "Bare", null, 0);
		// Each of '/', ':', '"' and '?' becomes '_', so "A/B: \"C\"?" gives "A_B_ _C__", followed
		// by "_1.0.apk".
		assertEquals("A_B_ _C___1.0.apk", FePackage.getBackupFileName(odd, pm));
		// With a null version, the name is the label followed by ".apk".
		assertEquals("Bare.apk", FePackage.getBackupFileName(bare, pm));

		TestApp.start(null);
		assertEquals(backups().getPath(), FePackage.getBackupPath(FeApp.getSettings()));
		File dir = new File(TestApp.storage(), "my apks");
		// The "BackUpAppDir" preference overrides the default backup_apps folder under storage.
		PreferenceManagerHelper.getDefaultSharedPreferences(app).edit()
				.putString("BackUpAppDir", dir.getPath()).commit();
		assertEquals(dir.getPath(), FePackage.getBackupPath(FeApp.getSettings()));
		assertTrue(FePackage.backupApp(odd, pm, FePackage.getBackupPath(FeApp.getSettings())));
		assertEquals("APK of A/B: \"C\"?", read(new File(dir, "A_B_ _C___1.0.apk")));
		// an APK that cannot be read leaves no file behind
		bare.sourceDir = new File(app.getCacheDir(), "gone.apk").getPath();
		// An APK that cannot be read makes backupApp return false and leaves no partial file.
		assertFalse(FePackage.backupApp(bare, pm, dir.getPath()));
		assertFalse(new File(dir, "Bare.apk").exists());
	}
}
