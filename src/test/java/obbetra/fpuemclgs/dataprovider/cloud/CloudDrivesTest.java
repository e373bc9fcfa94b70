/*
 * Exercises the cloud-drive pages under Robolectric against CloudDriveServer. Files written into
 * an account folder appear on the drive page after signing in through the sign-in dialog. The
 * token stored in the CloudDataProvider preferences decides whether a drive counts as signed in.
 * Helpers open the tools tab's cloud-drive list at a row, fill and confirm the sign-in dialog, and
 * read a service's stored token; waitFor follows each step whose result shows later.
 */
package obbetra.fpuemclgs.dataprovider.cloud;

import static obbetra.fpuemclgs.dataprovider.network.PlacesUi.*;
import static obbetra.fpuemclgs.settings.SettingsUi.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import obbetra.fpuemclgs.FeTestRunner;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.dataprovider.cloud.kdrive.KDriverUtil;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerMgr;

import standin.cloud.CloudDriveServer;

/**
 * Cloud drives (all on CloudDataProvider) on their stand-in: one drive's jobs, the ten services,
 * the Kuaipan token broadcast and the sign-in state.
 */
@RunWith(FeTestRunner.class)
public class CloudDrivesTest {

	/**
	 * Row indexes in the cloud-drive list, whose ten rows are 0 to 9.
	 */
	private static final int DROPBOX = 1;
	private static final int KDRIVE = 5;
	private static final int GDRIVE = 8;

	/** The folder of account on the service's stand-in. */
	private static File account(String service, String account) {
		return CloudDriveServer.get(RuntimeEnvironment.getApplication(), service).getAccountFolder(
				account);
	}

	/** The tools tab's cloud drives list, then the drive at row. */
	private static void openDrive(FileLister lister, int row) {
		tool(lister, R.string.cloud_drives);
		choose(row);
	}

