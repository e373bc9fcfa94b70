/*
 * Checks the main file list screen: listing and ordering a sample folder, entering and leaving
 * folders, list and grid modes, listing through the root provider, stopping services on close, the
 * manifest's launcher and picker entries, a picker opened over the main screen, and the pro-key
 * check at start. folder() builds a small tree under test storage that most tests open with
 * TestApp.start.
 */
package obbetra.fpuemclgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.valvolio.functionswitchcenter.FeFunctionSwitch;

import obbetra.fpuemclgs.dataprovider.local.LocalRootFileDataProvider;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.ServerController;

@RunWith(FeTestRunner.class)
public class FileListerTest {

	/**
	 * Mixed-case names, a 5-byte and a 1-byte file, one folder with a file and one empty folder,
	 * for checking order and sizes.
	 */
	private File folder() throws Exception {
		File dir = new File(TestApp.storage(), "start");
		TestApp.write(new File(dir, "b.txt"), "12345");
		TestApp.write(new File(dir, "A.txt"), "1");
		TestApp.write(new File(dir, "zdir/inner.txt"), "x");
		new File(dir, "Cdir").mkdirs();
		return dir;
	}

	@Test
	public void listsTheStartFolderFoldersFirstWithSizes() throws Exception {
		File dir = folder();
		FileLister lister = TestApp.start(dir.getPath());

		// Folders before files, each sorted without regard to case, so "A.txt" comes before
		// "b.txt"; row 3 is b.txt and shows 5 B.
		assertEquals(Arrays.asList("Cdir", "zdir", "A.txt", "b.txt"), TestApp.rows(lister));
		assertEquals(dir.getPath(), TestApp.path(lister));
		assertTrue(TestApp.text(TestApp.row(lister, 3), R.id.tv_file_info).startsWith("5 B"));
	}

	@Test
	public void entersAFolderAndGoesBack() throws Exception {
		File dir = folder();
		FileLister lister = TestApp.start(dir.getPath());

		TestApp.click(lister, "zdir");
		assertEquals(Arrays.asList("inner.txt"), TestApp.rows(lister));
		assertEquals(new File(dir, "zdir").getPath(), TestApp.path(lister));

		// Back returns to the parent with its 4 rows.
		lister.onBackPressed();
		assertEquals(dir.getPath(), TestApp.path(lister));
		assertEquals(4, TestApp.rows(lister).size());
	}

	@Test
	public void switchesBetweenListAndGrid() throws Exception {
		FileLister lister = TestApp.start(folder().getPath());
		assertTrue(TestApp.list(lister) instanceof ListView);

		// Mode 2 switches to a grid with the same rows and is saved in the settings; mode 1 goes
		// back to a list.
		FeApp.changeViewMode(2);
		assertTrue(TestApp.list(lister) instanceof GridView);
		assertEquals(4, TestApp.rows(lister).size());
		assertEquals(2, FeApp.getSettings().getFeViewMode());

		FeApp.changeViewMode(1);
		assertTrue(TestApp.list(lister) instanceof ListView);
	}

	@Test
	public void rootPageListsAFolderThroughTheRootShell() throws Exception {
		File dir = folder();
		// With root access on, the start folder is read by LocalRootFileDataProvider and keeps the
		// same order.
		new FileExpertSettings(RuntimeEnvironment.getApplication()).enableRootAccess(true);
		FileLister lister = TestApp.start(dir.getPath());

		assertTrue(lister.getCurrentProvider() instanceof LocalRootFileDataProvider);
		assertEquals(Arrays.asList("Cdir", "zdir", "A.txt", "b.txt"), TestApp.rows(lister));
		TestApp.click(lister, "zdir");
		assertEquals(Arrays.asList("inner.txt"), TestApp.rows(lister));
	}

	@Test
	public void closingTheAppStopsItsServices() throws Exception {
		ActivityController<FileLister> controller = TestApp.controller(folder().getPath());
		assertTrue(ServerController.startHttpServer(controller.get()));
		assertTrue(ServerController.isHttpServerStarted());

		// Finishing before destroy ends the app: the instance is cleared and the HTTP server
		// stops.
		controller.get().finish();
		controller.pause().stop().destroy();

		assertEquals(null, FileLister.getInstance());
		assertFalse(ServerController.isHttpServerStarted());
	}

	@Test
	public void theLauncherAndTheFilePickerOpenTheMainScreen() {
		Context app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		assertEquals(FileLister.class.getName(),
				pm.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		// An openable GET_CONTENT of any type resolves to FileLister in this package.
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*").setPackage(app.getPackageName());
		assertEquals(FileLister.class.getName(), pm.resolveActivity(pick, 0).activityInfo.name);
	}

	@Test
	public void aPickerOpenedOverTheMainScreenLeavesItWorkingWhenItCloses() throws Exception {
		File dir = folder();
		FileLister main = TestApp.start(dir.getPath());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*").putExtra("FileExpertShortcutIntentType", "startFolder")
				.putExtra("PATH", dir.getPath());
		ActivityController<FileLister> picker = Robolectric.buildActivity(FileLister.class, pick).setup();
		// Recreating stands for a rotation, which the picker must survive.
		picker.recreate(); // turned
		TestApp.click(picker.get(), "A.txt");
		// Clicking a file returns its file Uri as the result and finishes the picker.
		assertEquals(Uri.fromFile(new File(dir, "A.txt")), shadowOf(picker.get()).getResultIntent().getData());
		assertTrue(picker.get().isFinishing());
		picker.pause().stop().destroy();

		// The main screen stays current with its single notification, and copying b.txt into Cdir
		// still works.
		assertSame(main, FileLister.getInstance());
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		FileOperationsTest.select(main, "b.txt");
		FileOperationsTest.tool(main, R.id.toolbar_file_copy);
		TestApp.click(main, "Cdir");
		FileOperationsTest.tool(main, R.id.toolbar_paste_paste);
		FileOperationsTest.awaitToast(main.getString(R.string.operate_ok));
		assertEquals(Arrays.asList("b.txt"), TestApp.rows(main));
	}

	@Test
	public void theStartChecksTheProKeyAndWithoutThePluginAFreeInstallStaysFree() throws Exception {
		// The rating is set before start; the start resets it to free.
		FeFunctionSwitch.setUserRating("ultimate");
		FileLister lister = TestApp.start(folder().getPath());
		assertEquals(FeFunctionSwitch.TYPE_FREE_USER, FeFunctionSwitch.getUserRating());

		// the plugin's validation answers request 320
		lister.onActivityResult(320, Activity.RESULT_OK, null);
		// A RESULT_OK for 320 marks the key as checked and licensed, yet the safebox feature stays
		// unavailable.
		assertTrue(FeApp.getSettings().getCheckProkeyStatus());
		assertTrue(FeApp.getSettings().getProkeyLicenseStatus());
		assertFalse(FeFunctionSwitch.checkFunctionAvailable(lister, FeFunctionSwitch.FEATUTRE_SAFEBOX));
	}
}
