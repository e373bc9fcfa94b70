/*
 * Drives the app's cloud-backup screens against the backend server that BackendCase starts, and
 * checks each result both in the app's lists and in the server's records. Each test starts the
 * lister on a folder under the test storage, signs in, selects rows and presses toolbar buttons.
 * It then polls with waitFor, because uploads, restores and deletes finish on workers that post
 * back to the main looper. Quotas, token expiry and objects are set on the server before the app
 * acts, so each test reaches one outcome: a backup, an install, a full-space dialog, a login round
 * trip or a refused restore.
 */
package obbetra.fpuemclgs.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.holoeverywhere.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.login.FeLoginActiviy;
import obbetra.fpuemclgs.pagertab.pagedata.webbrowser.WebBrowserPageData;
import obbetra.fpuemclgs.stub.backend.GCloudService;

public class GCloudTest extends BackendCase {

	/**
	 * Counts the signed-in account's records in one folder that are marked done. Unfinished
	 * uploads are skipped, so a waitFor on this count only passes once every upload has completed;
	 * for example, two files sent as "other" count 2 only after both are done.
	 */
	private int backups(String folder) {
		int n = 0;
		for (GCloudService.Record r : server.getGCloud().getRecords(USER))
			n += r.done && r.folder.equals(folder) ? 1 : 0;
		return n;
	}

	@Test
	public void backsUpFilesListsRestoresAndDeletesThem() throws Exception {
		// The two files are 5 and 6 bytes long. The 6 bytes of b.txt is the length the restore
		// wait checks further down.
		File dir = new File(TestApp.storage(), "docs");
		TestApp.write(new File(dir, "a.txt"), "alpha");
		TestApp.write(new File(dir, "b.txt"), "bravo!");
		File back = dir(TestApp.storage(), "back");
		FileLister lister = TestApp.start(dir.getPath());
		signIn();

		// Both rows must be ticked before the cloud button is pressed. Their uploads land in the
		// server folder "other", which is the folder backups counts here.
		select(lister, "a.txt");
		select(lister, "b.txt");
		toolbar(lister, R.id.toolbar_file_send_to_cloud);
		waitFor(() -> backups("other") == 2);

		// The GCloud tool shows its folders first, and "Other files" then lists the uploaded names
		// in name order.
		openTool(lister, "GCloud");
		TestApp.click(lister, "Other files");
		assertEquals(Arrays.asList("a.txt", "b.txt"), TestApp.rows(lister));

		select(lister, "a.txt");
		select(lister, "b.txt");
		// Restore starts a folder-picking activity instead of restoring at once. pickFolder builds
		// that FileDialog from the started intent, picks "back" and confirms it.
		toolbar(lister, R.id.toolbar_item_restore);
		pickFolder(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), "back");
		// The wait uses b.txt's full length, so a file that is only partly written does not pass.
		waitFor(() -> new File(back, "b.txt").length() == 6);
		assertEquals("alpha", new String(Files.readAllBytes(new File(back, "a.txt").toPath())));

