/*
 * Drives the file lister under Robolectric to check the storage index and the options-menu search.
 * Each test writes files under the test storage and starts the activity on a folder, with a chosen
 * retrieval engine for the engine tests. It waits for the scan, then clicks rows and menu items
 * and compares the listed row names. startWith stores the engine before the activity is built, and
 * close ends each controller, so every loop pass starts a fresh activity. search works the dialog
 * that Search opens, and editText finds that dialog's input field by walking its views.
 */
package obbetra.fpuemclgs.clss;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import obbetra.fpuemclgs.FeTestRunner;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.TestMedia;
import obbetra.fpuemclgs.search_engine.SearchEngineFactory;
import obbetra.fpuemclgs.settings.FileExpertSettings;

/**
 * The storage index (scan and refresh with each engine), the searches of the options menu, and
 * the rules they rest on: which files each kind takes, the sort orders, the choice of engine.
 */
@RunWith(FeTestRunner.class)
public class IndexAndSearchTest {

	/**
	 * Root of the test storage, taken anew before every test; every file a test writes lies under
	 * it.
	 */
	File sd;
	/**
	 * Settings over the test application; used to store an engine before a start and to read back
	 * the one the app kept.
	 */
	FileExpertSettings settings;

	/**
	 * Runs before each test, so each test starts with media installed, a fresh storage root and a
	 * new settings object.
	 */
	@Before
	public void setUp() throws Exception {
		TestMedia.install();
		sd = TestApp.storage();
		settings = new FileExpertSettings(RuntimeEnvironment.getApplication());
	}

	/**
	 * Depth-first search that returns the first EditText in v's tree: children are tried in order
	 * and the first non-null result returns at once. For a view that is not a group the loop never
	 * runs, so only a leaf EditText is returned and a tree without one gives null.
	 */
	private static EditText editText(View v) {
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return v instanceof EditText ? (EditText) v : null;
	}

