/*
 * Checks the backend services beyond the cloud: a campaign shown as a notification and the entry
 * typed for it, pinned apps shown on the categories page with their icons, the download and
 * install report of a pinned app, the start-up statistics and update offer, file sharing with a
 * share code and with an error answer, and backup and restore of user data from the settings
 * screen. Server files such as campaign.json and pins.json are written before the app starts,
 * since the app reads them at start-up. Notifications are found by ticker text, and started
 * activities through the shadows. Pin.lists is static and outlives each test, so it is cleared
 * after every test.
 */
package obbetra.fpuemclgs.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.valvolio.iShareSDK.iShareUtil;
import com.valvolio.tag.DAOTag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obbetra.fpuemclgs.AppsAndCleanerTest;
import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.dataprovider.clss.pin.Pin;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerMgr;
import obbetra.fpuemclgs.settings.MyFeSetting;
import obbetra.fpuemclgs.stub.backend.FileShareService;

public class ServicesTest extends BackendCase {

	@After
	public void forgetPins() {
		// Without this clear, the wait in pinnedNotes would pass at once on pins left over from an
		// earlier test.
		Pin.lists.clear();
	}

	/** The notification shown with the ticker text, or null. */
	private static Notification notification(String ticker) {
		NotificationManager nm = (NotificationManager) FeApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// String.valueOf turns a missing ticker into the text "null", so notifications without a
		// ticker are compared without failing.
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (ticker.equals(String.valueOf(n.tickerText)))
				return n;
		return null;
	}

	@Test
	public void aNewCampaignIsNotifiedAndTheEntryTypedIsReported() throws Exception {
		// The campaign file is written into the server's folder before the app starts, and the app
		// notifies the campaign by its Name, with Desc as the text.
		TestApp.write(new File(server.getDir(), "campaign.json"),
				"{\"Id\":7,\"Name\":\"Spring draw\",\"Desc\":\"Your phone number\"}");
		TestApp.start(null);
		waitFor(() -> notification("Spring draw") != null);
		Notification shown = notification("Spring draw");
		assertEquals("Your phone number", shown.extras.getString(Notification.EXTRA_TEXT));

		// Tapping the notification is played by building FileLister from the saved intent of its
		// pending intent. That opens the join dialog, and confirming it opens the entry dialog.
		Robolectric.buildActivity(FileLister.class, shadowOf(shown.contentIntent).getSavedIntent()).setup();
		Dialog join = ShadowDialog.getLatestDialog();
		assertTrue(text(join).contains("Spring draw"));
		click(join, POSITIVE);
		Dialog entry = ShadowDialog.getLatestDialog();
		assertTrue(text(entry).contains("Your phone number"));
		((TextView) entry.findViewById(R.id.et_act_input)).setText("555 0100");
		click(entry, POSITIVE);
		// Two statistics posts are expected. The one at index 1 is the campaign report, carrying
		// the campaign's Id and the typed input.
		waitFor(() -> server.getClient().getStatistics().size() == 2);
		JsonObject report = server.getClient().getStatistics().get(1);
		assertEquals("activity", report.get("Type").getAsString());
		assertEquals(7, report.get("Id").getAsInt());
		assertEquals("555 0100", report.get("Input").getAsString());
		// After the entry is reported, the campaign notification is gone.
		assertNull(notification("Spring draw"));
	}

