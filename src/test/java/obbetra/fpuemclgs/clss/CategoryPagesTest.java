/*
 * Tests the categories tab, the pages its rows open, and the photo viewer, using media registered
 * through TestMedia and files written under the test storage. Each test writes its media, starts
 * the lister, waits for the SD scanner's index and counts, opens rows by their text and compares
 * the listed rows with the expected order. Opened files are checked through the intents the app
 * starts. Sort dialogs, deletes and menus are driven on the main looper, and pictures and feeds
 * that load in the background are polled for.
 */
package obbetra.fpuemclgs.clss;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeTestRunner;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.SDCardScanner;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.TestMedia;
import obbetra.fpuemclgs.dataprovider.clss.video.youtube.saxutil.YouTubeUtil;
import obbetra.fpuemclgs.pagertab.pagedata.picture.CropActivity;
import obbetra.fpuemclgs.pagertab.pagedata.picture.ImageGalleryActivity;
import standin.videofeed.VideoFeedServer;

/**
 * The categories tab, the pages its rows open and the photo viewer, on media and files made for
 * them.
 */
@RunWith(FeTestRunner.class)
public class CategoryPagesTest {

	/**
	 * The content addresses under which TestMedia registers songs and videos.
	 */
	static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

	File sd;

	@Before
	public void setUp() throws Exception {
		TestMedia.install();
		// The test storage root; every test writes its files under it.
		sd = TestApp.storage();
	}

	/** Starts the app, waits for the scanner's counts and shows the categories tab. */
	static FileLister openCategories(File sd) throws Exception {
		// Starts on the storage root, waits for the scan and shows tab 0, the categories tab.
		FileLister lister = TestApp.start(sd.getPath());
		awaitScan();
		showTab(lister, 0);
		return lister;
	}

	static void showTab(FileLister lister, int tab) {
		((LinearLayout) lister.findViewById(R.id.tab_bar)).getChildAt(tab).performClick();
	}

	/** Waits for the index and the per-kind counts (music is counted last). */
	static void awaitScan() throws Exception {
		// Joins the scanner thread for up to 30 s, then polls the music count up to 600 times 50
		// ms while it is below zero, which is the state before music has been counted.
		SDCardScanner.getScannerThread().join(30000);
		for (int i = 0; i < 600 && FeApp.getSettings().getMicCount() < 0; i++)
			Thread.sleep(50);
	}

