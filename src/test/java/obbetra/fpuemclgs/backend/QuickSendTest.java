/*
 * Drives quick send and the link downloader against the backend server. In the first test, files
 * go to a second account and are listed as sent. The stored token is then switched to that
 * account, and the same files are listed as received and downloaded into a picked folder. The
 * second test makes the server refuse a send, first for space and then for an expired token. The
 * third hands a link to DownloaderActivity and expects it to be added to the cloud's Downloads
 * folder.
 */
package obbetra.fpuemclgs.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.valvolio.downloader.DownloaderActivity;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;

public class QuickSendTest extends BackendCase {

	@Test
	public void sendsFilesListsThemAndTheRecipientDownloadsThem() throws Exception {
		File dir = new File(TestApp.storage(), "out");
		TestApp.write(new File(dir, "q1.txt"), "one");
		TestApp.write(new File(dir, "q2.txt"), "two!");
		dir(TestApp.storage(), "inbox");
		// This is the receiving account. The address is typed below with a capital first letter,
		// and the test still expects both items to reach this account.
		server.addAccount("bob@x.example", "pw");
		FileLister lister = TestApp.start(dir.getPath());
		signIn();
		FeApp.getSettings().setQkFirstUse();

		select(lister, "q1.txt");
		select(lister, "q2.txt");
		toolbar(lister, R.id.toolbar_file_quicksend);
		// The address field and the send button are found on the view of the quick-send page shown
		// as the current fragment.
		android.view.View page = lister.getCurrentFragment().getView();
		((EditText) page.findViewById(R.id.qk_send_address)).setText("Bob@x.example");
		page.findViewById(R.id.qk_send_button).performClick();
		waitFor(() -> "Files sent".equals(ShadowToast.getTextOfLatestToast()));
		// The server holds one item for each sent file.
		assertEquals(2, server.getQuickSend().getItems().size());

		openTool(lister, "Quick send");
		TestApp.click(lister, "Sent files");
		assertEquals(Arrays.asList("q1.txt", "q2.txt"), TestApp.rows(lister));

		// Swapping the stored token for the recipient's makes the app act as that account. Back
		// then returns to the quick-send tool's rows.
		FeApp.getSettings().setFeToken(server.login("bob@x.example", "pw"));
		lister.onBackPressed();
		TestApp.click(lister, "Received files");
		assertEquals(Arrays.asList("q1.txt", "q2.txt"), TestApp.rows(lister));
		select(lister, "q1.txt");
		select(lister, "q2.txt");
		toolbar(lister, R.id.toolbar_item_download);
		// The download dialog's location button starts the folder picker. "inbox" is picked before
		// the dialog is confirmed, so the files land there.
		Dialog download = ShadowDialog.getLatestDialog();
		download.findViewById(R.id.btn_location).performClick();
		pickFolder(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), "inbox");
		click(download, POSITIVE);
		File inbox = new File(TestApp.storage(), "inbox");
		// The wait uses q2.txt's full 4 bytes; q1.txt is then checked by its content.
		waitFor(() -> new File(inbox, "q2.txt").length() == 4);
		assertEquals("one", new String(Files.readAllBytes(new File(inbox, "q1.txt").toPath())));
	}

	/** A refusal of the server is told: no space left, or sign in again. */
	@Test
	public void aSendRefusedForSpaceOrAnExpiredTokenTellsTheUser() throws Exception {
		File dir = new File(TestApp.storage(), "out");
		TestApp.write(new File(dir, "q1.txt"), "one");
		// These limits make the first send fail for space. Raising both values to 100 later
		// removes that cause, so the expired token becomes the reason for the second refusal.
		server.setQuota(USER, 100, 2);
		FileLister lister = TestApp.start(dir.getPath());
		String token = signIn();
		FeApp.getSettings().setQkFirstUse();
		select(lister, "q1.txt");
		toolbar(lister, R.id.toolbar_file_quicksend);
		android.view.View page = lister.getCurrentFragment().getView();
		((EditText) page.findViewById(R.id.qk_send_address)).setText("bob@x.example");
		page.findViewById(R.id.qk_send_button).performClick();
		waitFor(() -> "There is not enough space left in your cloud".equals(ShadowToast.getTextOfLatestToast()));

		server.setQuota(USER, 100, 100);
		server.expireToken(token);
		page.findViewById(R.id.qk_send_button).performClick();
		// waitForDialog gets the dialog that was showing before the click, so only a newly shown
		// dialog counts.
		Dialog login = waitForDialog(ShadowDialog.getLatestDialog());
		assertTrue(text(login).contains("Quick send needs an account"));
		// Neither refused attempt left an item on the server.
		assertEquals(0, server.getQuickSend().getItems().size());
	}

	@Test
	public void downloadsALinkIntoTheCloudAndListsIt() throws Exception {
		// Puts the object on the server so that the link below serves it.
		server.getObjects().put("pub", "film.zip", "zipped film".getBytes("UTF-8"));
		FileLister lister = TestApp.start(null);
		signIn();

		// A view intent carrying the link and aimed at DownloaderActivity, as a browser would hand
		// it over.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(server.getBaseUrl() + "/objects/pub/film.zip"));
		view.setClass(lister, DownloaderActivity.class);
		Activity downloader = Robolectric.buildActivity(DownloaderActivity.class, view).setup().get();
		org.holoeverywhere.app.AlertDialog menu = (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The first entry of the dialog that opens is chosen. The activity then finishes and
		// confirms with a toast.
		menu.getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		waitFor(() -> downloader.isFinishing());
		assertEquals("The download was added to your cloud", ShadowToast.getTextOfLatestToast());
		// Waits up to 10000 for the server's offline downloads to finish before the Downloads
		// folder is listed.
		assertTrue(server.getGCloud().waitForOfflineDownloads(10000));

		openTool(lister, "GCloud");
		TestApp.click(lister, "Downloads");
		assertEquals(Arrays.asList("film.zip"), TestApp.rows(lister));
	}
}