	private static void signIn(String user, String password) {
		AlertDialog d = dialog();
		type(d, R.id.cloud_sign_in_user, user);
		type(d, R.id.cloud_sign_in_password, password);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Null while no token is stored; the key is the service name followed by _token.
	 */
	private static String token(String service) {
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences(CloudDataProvider.PREF_NAME, Context.MODE_PRIVATE)
				.getString(service + "_token", null);
	}

	private static String read(File f) throws Exception {
		// Files are read as UTF-8 so their text can be compared with the written strings.
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void signsInListsCopiesBothWaysAndDeletes() throws Exception {
		final File drive = account("dropbox", "ann");
		TestApp.write(new File(drive, "cloud.txt"), "in the cloud");
		File local = new File(TestApp.storage(), "local");
		TestApp.write(new File(local, "up.txt"), "upload me");
		final FileLister lister = TestApp.start(local.getPath());

		openDrive(lister, DROPBOX);
		// Before sign-in the drive page is empty; after it, the account's one file is listed.
		assertTrue(TestApp.rows(lister).isEmpty());
		signIn("ann", "pw");
		waitFor(() -> shown(lister).size() == 1);
		assertEquals(Arrays.asList("cloud.txt"), TestApp.rows(lister));
		assertEquals("Dropbox:/", TestApp.path(lister));

		tab(lister, FOLDERS);
		// The file picked on the folders tab is pasted into the drive open on the tools tab; the
		// account folder then holds its bytes and the page lists both files.
		paste(lister, "up.txt", false, TOOLS);
		assertEquals("upload me", read(new File(drive, "up.txt")));
		assertEquals(Arrays.asList("cloud.txt", "up.txt"), TestApp.rows(lister));

		// The other way: a drive file pasted onto the folders tab lands in the local folder.
		paste(lister, "cloud.txt", false, FOLDERS);
		assertEquals("in the cloud", read(new File(local, "cloud.txt")));

		tab(lister, TOOLS);
		select(lister, "cloud.txt");
		toolbar(lister, R.id.toolbar_file_delete);
		// Deleting asks for confirmation; once confirmed, the row leaves the page and the file
		// leaves the account folder.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shown(lister).equals(Arrays.asList("up.txt")));
		assertFalse(new File(drive, "cloud.txt").exists());
	}

	@Test
	public void eachCloudDriveOpensWithItsService() {
		FileLister lister = TestApp.start(null);
		Set<String> services = new HashSet<String>();
		// Each of the ten rows opens a provider whose service name, page title and handle mode
		// come from its service; the set of 10 shows no two rows share a service.
		for (int i = 0; i < 10; i++) {
			tool(lister, R.string.cloud_drives);
			String name = dialog().getListView().getAdapter().getItem(i).toString();
			choose(i);
			CloudDataProvider drive = (CloudDataProvider) lister.getCurrentProvider();
			assertEquals(name, CloudDataProvider.getServiceName(lister, drive.getService()));
			assertEquals(name, lister.getCurrentPageData().getTitle());
			assertEquals(CloudDataProvider.getModeOfService(drive.getService()), drive.getHandleMode());
			assertTrue(texts().contains(name));
			// The new drive page opens with a dialog showing the drive's name; it is cancelled
			// before going back to the tools tab.
			press(dialog(), DialogInterface.BUTTON_NEGATIVE);
			lister.onBackPressed();
			services.add(drive.getService());
		}
		assertEquals(10, services.size());
	}

	@Test
	public void kuaipanTokenBroadcastSignsInAndOpensKDrive() throws Exception {
		TestApp.write(new File(account("kdrive", "kim"), "k.txt"), "kuai");
		final FileLister lister = TestApp.start(null);
		openDrive(lister, KDRIVE);
		signIn("kim", "pw");
		// the sign-in authorizes a request token; AcessTokenReceiver exchanges it and opens the page
		waitFor(() -> KDriverUtil.getAuthToken() != null && shown(lister).size() == 1);
		assertEquals(Arrays.asList("k.txt"), TestApp.rows(lister));
		assertEquals("Kuaipan:/", TestApp.path(lister));
		// The stored token maps back to the signing user on the server side, and the sign-in also
		// adds one network place for that account.
		assertEquals("kim", CloudDriveServer.get(lister, "kdrive").getUser(KDriverUtil.getAuthToken()));
		waitFor(() -> NetworkServerMgr.getInstance(lister).getAllServers().size() == 1);
		assertEquals("kim", NetworkServerMgr.getInstance(lister).getAllServers().get(0).mUser);
	}

	@Test
	public void signInStateFollowsTheService() throws Exception {
		TestApp.write(new File(account("gdrive", "ann"), "a.txt"), "a");
		// The account is signed in on the server side before the app starts, so the test turns on
		// the password typed in the dialog.
		CloudDriveServer.get(RuntimeEnvironment.getApplication(), "gdrive").signIn("ann", "pw");
		ActivityController<FileLister> first = TestApp.controller(null);
		final FileLister lister = first.get();

		// a wrong password leaves the drive signed out and out of the network places
		openDrive(lister, GDRIVE);
		signIn("ann", "wrong");
		waitFor(() -> lister.getString(R.string.cloud_sign_in_failed).equals(
				ShadowToast.getTextOfLatestToast()));
		assertNull(token("gdrive"));
		assertTrue(NetworkServerMgr.getInstance(lister).getAllServers().isEmpty());

		// signed in, the account is a network place whose row opens the drive
		lister.onBackPressed();
		openDrive(lister, GDRIVE);
		signIn("ann", "pw");
		waitFor(() -> shown(lister).size() == 1);
		lister.onBackPressed();
		TestApp.click(lister, lister.getString(R.string.network_places));
		TestApp.click(lister, lister.getString(R.string.cloud_gdrive));
		assertEquals(Arrays.asList("a.txt"), TestApp.rows(lister));
		// The first activity is ended so the next start has only the stored preferences to go on.
		lister.finish();
		first.pause().stop().destroy();

		// the sign-in outlives a restart, until the service no longer takes the token
		final FileLister again = TestApp.start(null);
		openDrive(again, GDRIVE);
		assertEquals(Arrays.asList("a.txt"), TestApp.rows(again));
		assertFalse(texts().contains(again.getString(R.string.cloud_sign_in)));
		// Signing the token out on the server makes the next refresh drop it: the stored token is
		// cleared, the page empties and the sign-in text shows again.
		CloudDriveServer.get(again, "gdrive").signOut(token("gdrive"));
		shadowOf(again).clickMenuItem(R.id.menu_refresh);
		assertNull(token("gdrive"));
		assertTrue(TestApp.rows(again).isEmpty());
		assertTrue(texts().contains(again.getString(R.string.cloud_sign_in)));
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);

		// a token broadcast with no authorized request leaves Kuaipan signed out
		again.sendBroadcast(new Intent(KDriverUtil.ACTION_ACESS_TOKEN).setPackage(again.getPackageName()));
		// The broadcast still opens the kdrive page, seen by its name among the texts, but with no
		// token its list stays empty.
		waitFor(() -> texts().contains(again.getString(R.string.cloud_kdrive)));
		assertNull(KDriverUtil.getAuthToken());
		assertTrue(TestApp.rows(again).isEmpty());
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
	}
}