	static void chooseInDialog(int which) {
		ShadowLooper.idleMainLooper();
		// Idles first so that the dialog is showing, then clicks the child at position which. It
		// idles again so that the choice is applied before the caller reads rows.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getChildAt(which), which, which);
		ShadowLooper.idleMainLooper();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits until the list's first row shows a picture made from its file. */
	static boolean thumbnailShown(FileLister lister) throws Exception {
		AbsListView list = TestApp.list(lister);
		// Lays the list out at 480 by 800 so it has child rows. It then polls up to 500 times 20
		// ms for the first row's icon to become a bitmap.
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			ImageView iv = (ImageView) list.getChildAt(0).findViewById(R.id.iv_icon);
			if (iv.getDrawable() instanceof BitmapDrawable)
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	private void write(String... paths) throws Exception {
		// Each path gets a one-byte file holding "1".
		for (String p : paths)
			TestApp.write(new File(sd, p), "1");
	}

	@Test
	public void categoryRootShowsTheCountOfEachKind() throws Exception {
		TestMedia.add(AUDIO, new File(sd, "Music/a.mp3"), "a");
		TestMedia.picture(new File(sd, "DCIM/Camera/p.jpg"), 8, 8);
		TestMedia.picture(new File(sd, "Pictures/q.png"), 8, 8);
		TestMedia.add(VIDEO, new File(sd, "Movies/m.mp4"), "m");
		// Documents(2) counts a.pdf and b.DOCX but not .hidden/c.pdf, so extensions match in
		// either case and hidden folders are left out.
		write("docs/a.pdf", "docs/b.DOCX", "apps/x.apk", "z/y.zip", "books/b.epub", ".hidden/c.pdf");

		FileLister lister = openCategories(sd);

		assertEquals(asList("Music(1)", "Gallery(2)", "Video(1)", "Documents(2)", "APK files(1)",
				"Archives(1)", "E-books(1)"), TestApp.rows(lister));
	}

	@Test
	public void musicSortsEachWayAndOpensASong() throws Exception {
		// The second argument is the song, the third the singer and the fourth the album. The
		// contents "aaa", "b" and "cc" give sizes 3, 1 and 2, which set the size order b, c, a.
		TestMedia.add(AUDIO, new File(sd, "Music/a.mp3"), "aaa", "Gamma", "Bob", "Zoo");
		TestMedia.add(AUDIO, new File(sd, "Music/b.mp3"), "b", "Beta", "Ann", "Art");
		TestMedia.add(AUDIO, new File(sd, "Music/c.mp3"), "cc", "Alpha", "Zed", "Mid");
		for (String n : new String[] { "c", "b", "a" })
			new File(sd, "Music/" + n + ".mp3").setLastModified((200 - n.charAt(0)) * 10000000000L);
		FileLister lister = openCategories(sd);
		TestApp.click(lister, "Music(3)");
		assertEquals(asList("a.mp3", "b.mp3", "c.mp3"), TestApp.rows(lister));
		// each row's picture (the album art, else the music icon) is made and kept
		String path = new File(sd, "Music/a.mp3").getPath();
		// Polls up to 500 times 20 ms until the picture for a.mp3 is in the lister's cache.
		for (int i = 0; i < 500 && lister.getLruCache().get(path) == null; i++)
			Thread.sleep(20);
		assertTrue(lister.getLruCache().get(path) != null);

		// the sort dialog's entries: song, singer, album, name, size, date; song again reverses
		List<List<String>> expected = asList(asList("Alpha", "Beta", "Gamma"),
				asList("b.mp3", "a.mp3", "c.mp3"), asList("b.mp3", "c.mp3", "a.mp3"),
				asList("a.mp3", "b.mp3", "c.mp3"), asList("b.mp3", "c.mp3", "a.mp3"),
				asList("c.mp3", "b.mp3", "a.mp3"), asList("Alpha", "Beta", "Gamma"),
				asList("Gamma", "Beta", "Alpha"));
		// The choices follow the dialog entries, song through date, and then song twice. Sorting
		// by song shows titles instead of file names, and choosing song a second time reverses the
		// order, giving Gamma, Beta, Alpha.
		int[] choices = { 0, 1, 2, 3, 4, 5, 0, 0 };
		for (int i = 0; i < choices.length; i++) {
			shadowOf(lister).clickMenuItem(R.id.menu_sort);
			chooseInDialog(choices[i]);
			assertEquals("sort " + i, expected.get(i), TestApp.rows(lister));
		}
		// After the last sort, row 0 is Gamma from a.mp3, whose info line is singer and album:
		// "Bob - Zoo".
		assertEquals("Bob - Zoo", TestApp.text(TestApp.row(lister, 0), R.id.tv_file_info));

		// Beta is b.mp3, so the view intent carries audio/mpeg and that file's path.
		TestApp.click(lister, "Beta");
		Intent open = nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("audio/mpeg", open.getType());
		assertEquals(new File(sd, "Music/b.mp3").getPath(), open.getData().getPath());
	}

	@Test
	public void galleryListsCameraPhotosAndOtherPicturesWithThumbnails() throws Exception {
		// Pictures under DCIM/Camera and DCIM/100ANDRO count as camera photos, and those under
		// Pictures and Download as other pictures, giving 2 and 2.
		TestMedia.picture(new File(sd, "DCIM/Camera/p2.jpg"), 16, 12);
		TestMedia.picture(new File(sd, "DCIM/100ANDRO/p1.jpg"), 16, 12);
		TestMedia.picture(new File(sd, "Pictures/q.png"), 16, 12);
		TestMedia.picture(new File(sd, "Download/r.jpg"), 16, 12);
		FileLister lister = openCategories(sd);

		TestApp.click(lister, "Gallery(4)");
		assertEquals(asList("Camera photos(2)", "Other pictures(2)"), TestApp.rows(lister));
		TestApp.click(lister, "Camera photos(2)");
		assertEquals(asList("p1.jpg", "p2.jpg"), TestApp.rows(lister));
		assertTrue(thumbnailShown(lister));

		lister.onBackPressed();
		TestApp.click(lister, "Other pictures(2)");
		assertEquals(asList("q.png", "r.jpg"), TestApp.rows(lister));
		assertTrue(thumbnailShown(lister));
	}

	@Test
	public void photosPageAndItsCountFollowADeletedAndANewPhoto() throws Exception {
		File camera = new File(sd, "DCIM/Camera");
		TestMedia.picture(new File(camera, "p1.jpg"), 8, 8);
		TestMedia.picture(new File(camera, "p2.jpg"), 8, 8);
		FileLister lister = openCategories(sd);
		TestApp.click(lister, "Gallery(2)");
		TestApp.click(lister, "Camera photos(2)");

		// A long click selects p1.jpg, the toolbar deletes it and the dialog confirms. The test
		// then polls until one row is left.
		TestApp.longClick(lister, "p1.jpg");
		TestApp.toolbar(lister, R.id.toolbar_file_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		for (int i = 0; i < 500 && TestApp.rows(lister).size() != 1; i++)
			Thread.sleep(20);
		assertFalse(new File(camera, "p1.jpg").exists());
		assertEquals(asList("p2.jpg"), TestApp.rows(lister));

		// A picture added afterwards appears only after refresh. Going back shows the parent's
		// count updated to 2.
		TestMedia.picture(new File(camera, "p3.jpg"), 8, 8);
		shadowOf(lister).clickMenuItem(R.id.menu_refresh);
		assertEquals(asList("p2.jpg", "p3.jpg"), TestApp.rows(lister));
		lister.onBackPressed();
		assertEquals("Camera photos(2)", TestApp.rows(lister).get(0));
	}

	@Test
	public void videoRootListsAndOpensLocalVideos() throws Exception {
		TestMedia.add(VIDEO, new File(sd, "Movies/b.mp4"), "bb");
		TestMedia.add(VIDEO, new File(sd, "DCIM/a.3gp"), "a");
		FileLister lister = openCategories(sd);

		TestApp.click(lister, "Video(2)");
		// The video root shows two rows without counts; the local videos are listed by name.
		assertEquals(asList("Local videos", "Online videos"), TestApp.rows(lister));
		TestApp.click(lister, "Local videos");
		assertEquals(asList("a.3gp", "b.mp4"), TestApp.rows(lister));

		TestApp.click(lister, "b.mp4");
		Intent open = nextStarted();
		assertEquals("video/mp4", open.getType());
		assertEquals(new File(sd, "Movies/b.mp4").getPath(), open.getData().getPath());
	}

	@Test
	public void onlineVideoRowListsTheFeedAndPlaysAVideo() throws Exception {
		// The feed folder holds an mp4 and a text file, and the feed is expected to list only the
		// clip. Video(0) shows that the hidden folder's clip is not counted as a local video.
		File feed = new File(sd, ".feed");
		TestApp.write(new File(feed, "clip one.mp4"), "0123456789");
		TestApp.write(new File(feed, "notes.txt"), "x");
		VideoFeedServer server = new VideoFeedServer(feed);
		server.start(0);
		try {
			YouTubeUtil.setFeedBase(server.getBaseUrl());
			FileLister lister = openCategories(sd);
			TestApp.click(lister, "Video(0)");
			TestApp.click(lister, "Online videos");

			ListView list = (ListView) lister.getCurrentFragment().getView()
					.findViewById(R.id.youtube_list);
			for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			assertEquals(1, list.getAdapter().getCount());
			View row = list.getAdapter().getView(0, null, list);
			assertEquals("clip one.mp4", TestApp.text(row, R.id.youtube_title));
			list.performItemClick(row, 0, 0);
			Intent play = nextStarted();
			assertEquals("video/mp4", play.getType());
			// The space in the clip's name is percent-encoded in the played address.
			assertTrue(play.getDataString().endsWith("/media/clip%20one.mp4"));
		} finally {
			// The default feed base is restored in finally, so that later tests do not use the
			// stopped server.
			YouTubeUtil.setFeedBase(YouTubeUtil.DEFAULT_FEED_BASE);
			server.stop();
		}
	}

	@Test
	public void documentApkEbookAndArchivePagesListTheirFiles() throws Exception {
		write("docs/report.pdf", "docs/sheet.XLSX", "apps/tool.apk", "books/novel.epub", "books/notes.txt",
				"z/all.zip", "z/old.rar");
		FileLister lister = openCategories(sd);

		// Each array holds the row to open and then the names expected on that page. E-books
		// includes notes.txt, and the APK page comes last and stays open so tool.apk can be
		// clicked.
		String[][] pages = { { "Documents(2)", "report.pdf", "sheet.XLSX" },
				{ "E-books(2)", "notes.txt", "novel.epub" }, { "Archives(2)", "all.zip", "old.rar" },
				{ "APK files(1)", "tool.apk" } };
		for (String[] page : pages) {
			TestApp.click(lister, page[0]);
			assertEquals(asList(page).subList(1, page.length), TestApp.rows(lister));
			// The references are compared, so only the last page is not left with back.
			if (page != pages[pages.length - 1])
				lister.onBackPressed();
		}
		TestApp.click(lister, "tool.apk");
		Intent install = nextStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File(sd, "apps/tool.apk").getPath(), install.getData().getPath());
	}
	/**
	 * The text of the view with this id anywhere in the activity's window.
	 */
	private static String label(Activity a, int id) {
		return TestApp.text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Clicks the tool and idles the main looper so that its result is shown before the caller
	 * checks it.
	 */
	private static void tool(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void photoViewerPagesThroughRotatesCropsSharesAndDeletes() throws Exception {
		File camera = new File(sd, "DCIM/Camera");
		for (String name : new String[] { "p1.jpg", "p2.jpg", "p3.png" })
			TestMedia.picture(new File(camera, name), 40, 30);
		FileLister lister = openCategories(sd);
		TestApp.click(lister, "Gallery(3)");
		TestApp.click(lister, "Camera photos(3)");
		TestApp.click(lister, "p2.jpg");
		// The viewer is built from the intent started by tapping p2.jpg, the second of three
		// pictures, hence "2/3".
		Activity viewer = Robolectric.buildActivity(ImageGalleryActivity.class, nextStarted())
				.setup().get();
		assertEquals("p2.jpg", label(viewer, R.id.img_desc));
		assertEquals("2/3", label(viewer, R.id.img_cur_index));

		// page through: swipe to the next picture, then tap the first in the strip
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// Page 2 is the third picture, p3.png. Position 0 in the strip is p1.jpg, hence "1/3".
		pager.setCurrentItem(2);
		assertEquals("p3.png", label(viewer, R.id.img_desc));
		Gallery strip = (Gallery) viewer.findViewById(R.id.gallery);
		strip.performItemClick(strip.getAdapter().getView(0, null, strip), 0, 0);
		assertEquals("1/3", label(viewer, R.id.img_cur_index));

		// rotate: the picture is shown a quarter turn round
		tool(viewer, R.id.rotate_tool);
		// The pager's child with id 0 shows the first picture. After a quarter turn the 40 by 30
		// picture is taller than it is wide.
		Bitmap shown = ((BitmapDrawable) ((ImageView) pager.findViewById(0)).getDrawable()).getBitmap();
		assertTrue(shown.getHeight() > shown.getWidth());

		// crop: the crop screen saves the framed middle next to the picture
		tool(viewer, R.id.crop_tool);
		Intent crop = shadowOf(viewer).getNextStartedActivityForResult().intent;
		Activity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
		cropper.findViewById(R.id.crop_save).performClick();
		File cropped = new File(camera, "p1_crop.jpg");
		// Saving writes p1_crop.jpg next to the picture, 32 of the original 40 pixels wide.
		assertEquals(32, BitmapFactory.decodeFile(cropped.getPath()).getWidth());
		// Handing the crop's result back to the viewer makes it toast the saved path.
		shadowOf(viewer).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		assertEquals("Picture saved: " + cropped.getPath(),
				((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

		// share: the chooser offers the picture
		tool(viewer, R.id.share_tool);
		// Sharing starts a chooser whose wrapped send intent carries the picture's file address as
		// its stream.
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(new File(camera, "p1.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// delete the last picture, then the one before: the one left and the labels are shown
		pager.setCurrentItem(2);
		// Each step names the file deleted, the picture then shown and the index label. Deleting
		// p3.png on the last page shows p2.jpg as "2/2", and deleting p2.jpg then shows p1.jpg as
		// "1/1".
		String[][] after = { { "p3.png", "p2.jpg", "2/2" }, { "p2.jpg", "p1.jpg", "1/1" } };
		for (String[] step : after) {
			tool(viewer, R.id.delete_tool);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
					.performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(new File(camera, step[0]).exists());
			assertEquals(step[1], label(viewer, R.id.img_desc));
			assertEquals(step[2], label(viewer, R.id.img_cur_index));
		}
	}
}