	/** The backend's pinned app Notes with its icon and the APK given; the categories page shown. */
	private FileLister pinnedNotes(byte[] apk) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 PNG icon, so the row's icon can later be checked to be 8 pixels wide.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, png);
		server.getObjects().put("pins", "notes.png", png.toByteArray());
		server.getObjects().put("pins", "notes.apk", apk);
		// The icon is given as a full address, but the APK's url is relative to the server base.
		TestApp.write(new File(server.getDir(), "pins.json"), "[{\"name\":\"Notes\",\"ico\":\""
				+ server.getBaseUrl() + "/objects/pins/notes.png\",\"url\":\"objects/pins/notes.apk?v=1\","
				+ "\"pkg\":\"com.example.notes\",\"scr\":1,\"ver\":1,\"appver\":\"1.0\",\"push\":\"English\",\"os\":1}]");
		FileLister lister = TestApp.start(null);
		// Waits until the pins are loaded into the static list, then shows the categories tab.
		waitFor(() -> !Pin.lists.isEmpty());
		((ViewGroup) lister.findViewById(R.id.tab_bar)).getChildAt(0).performClick();
		return lister;
	}

	@Test
	public void thePinnedAppsAreRowsOfTheCategoriesPage() throws Exception {
		FileLister lister = pinnedNotes(new byte[1]);
		// Indices 0 to 6 hold the seven kind rows, Music through E-books, so the first pinned app
		// is row 7.
		assertEquals(7, TestApp.indexOf(lister, "Notes"));
		ImageView icon = (ImageView) TestApp.row(lister, 7).findViewById(R.id.iv_icon);
		// The icon is loaded in the background; until then the view holds some other drawable.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(8, icon.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void aPinnedAppsTapDownloadsItsApkAndItsInstallIsReported() throws Exception {
		// 200000 bytes from a Random seeded with 5, so the downloaded file must match byte for
		// byte.
		byte[] apk = new byte[200000];
		new Random(5).nextBytes(apk);
		FileLister lister = pinnedNotes(apk);
		TestApp.click(lister, "Notes");
		// Waits until the settings record the package, then checks that the notification's intent
		// opens the downloaded archive.
		waitFor(() -> FeApp.getSettings().getTongjiAppInstall().contains("com.example.notes"));
		Intent open = shadowOf(notification("Notes").contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", open.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(open.getData().getPath()).toPath()));

		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		// Registering the package and then broadcasting ACTION_PACKAGE_ADDED must produce one
		// report, whose Data names the package and the label Notes.
		shadowOf(lister.getPackageManager()).installPackage(notes);
		lister.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		waitFor(() -> AppsAndCleanerTest.reports(server).size() == 1);
		JsonObject data = AppsAndCleanerTest.reports(server).get(0).getAsJsonObject("Data");
		assertEquals("com.example.notes", data.get("Pkg").getAsString());
		assertEquals("Notes", data.get("Fn").getAsString());
	}

	@Test
	public void atStartPostsStatisticsAndOffersTheNewerVersion() throws Exception {
		// The server offers version code 99999 with its notes and APK bytes, so the app should
		// treat it as newer.
		server.getClient().setNewerVersion(99999, "9.9", "Faster lists", "new apk".getBytes("UTF-8"));
		FileLister lister = TestApp.start(null);

		// The offer dialog shows only after the start-up statistics post, which is the first post
		// and carries Info in its Data.
		Dialog offer = waitForDialog(null);
		List<JsonObject> posts = server.getClient().getStatistics();
		assertEquals("statistics", posts.get(0).get("Type").getAsString());
		assertTrue(posts.get(0).getAsJsonObject("Data").has("Info"));
		click(offer, POSITIVE);
		// Confirming the offer downloads the APK and then starts the installer with it.
		waitFor(() -> shadowOf(lister).peekNextStartedActivity() != null);
		Intent install = shadowOf(lister).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("new apk", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
	}

	@Test
	public void sharesAFileShowingItsShareCodeAndRenewsAForgottenToken() throws Exception {
		File dir = new File(TestApp.storage(), "share");
		TestApp.write(new File(dir, "s.txt"), "shared text");
		FileLister lister = TestApp.start(dir.getPath());
		// The flag claims a signed-in session that the server no longer knows. The share is still
		// expected to upload and to show its code.
		iShareUtil.logged = true; // with a token of an earlier session, which the server forgot
		select(lister, "s.txt");
		toolbar(lister, R.id.toolbar_file_send);
		org.holoeverywhere.app.AlertDialog chooser = (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
		// File share is the last entry of the chooser. Clicking it opens a second dialog, and
		// confirming that dialog starts the upload.
		int last = chooser.getListView().getCount() - 1;
		assertEquals("File share", chooser.getListView().getAdapter().getItem(last).toString());
		chooser.getListView().performItemClick(null, last, last);
		click(waitForDialog(chooser), POSITIVE);

		Dialog shown = waitForDialog(null);
		// The first upload's fileId is both the stored file's key and the share code the dialog
		// shows.
		FileShareService.Upload upload = server.getFileShare().getUploads().get(0);
		assertEquals("shared text", new String(server.getFileShare().getFile(upload.fileId), "UTF-8"));
		assertTrue(text(shown).contains("Share code: " + upload.fileId));
	}

	@Test
	public void backsUpUserDataAndRestoresIt() throws Exception {
		FileLister lister = TestApp.start(null);
		signIn();
		// A tag, an SMB network place and a safe box password exist before the backup. All three
		// are removed before the restore and must come back.
		new DAOTag(lister).addTagToDB("work", 2);
		NetworkServerMgr.networkServer place = new NetworkServerMgr.networkServer();
		place.mIp = "10.0.0.5";
		place.mType = NetworkServerMgr.TYPE_SMB;
		NetworkServerMgr.getInstance(lister).add(place);
		FeApp.getSettings().setSafeBoxPassword("secret");

		MyFeSetting settings = Robolectric.buildActivity(MyFeSetting.class).setup().get();
		// The preference click handler is called directly with the preferences found by their
		// keys.
		settings.onPreferenceClick(settings.findPreference("FeBackupSetting"));
		waitFor(() -> "Your data was backed up.".equals(ShadowToast.getTextOfLatestToast()));

		new DAOTag(lister).deleteAll();
		NetworkServerMgr.getInstance(lister).remove(place);
		FeApp.getSettings().setSafeBoxPassword(null);
		settings.onPreferenceClick(settings.findPreference("FeRestoreSetting"));
		waitFor(() -> "Your data was restored.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("work", new DAOTag(lister).getAllTags().get(0).getName());
		assertEquals("secret", FeApp.getSettings().getSafeBoxPassword());
		openTool(lister, "Network places");
		assertTrue(TestApp.rows(lister).contains("10.0.0.5"));
	}

	@Test
	public void aShareTheServerAnswersWithAnErrorIsShownAsFailed() throws Exception {
		// a file-share server that answers each request with an error echo, HTTP status 200
		HttpServer share = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		share.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().set("TOKEN", "t");
			byte[] echo = "{\"ECHO\":500}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, echo.length);
			ex.getResponseBody().write(echo);
			ex.close();
		});
		share.start();
		File dir = new File(TestApp.storage(), "share");
		TestApp.write(new File(dir, "e.txt"), "shared text");
		FileLister lister = TestApp.start(dir.getPath());
		// The share client is pointed at this server after the app has started.
		iShareUtil.setServer("http://127.0.0.1:" + share.getAddress().getPort() + "/");
		try {
			select(lister, "e.txt");
			toolbar(lister, R.id.toolbar_file_send);
			org.holoeverywhere.app.AlertDialog chooser = (org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog();
			int last = chooser.getListView().getCount() - 1;
			chooser.getListView().performItemClick(null, last, last);
			click(waitForDialog(chooser), POSITIVE);
			// Success here means the upload-failure text appears in the latest dialog. stop(0) in
			// the finally block frees the port even if the wait times out.
			waitFor(() -> text(ShadowDialog.getLatestDialog()).contains(lister.getString(R.string.upload_fail)));
		} finally {
			share.stop(0);
		}
	}
}