	/** The options menu's Search: types keyword in the dialog and presses Search. */
	static void search(FileLister lister, String keyword) {
		shadowOf(lister).clickMenuItem(R.id.menu_search);
		// The looper is idled after the menu click so the dialog exists before it is read, and
		// again after Search so the results are listed before the caller reads rows.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// If the dialog held no EditText, editText would return null and this line would throw.
		editText(dialog.getWindow().getDecorView()).setText(keyword);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Starts the app on folder with the engine, once the storage is indexed and counted. */
	private ActivityController<FileLister> startWith(int engine, File folder) throws Exception {
		// The engine is stored before the controller builds the activity, so the started app runs
		// with it.
		settings.setRetrievalSetting(engine);
		settings.setMicCount(-1);
		ActivityController<FileLister> app = TestApp.controller(folder.getPath());
		// Returns only after the scan, so category counts are settled when the caller reads them.
		CategoryPagesTest.awaitScan();
		return app;
	}

	/**
	 * Finishing, then pausing, stopping and destroying leaves no live activity behind before the
	 * next start.
	 */
	private static void close(ActivityController<FileLister> app) {
		app.get().finish();
		app.pause().stop().destroy();
	}

	@Test
	public void scansAndRefreshesWithEachEngine() throws Exception {
		// One document exists before the loop and each pass adds one more, so pass n starts with n
		// documents. For example, pass 1 shows Documents(1), the refresh adds new1.doc for 2 rows,
		// and pass 2 then starts at Documents(2).
		TestApp.write(new File(sd, "docs/a.pdf"), "1");
		// the refresh entry rebuilds the index (setting "new index")
		PreferenceManagerHelper.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putInt("pullToRefresh", 2).commit();
		// Engines 1 to 3 in turn; the two asserts below tie 1 to SQL retrieval and 3 to preload
		// retrieval.
		for (int engine = 1; engine <= 3; engine++) {
			ActivityController<FileLister> app = startWith(engine, sd);
			FileLister lister = app.get();
			CategoryPagesTest.showTab(lister, 0);
			assertEquals(engine == 1, SearchEngineFactory.isSQLRetrieval());
			assertEquals(engine == 3, SearchEngineFactory.isPreLoadRetrieval());

			TestApp.click(lister, "Documents(" + engine + ")");
			TestApp.write(new File(sd, "docs/new" + engine + ".doc"), "1");
			// Refresh rescans, so the file written after the start shows without restarting the
			// activity.
			shadowOf(lister).clickMenuItem(R.id.menu_refresh);
			assertEquals(engine + 1, TestApp.rows(lister).size());
			assertTrue(TestApp.rows(lister).contains("new" + engine + ".doc"));
			lister.onBackPressed();
			// Back on the categories the count has risen as well; index 3 is the Documents row,
			// after Music, Gallery and Video.
			assertEquals("Documents(" + (engine + 1) + ")", TestApp.rows(lister).get(3));
			close(app);
		}
	}

	@Test
	public void searchesByNameUnderTheFolderWithEachEngineAndMusicByAudioType() throws Exception {
		// Under work, the search should list the folder reports, the nested text file and
		// Report.pdf. It should leave out the hidden .report.txt and work2/report.doc, which lies
		// outside the folder. REPORT finding Report.pdf shows that matching ignores case.
		File work = new File(sd, "work");
		TestApp.write(new File(work, "Report.pdf"), "1");
		TestApp.write(new File(work, "sub/bob's report.txt"), "1");
		TestApp.write(new File(work, ".report.txt"), "1");
		new File(work, "reports").mkdirs();
		TestApp.write(new File(sd, "work2/report.doc"), "1");
		// Added as audio media so the Music category can find it by its audio type.
		TestMedia.add(CategoryPagesTest.AUDIO, new File(sd, "Music/report.mp3"), "1");
		for (int engine = 1; engine <= 3; engine++) {
			ActivityController<FileLister> app = startWith(engine, work);
			FileLister lister = app.get();
			search(lister, "REPORT");
			// Folders come first, then files by name without regard to case, so the file starting
			// with b comes before Report.pdf.
			assertEquals("engine " + engine, asList("reports", "bob's report.txt",
					"Report.pdf"), TestApp.rows(lister));

			// From the Music category the same word finds only the mp3, which lies outside work,
			// so this search is bound to the kind and not to the folder.
			CategoryPagesTest.showTab(lister, 0);
			TestApp.click(lister, "Music(1)");
			search(lister, "report");
			assertEquals(asList("report.mp3"), TestApp.rows(lister));
			close(app);
		}
	}

	@Test
	public void searchesByKindFromACategoryPage() throws Exception {
		// Documents(2) counts plan.pdf and other.doc only: plan.txt, plan.zip and the folder
		// plan.doc are not documents, so searching plan there leaves plan.pdf alone.
		for (String p : new String[] { "a/plan.pdf", "b/plan.txt", "b/plan.zip", "b/other.doc" })
			TestApp.write(new File(sd, p), "1");
		new File(sd, "plan.doc").mkdirs();
		FileLister lister = CategoryPagesTest.openCategories(sd);
		TestApp.click(lister, "Documents(2)");

		search(lister, "plan");
		assertEquals(asList("plan.pdf"), TestApp.rows(lister));
		TestApp.click(lister, "plan.pdf");
		// Opening the result starts an activity typed with the PDF MIME type.
		assertEquals("application/pdf", CategoryPagesTest.nextStarted().getType());
	}

	/**
	 * Registers a package with a launcher activity named pkg + ".Main" and the given label, so the
	 * app manager lists it.
	 */
	private static void installApp(String pkg, String label) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addActivityIfNotPresent(main);
		pm.addIntentFilterForActivity(main, filter);
	}

	@Test
	public void searchesTheInstalledApps() throws Exception {
		installApp("com.example.notes", "Notes Plus");
		installApp("com.example.mynotes", "My notes");
		installApp("com.example.calc", "Calculator");
		FileLister lister = TestApp.start(sd.getPath());
		CategoryPagesTest.showTab(lister, 2);
		TestApp.click(lister, lister.getString(R.string.app_manager));
		assertTrue(TestApp.rows(lister).contains("Calculator"));

		// Upper-case NOTES matches both labels that contain notes but not Calculator. Results come
		// sorted by label, so row 1 is Notes Plus, whose info line shows its package.
		search(lister, "NOTES");
		assertEquals(asList("My notes", "Notes Plus"), TestApp.rows(lister));
		assertEquals("com.example.notes", TestApp.text(TestApp.row(lister, 1), R.id.tv_file_info));
		TestApp.click(lister, "Notes Plus");
		assertEquals("com.example.notes", CategoryPagesTest.nextStarted().getComponent()
				.getPackageName());
	}