		// Deleting a backup needs the confirmation dialog's positive button. Afterwards both the
		// list and the server keep only a.txt.
		select(lister, "b.txt");
		toolbar(lister, R.id.toolbar_item_delete);
		click(ShadowDialog.getLatestDialog(), POSITIVE);
		waitFor(() -> TestApp.rows(lister).equals(Arrays.asList("a.txt")));
		assertEquals(1, backups("other"));
	}

	/**
	 * Writes a file whose bytes name the package, and registers package info for that path with
	 * the shadowed package manager. The app then reads the package name and the label (the given
	 * name) from it as it would from an archive.
	 */
	private static File apk(File dir, String name, String pkg) throws Exception {
		File f = TestApp.write(new File(dir, name + ".apk"), "apk of " + pkg);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = name;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(
				f.getPath(), info);
		return f;
	}

	@Test
	public void backsUpApksAndRestoresThemThroughTheInstallerOrSilentlyWithRoot() throws Exception {
		File dir = new File(TestApp.storage(), "apps");
		apk(dir, "Notes", "com.example.notes");
		apk(dir, "Maps", "com.example.maps");
		FileLister lister = TestApp.start(dir.getPath());
		signIn();
		((ViewGroup) lister.findViewById(R.id.tab_bar)).getChildAt(0).performClick();
		int apks = 0;
		while (!TestApp.rows(lister).get(apks).startsWith("APK files"))
			apks++;
		TestApp.list(lister).performItemClick(TestApp.row(lister, apks), apks, apks);
		select(lister, "Notes.apk");
		select(lister, "Maps.apk");
		toolbar(lister, R.id.toolbar_file_send_to_cloud);
		// APK uploads are recorded under the folder "app", not "other".
		waitFor(() -> backups("app") == 2);

		openTool(lister, "GCloud");
		TestApp.click(lister, "Apps");
		// The Apps folder lists app labels rather than file names, in order, so Maps comes before
		// Notes.
		assertEquals(Arrays.asList("Maps", "Notes"), TestApp.rows(lister));
		select(lister, "Notes");
		toolbar(lister, R.id.toolbar_item_restore);
		// Restoring an app asks for confirmation first. With root off, the app then starts the
		// installer for a result, with the restored file as its data.
		click(ShadowDialog.getLatestDialog(), POSITIVE);
		waitFor(() -> shadowOf(lister).peekNextStartedActivityForResult() != null);
		Intent install = shadowOf(lister).getNextStartedActivityForResult().intent;
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The restored file must hold exactly the bytes written by apk, so the download is checked
		// end to end.
		assertEquals("apk of com.example.notes", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));

		// with the root switch on, "pm install" runs through su; this host has no pm, and the
		// failure is told
		FeApp.getSettings().enableRootAccess(true);
		// With root on, the second restore must end in the failure toast and must start no
		// installer activity.
		select(lister, "Maps");
		toolbar(lister, R.id.toolbar_item_restore);
		click(ShadowDialog.getLatestDialog(), POSITIVE);
		waitFor(() -> "Install app failed".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(lister).getNextStartedActivityForResult());
	}

	/**
	 * One 10-byte file; the quota tests depend on that size.
	 */
	private FileLister startOnAFile() throws Exception {
		File dir = new File(TestApp.storage(), "one");
		TestApp.write(new File(dir, "big.txt"), "0123456789");
		return TestApp.start(dir.getPath());
	}

	private static void sendToCloud(FileLister lister) {
		select(lister, "big.txt");
		toolbar(lister, R.id.toolbar_file_send_to_cloud);
	}

	@Test
	public void theGCloudRootShowsTheSpaceUsedOfTheSpaceAllowed() throws Exception {
		// An allowance of 3 * 1024 * 1024 bytes leaves room for the 10-byte file.
		server.setQuota(USER, 3 * 1024 * 1024, 5);
		FileLister lister = startOnAFile();
		signIn();
		sendToCloud(lister);
		waitFor(() -> backups("other") == 1);
		openTool(lister, "GCloud");
		// "10 B" comes from the single 10-byte backup, and 3 * 1024 * 1024 bytes is shown as "3
		// MB".
		assertEquals("GCloud: 10 B used of 3 MB", TestApp.path(lister));
	}

	@Test
	public void aFullCloudOffersMoreSpace() throws Exception {
		// An allowance of 5 bytes cannot hold the 10-byte file, so the send is refused and a
		// dialog is shown instead.
		server.setQuota(USER, 5, 5);
		FileLister lister = startOnAFile();
		signIn();
		sendToCloud(lister);
		Dialog full = waitForDialog(null);
		assertTrue(text(full).contains("There is not enough space left in your GCloud"));
		// The negative button is labeled "More space" and opens a web browser page. No record is
		// left on the server.
		assertEquals("More space", ((AlertDialog) full).getButton(NEGATIVE).getText().toString());
		click(full, NEGATIVE);
		assertTrue(lister.getCurrentPageData() instanceof WebBrowserPageData);
		assertEquals(0, server.getGCloud().getRecords(USER).size());
	}

	@Test
	public void anExpiredTokenSendsBackToLogin() throws Exception {
		FileLister lister = startOnAFile();
		// The server expires the token that signIn stored, so the next send is refused with the
		// token still saved in the settings.
		server.expireToken(signIn());
		sendToCloud(lister);
		Dialog expired = waitForDialog(null);
		assertTrue(text(expired).contains("Your sign-in has expired"));
		// The app has already cleared its stored token by the time the dialog shows.
		assertNull(FeApp.getSettings().getFeToken());
		click(expired, NEGATIVE);
		ShadowActivity.IntentForResult login = shadowOf(lister).getNextStartedActivityForResult();
		// The login screen is started for a result with request code 321.
		assertEquals(321, login.requestCode);
		// The login activity is built from that intent and driven by submitLoginPage. It must
		// leave a token the server accepts, after which the same send completes.
		submitLoginPage(Robolectric.buildActivity(FeLoginActiviy.class, login.intent).setup().get(),
				USER, PASSWORD);
		assertTrue(server.isTokenValid(FeApp.getSettings().getFeToken()));

		sendToCloud(lister);
		waitFor(() -> backups("other") == 1);
	}

	/** A backup name the server gives must not lead the restore out of the chosen folder. */
	@Test
	public void restoreKeepsNamesInsideTheChosenFolder() throws Exception {
		File back = dir(TestApp.storage(), "back");
		FileLister lister = TestApp.start(back.getPath());
		String token = signIn();
		// Calls the server's API directly with the token: it creates a record named
		// '../escape.txt' with size 3, puts the 3 bytes "bad" at the object name the server
		// returned, then marks the record done with update.
		String base = server.getBaseUrl() + "/gcloud/other/";
		JSONObject made = new JSONObject(http("POST", base + "create", "{Token:" + token
				+ ",Size:3,Name:'../escape.txt',SupportedLocations:[1]}"));
		http("PUT", server.getBaseUrl() + "/objects/gkcloud/other/" + made.getString("ObjectName"), "bad");
		http("POST", base + "update", "{Token:" + token + ",Id:" + made.getString("Id") + "}");
		openTool(lister, "GCloud");
		TestApp.click(lister, "Other files");
		select(lister, "../escape.txt");
		toolbar(lister, R.id.toolbar_item_restore);
		pickFolder(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), "back");
		// The restore into "back" must fail with a toast. It leaves no escape.txt in the storage
		// root and nothing at all in back.
		waitFor(() -> "Restore from GCloud failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(TestApp.storage(), "escape.txt").exists());
		assertEquals(0, back.list().length);
	}
}