	@Test
	public void eachEngineGivesEachKindTheSameFiles() throws Exception {
		// Only A.PDF and b.docx count as documents, so extensions match without regard to case.
		// Left out are the extensionless file named pdf, the folder named folder.pdf, and c.pdf
		// and .d.pdf, which are hidden by their folder or their own name. The counts expect e.txt,
		// f.tar and g.APK to be the single e-book, archive and APK file.
		for (String p : new String[] { "d/A.PDF", "d/b.docx", "d/pdf", ".hidden/c.pdf", "d/.d.pdf",
				"d/e.txt", "d/f.tar", "d/g.APK" })
			TestApp.write(new File(sd, p), "1");
		new File(sd, "d/folder.pdf").mkdirs();
		// The asserts put a.jpg and b.PNG among camera photos, so DCIM matches in either case,
		// while DCIM_old/c.jpg and x/d.gif are other pictures.
		TestMedia.picture(new File(sd, "dcim/Camera/a.jpg"), 4, 4);
		TestMedia.picture(new File(sd, "DCIM/b.PNG"), 4, 4);
		TestMedia.picture(new File(sd, "DCIM_old/c.jpg"), 4, 4);
		TestMedia.picture(new File(sd, "x/d.gif"), 4, 4);
		// a media row whose file is gone is not listed
		TestMedia.add(CategoryPagesTest.AUDIO, new File(sd, "Music/gone.mp3"), "1");
		new File(sd, "Music/gone.mp3").delete();
		for (int engine = 1; engine <= 3; engine++) {
			ActivityController<FileLister> app = startWith(engine, sd);
			FileLister lister = app.get();
			CategoryPagesTest.showTab(lister, 0);
			assertEquals("engine " + engine, asList("Music(0)", "Gallery(4)", "Video(0)",
					"Documents(2)", "APK files(1)", "Archives(1)", "E-books(1)"), TestApp.rows(lister));
			TestApp.click(lister, "Documents(2)");
			assertEquals(asList("A.PDF", "b.docx"), TestApp.rows(lister));
			lister.onBackPressed();
			TestApp.click(lister, "Gallery(4)");
			assertEquals(asList("Camera photos(2)", "Other pictures(2)"), TestApp.rows(lister));
			TestApp.click(lister, "Other pictures(2)");
			assertEquals(asList("c.jpg", "d.gif"), TestApp.rows(lister));
			close(app);
		}
	}

	@Test
	public void anUnknownEngineFallsBackToTheGeneralOneAndAChosenOneRescans() throws Exception {
		TestApp.write(new File(sd, "d/a.pdf"), "1");
		// 7 is none of the three engines; the setting reads back as 2 and general retrieval is in
		// use.
		ActivityController<FileLister> app = startWith(7, sd);
		CategoryPagesTest.showTab(app.get(), 0);
		assertEquals(2, settings.getRetrievalSetting());
		assertTrue(SearchEngineFactory.isGeneralRetrieval());
		assertEquals("Documents(1)", TestApp.rows(app.get()).get(3));

		// the search settings store another engine and ask the main screen to reload
		settings.setRetrievalSetting(1);
		settings.setReloadFilexpertFlag(true);
		settings.setMicCount(-1);
		// Pausing and resuming lets the activity act on the reload flag; idling the looper and
		// awaiting the scan let the rescan finish before the engine is checked.
		app.pause().resume();
		ShadowLooper.idleMainLooper();
		CategoryPagesTest.awaitScan();
		assertTrue(SearchEngineFactory.isSQLRetrieval());
	}

	@Test
	public void filePagesSortFoldersFirstByNameSizeOrDateAndTurnRound() throws Exception {
		File dir = new File(sd, "s");
		new File(dir, "x-dir").mkdirs();
		// Sizes are 3, 1 and 2 bytes and the times rise from b to c to A, so name, size and date
		// each give a different order.
		TestApp.write(new File(dir, "b-x.txt"), "123").setLastModified(1000000000000L);
		TestApp.write(new File(dir, "A-x.txt"), "1").setLastModified(1300000000000L);
		TestApp.write(new File(dir, "c-x.txt"), "12").setLastModified(1200000000000L);
		FileLister lister = TestApp.start(dir.getPath());
		CategoryPagesTest.awaitScan();
		search(lister, "x");
		assertEquals(asList("x-dir", "A-x.txt", "b-x.txt", "c-x.txt"), TestApp.rows(lister));
		// the dialog's entries: name, size, date; the current one again turns the order round
		int[] choices = { 1, 2, 2 };
		String[][] files = { { "A-x.txt", "c-x.txt", "b-x.txt" }, { "b-x.txt", "c-x.txt", "A-x.txt" },
				{ "A-x.txt", "c-x.txt", "b-x.txt" } };
		for (int i = 0; i < choices.length; i++) {
			shadowOf(lister).clickMenuItem(R.id.menu_sort);
			CategoryPagesTest.chooseInDialog(choices[i]);
			List<String> rows = TestApp.rows(lister);
			// The folder's first place is checked only for the first two choices; once the order
			// is turned round its place is not checked.
			if (i < 2)
				assertEquals(0, rows.indexOf("x-dir"));
			rows.remove("x-dir");
			assertEquals(asList(files[i]), rows);
		}
	}
}
