/*
 * Runs the app's downloads end to end against RangeServer, a local HTTP server that answers any
 * path with the same 100000 random bytes and honours byte ranges. A test can set a latch gate so
 * each answer stalls after its first HELD bytes, which catches a download mid-way for pausing,
 * queueing or dropping the network. setUp clears the download service's static maps, stops any
 * running download service and starts a fresh server; tearDown opens the gate so held handler
 * threads end, then stops the server. Most tests start a download through a dialog or
 * DownloaderService, build the started service with startedService, and poll with await while
 * idling the main looper. Each test then compares the saved file with BODY and the Range headers
 * the server logged for that file.
 */
package obbetra.fpuemclgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valvolio.downloader.DownloadMain;
import com.valvolio.downloader.Downloader;
import com.valvolio.downloader.DownloaderActivity;
import com.valvolio.downloader.DownloaderDialog;
import com.valvolio.downloader.DownloaderService;
import com.valvolio.functionswitchcenter.FeFunctionSwitch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.holoeverywhere.app.AlertDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import obbetra.fileexplorer.task.DownloadProgressTask;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.ServerController;

/**
 * Downloads against an HTTP server on 127.0.0.1 that serves byte ranges.
 */
@RunWith(FeTestRunner.class)
public class DownloadTest {

	/**
	 * Serves BODY for any path (404 for paths with "missing"), honouring "Range: bytes=a-b". While
	 * a gate is set each answer sends its first HELD bytes, then slowly, until the gate opens.
	 */
	static class RangeServer implements HttpHandler {
		/**
		 * Each entry is the raw, still percent-encoded path, a space, then the Range header; a
		 * request without one is logged with the text "null". Handler threads add entries
		 * concurrently, so the list is synchronized and ranges() locks it to iterate.
		 */
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Volatile because the test thread sets and clears it while handler threads read it once
		 * at the start of each answer.
		 */
		volatile CountDownLatch gate;
		HttpServer server;

		String url(String name) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
		}

		RangeServer start() throws IOException {
			// Port 0 lets the system pick a free port, which url() reads back from the bound
			// address.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", this);
			// A cached pool serves each thread's request at once, so one answer held at the gate
			// does not block the other requests.
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			return this;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			String range = ex.getRequestHeaders().getFirst("Range");
			requests.add(ex.getRequestURI().getRawPath() + " " + range);
			try {
				// getPath is decoded while the log keeps the raw path, so "my%20movie.bin" is
				// logged encoded but still tested here for "missing".
				if (ex.getRequestURI().getPath().contains("missing")) {
					// Length -1 sends a 404 with no body.
					ex.sendResponseHeaders(404, -1);
					return;
				}
				int from = 0, to = BODY.length - 1;
				if (range != null) {
					// The limit -1 keeps a trailing empty string, so "bytes=0-" gives ["0", ""]
					// and an open end stays at the last byte; "bytes=50000-99999" gives from
					// 50000, to 99999.
					String[] r = range.substring("bytes=".length()).split("-", -1);
					from = Integer.parseInt(r[0]);
					if (r[1].length() > 0)
						to = Math.min(to, Integer.parseInt(r[1]));
					ex.getResponseHeaders().add("Content-Range",
							"bytes " + from + "-" + to + "/" + BODY.length);
				}
				// Declared length is to - from + 1, e.g. 100000 for "bytes=0-" and 50000 for
				// "bytes=50000-99999".
				ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
				OutputStream out = ex.getResponseBody();
				int pos = from;
				// Read once, so clearing the field later does not change an answer already
				// running; only counting down g releases it.
				CountDownLatch g = gate;
				if (g != null) {
					// The first HELD bytes go out at once, which is why tests wait for a finish
					// size of at least 2 * HELD before acting on a held download.
					out.write(BODY, pos, HELD);
					out.flush();
					// then a byte now and then, so that a client can stop reading
					for (pos += HELD; !g.await(50, TimeUnit.MILLISECONDS) && pos < to; pos++) {
						out.write(BODY, pos, 1);
						out.flush();
					}
				}
				// Sends whatever is left from pos through to; without a gate pos is still from, so
				// the whole range goes out here.
				out.write(BODY, pos, to - pos + 1);
			} catch (Exception e) {
				// the client went away
			} finally {
				// Closed in finally so the exchange ends on a 404, a parse error or a dropped
				// client as well.
				ex.close();
			}
		}
	}

	/**
	 * Seed 7 makes the body the same on every run; with 2 threads it splits into 0-49999 and
	 * 50000-99999.
	 */
	static final byte[] BODY = new byte[100000];
	static final int HELD = 1000;
	static {
		new Random(7).nextBytes(BODY);
	}

	private RangeServer http;

	@Before
	public void setUp() throws Exception {
		TestApp.storage();
		// the download service's state is static: a new application starts without it
		DownloaderService.helper = null;
		// A map may still be null when the service has never run, hence the check.
		for (Map<String, ?> map : Arrays.asList(DownloaderService.getUnFinishedMap(),
				DownloaderService.getFinishedMap(), DownloaderService.getThreadMap()))
			if (map != null)
				map.clear();
		// Stops any download service so a test's first download starts it again.
		ServerController.shutdownloadService(RuntimeEnvironment.getApplication());
		// A new server per test means a new port and an empty request log.
		http = new RangeServer().start();
	}

	@After
	public void tearDown() {
		// Opening the gate lets handlers still in their slow loop finish, since stop(0) does not
		// wait for them.
		if (http.gate != null)
			http.gate.countDown();
		http.server.stop(0);
	}

	/**
	 * Polls for at most 20 seconds, idling the main looper each round so work the downloader posts
	 * to the main thread runs; the final idle also runs work posted by the step that met the
	 * condition.
	 */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Brings up the service the app asked for, with the intent it sent. */
	static DownloaderService startedService() {
		// Idling first lets a start posted to the main thread reach the recorded list of started
		// services.
		ShadowLooper.idleMainLooper();
		// getNextStartedService removes the intent from the recorded list, so each start is
		// consumed once.
		Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloaderService.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records startService, so the service is built and given the app's own
		// intent here.
		DownloaderService service = Robolectric.buildService(DownloaderService.class, intent).create()
				.startCommand(0, 1).get();
		ShadowLooper.idleMainLooper();
		return service;
	}

	/**
	 * Returns null while the finished map is absent or has no entry of that name, which is what
	 * await polls on.
	 */
	static DownloadMain finished(String name) {
		if (DownloaderService.getFinishedMap() != null)
			for (DownloadMain m : DownloaderService.getFinishedMap().values())
				if (name.equals(m.getFileName()))
					return m;
		return null;
	}

	static File downloaded(String name) {
		return new File(FeUtil.getDownloadDirName(), name);
	}

	/** The ranges the server was asked for, for one file. */
	List<String> ranges(String name) {
		List<String> out = new ArrayList<String>();
		// A synchronized list must be locked by hand while iterating.
		synchronized (http.requests) {
			// The trailing space keeps "a.zip" from matching another name with that prefix; the
			// query of a URL is not in the raw path, so it does not change the match.
			for (String r : http.requests)
				if (r.startsWith("/files/" + name + " "))
					out.add(r.substring(r.indexOf(' ') + 1));
		}
		return out;
	}

	@Test
	public void aLinkOpenedInTheAppDownloadsInSeveralThreads() throws Exception {
		// The file is saved as "my movie.bin" while the server log keeps "my%20movie.bin".
		String url = http.url("my%20movie.bin");
		DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
		AlertDialog menu = (AlertDialog) TagFavTest.dialog();
		// Item 1 of the menu the link opens is the local download.
		assertEquals(activity.getString(R.string.download_to_local), menu.getListView().getAdapter()
				.getItem(1).toString());
		TagFavTest.clickItem(menu.getListView(), 1);
		Dialog start = TagFavTest.dialog();
		// The start dialog offers 2 threads by default.
		assertEquals("2", ((TextView) start.findViewById(R.id.edt_inputNums)).getText().toString());
		TagFavTest.button(start, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		startedService();
		await("the file", () -> finished("my movie.bin") != null);
		assertArrayEquals(BODY, Files.readAllBytes(downloaded("my movie.bin").toPath()));
		// One open "bytes=0-" request, then one half per thread; sorted because the threads' order
		// varies.
		assertEquals(List.of("bytes=0-", "bytes=0-49999", "bytes=50000-99999"), sorted(ranges("my%20movie.bin")));
	}

	static List<String> sorted(List<String> list) {
		// Sorts a copy, so the list passed in is left as it was.
		List<String> out = new ArrayList<String>(list);
		Collections.sort(out);
		return out;
	}

	/** Types url and threads into the new-download dialog d and presses Download. */
	static void fillDownload(Dialog d, String url, String threads) {
		((TextView) d.findViewById(R.id.edt_newUrl)).setText(url);
		((TextView) d.findViewById(R.id.edt_inputNums)).setText(threads);
		TagFavTest.button(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** A download added in the new-download dialog, as the tools row opens it. */
	static void newDownload(FileLister lister, String url, String threads) {
		// Read before the dialog, because only a service that was not running yet sends a start
		// intent for startedService to consume.
		boolean up = ServerController.isDownloadServerStarted();
		DownloaderDialog.showDownloaderStartDialog(lister, null, true);
		fillDownload(TagFavTest.dialog(), url, threads);
		if (!up)
			startedService();
	}

	static DownloadMain unfinished(String name) {
		// Unlike finished(), this expects the unfinished map to exist already.
		for (DownloadMain m : DownloaderService.getUnFinishedMap().values())
			if (name.equals(m.getFileName()))
				return m;
		return null;
	}

	/** The info line of the download list's row of name. */
	static String state(FileLister lister, String name) {
		// Refreshing first makes the row show the download's current state.
		lister.refresh();
		return TestApp.text(TestApp.row(lister, TestApp.indexOf(lister, name)), R.id.tv_file_info);
	}

	@Test
	public void aNewDownloadIsTypedInTheDialog() throws Exception {
		FileLister lister = TestApp.start(null);
		TestApp.tool(lister, R.string.new_download);
		Dialog start = TagFavTest.dialog();
		// The free rating allows at most 2 threads, as the user-level test asserts.
		assertTrue(TagFavTest.texts(start).contains("(at most 2)"));

		// An empty URL only shows a toast and keeps the dialog open.
		fillDownload(start, "", "2");
		assertEquals(lister.getString(R.string.download_url_empty_tip), ShadowToast.getTextOfLatestToast());
		assertTrue(start.isShowing());
		// 3 threads is over the limit: a tip dialog appears and no service is started.
		fillDownload(start, http.url("song.mp3"), "3");
		assertTrue(TagFavTest.texts(TagFavTest.dialog()).contains(
				lister.getString(R.string.fe_download_threadnum_tip)));
		assertTrue(start.isShowing());
		assertNull(Shadows.shadowOf(lister.getApplication()).getNextStartedService());

		fillDownload(start, http.url("song.mp3"), "2");
		assertFalse(start.isShowing());
		startedService();
		await("the file", () -> finished("song.mp3") != null);
		assertArrayEquals(BODY, Files.readAllBytes(downloaded("song.mp3").toPath()));
	}

	@Test
	public void pauseAndResumeKeepTheBytesFetched() throws Exception {
		FileLister lister = TestApp.start(null);
		// Set before the download starts, so every answer to it stalls after HELD bytes.
		http.gate = new CountDownLatch(1);
		newDownload(lister, http.url("big.iso"), "2");
		TestApp.tool(lister, R.string.download_manager);
		await("the first bytes", () -> unfinished("big.iso").getFinishSize() >= 2 * HELD);
		assertTrue(state(lister, "big.iso").endsWith("Downloading"));

		// Clicking a running row pauses it.
		TestApp.click(lister, "big.iso");
		await("the pause", () -> state(lister, "big.iso").endsWith("Paused"));
		long done = unfinished("big.iso").getFinishSize();
		// Info line is percent, size done, total size and state; e.g. 2500 bytes done gives 2500 *
		// 100 / 100000 = 2%.
		assertEquals(done * 100 / BODY.length + "% | " + FeUtil.getPrettyFileSize(done) + " / "
				+ FeUtil.getPrettyFileSize(BODY.length) + " | Paused", state(lister, "big.iso"));
		// each thread's range and progress is in its row, and it resumes there
		List<String> resume = new ArrayList<String>(List.of("bytes=0-"));
		// Each download_thread row holds a thread's start, end and bytes done; a row of 50000,
		// 99999, 1200 resumes as "bytes=51200-99999".
		Cursor rows = new FeSQLiteOpenHelper(lister).getReadableDatabase().rawQuery(
				"select start_tag, end_tag, finished_bytes from download_thread", null);
		while (rows.moveToNext()) {
			assertTrue(rows.getLong(2) >= HELD);
			done -= rows.getLong(2);
			resume.add("bytes=" + (rows.getLong(0) + rows.getLong(2)) + "-" + rows.getLong(1));
		}
		rows.close();
		// The rows' bytes add up to the download's finish size.
		assertEquals(0, done);
		// The open request plus one resumed range per thread.
		assertEquals(3, resume.size());

		CountDownLatch gate = http.gate;
		http.gate = null;
		gate.countDown();
		// Cleared so only the requests of the resume are compared.
		http.requests.clear();
		TestApp.click(lister, "big.iso");
		await("the file", () -> finished("big.iso") != null);
		// The resume asks only for each thread's missing part, plus a new open request.
		assertEquals(sorted(resume), sorted(ranges("big.iso")));
		assertArrayEquals(BODY, Files.readAllBytes(downloaded("big.iso").toPath()));
		assertTrue(state(lister, "big.iso").endsWith("Finished"));
	}

	/** Opens the gate and lets the answers held so far go on. */
	void openGate() {
		// The field is cleared before counting down, so answers that start afterwards are not held
		// while those waiting are released.
		CountDownLatch gate = http.gate;
		http.gate = null;
		gate.countDown();
	}

	@Test
	public void theTaskLimitQueuesTheNextUntilASlotFrees() throws Exception {
		FileLister lister = TestApp.start(null);
		// With one task slot the second download has to wait.
		FeApp.getSettings().setDownloadTasksNums(1);
		http.gate = new CountDownLatch(1);
		newDownload(lister, http.url("one.bin"), "2");
		await("the first bytes", () -> unfinished("one.bin").getFinishSize() >= 2 * HELD);
		newDownload(lister, http.url("two.bin"), "2");
		assertEquals(DownloadMain.STATE_WAITING, unfinished("two.bin").getCurState());
		// A waiting download has sent no request yet.
		assertTrue(ranges("two.bin").isEmpty());

		openGate();
		// Once one.bin finishes, its slot passes to two.bin.
		await("both files", () -> finished("one.bin") != null && finished("two.bin") != null);
		assertArrayEquals(BODY, Files.readAllBytes(downloaded("one.bin").toPath()));
		assertArrayEquals(BODY, Files.readAllBytes(downloaded("two.bin").toPath()));
	}

	@Test
	public void theDownloadListShowsEachState() throws Exception {
		FileLister lister = TestApp.start(null);
		FeApp.getSettings().setDownloadTasksNums(1);
		http.gate = new CountDownLatch(1);
		newDownload(lister, http.url("a.bin"), "2");
		newDownload(lister, http.url("b.bin"), "2");
		TestApp.tool(lister, R.string.download_manager);
		await("the first bytes", () -> unfinished("a.bin").getFinishSize() >= 2 * HELD);
		assertTrue(state(lister, "a.bin").endsWith("Downloading"));
		// A waiting download shows size 0 and "Waiting".
		assertEquals(FeUtil.getPrettyFileSize(0) + " | Waiting", state(lister, "b.bin"));

		CountDownLatch gate = http.gate;
		// The gate is cleared but not yet opened: a's answers stay held while b's new ones go
		// through at full speed.
		http.gate = null;
		// pausing a frees its slot for b
		TestApp.click(lister, "a.bin");
		await("b", () -> finished("b.bin") != null);
		// After b is done, a's held answers are released.
		gate.countDown();
		// The server answers any path with "missing" by 404, so this download fails.
		newDownload(lister, http.url("missing.bin"), "2");
		await("the failure", () -> state(lister, "missing.bin").endsWith("Failed"));

		// Rows are expected in this order: a, missing, then the finished b.
		assertEquals(List.of("a.bin", "missing.bin", "b.bin"), TestApp.rows(lister));
		assertTrue(state(lister, "a.bin").endsWith("Paused"));
		// A finished download shows its full size first.
		assertTrue(state(lister, "b.bin").startsWith(FeUtil.getPrettyFileSize(BODY.length) + " | "));
		assertTrue(state(lister, "b.bin").endsWith("Finished"));
	}

	/** Connects the network of type, or none for -1. */
	private static void network(int type) {
		Application app = RuntimeEnvironment.getApplication();
		// A type below 0 sets no active network, i.e. no connection.
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast lets the app's connectivity receiver react, and idling the looper runs it.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void mobileDataStopsDownloadsWhenWifiOnlyAndWifiRestartsThem() throws Exception {
		FileLister lister = TestApp.start(null);
		// Wifi-only: downloads are allowed only on wifi.
		FeApp.getSettings().setDownloadWifiLimit(true);
		network(ConnectivityManager.TYPE_WIFI);
		http.gate = new CountDownLatch(1);
		newDownload(lister, http.url("film.bin"), "2");
		await("the first bytes", () -> unfinished("film.bin").getFinishSize() >= 2 * HELD);

		// Moving to mobile data must pause the download and stop its threads.
		network(ConnectivityManager.TYPE_MOBILE);
		await("the stop", () -> unfinished("film.bin").getCurState() == DownloadMain.STATE_PAUSED
				&& !Downloader.isRunning(unfinished("film.bin").getId()));
		long done = unfinished("film.bin").getFinishSize();
		// Releases the stopped threads' held answers so the server log is final before it is
		// cleared.
		openGate();
		http.requests.clear();

		network(ConnectivityManager.TYPE_WIFI);
		await("the file", () -> finished("film.bin") != null);
		assertArrayEquals(BODY, Files.readAllBytes(downloaded("film.bin").toPath()));
		// only what was missing is fetched again
		long fetched = 0;
		// Adds up closed ranges only; open "bytes=0-" requests have no end and are left out. With
		// 2400 bytes done, the resumed ranges must cover 97600 bytes.
		for (String range : ranges("film.bin")) {
			String[] r = range.substring("bytes=".length()).split("-", -1);
			if (r[1].length() > 0)
				fetched += Long.parseLong(r[1]) - Long.parseLong(r[0]) + 1;
		}
		assertEquals(BODY.length - done, fetched);
	}

	@Test
	public void theProgressTaskFetchesOneFileWithItsNotification() throws Exception {
		FileLister lister = TestApp.start(null);
		// The task writes into the received-files folder under the given name.
		File target = new File(FeUtil.getReceivedFilesDirName(), "clip.mp4");
		DownloadProgressTask task = new DownloadProgressTask(target.getPath(), lister, "clip.mp4");
		// The bytes are read right after the call, so the download completes before handleDownload
		// returns true.
		assertTrue(task.handleDownload("clip.mp4", http.url("clip.mp4"), BODY.length, task));
		task.setPendingIntentWhenDownloadFinished(lister);

		assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
		List<Notification> shown = Shadows.shadowOf((NotificationManager) lister
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		shown.removeIf(n -> !"clip.mp4".equals(String.valueOf(n.tickerText))); // the app's icon aside
		assertEquals(1, shown.size());
		// The notification's content intent opens the saved file with ACTION_VIEW.
		Intent open = Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(target), open.getData());

		// A 404 makes handleDownload return false.
		assertFalse(task.handleDownload("none.mp4", http.url("missing.mp4"), 10, task));
		// A name leading out of the folder with "../" is refused.
		assertFalse(task.handleDownload("../escape.mp4", http.url("clip.mp4"), BODY.length, task));
	}

	@Test
	public void rangesSplitOverTheThreadsAndNamesComeFromThePath() throws Exception {
		FileLister lister = TestApp.start(null);
		// The query is dropped: the file is named "a.zip" from the path.
		newDownload(lister, http.url("a.zip?next=http://x/y"), "2");
		await("a.zip", () -> finished("a.zip") != null);
		// A file of that name exists, so the second copy becomes "a(1).zip"; 3 threads split
		// 100000 into 0-33332, 33333-66665 and 66666-99999.
		DownloaderService.goDownload(http.url("a.zip"), 3);
		await("a(1).zip", () -> finished("a(1).zip") != null);
		// no count takes the count of the settings
		DownloaderService.goDownload(http.url("b.bin"), 0);
		await("b.bin", () -> finished("b.bin") != null);

		assertArrayEquals(BODY, Files.readAllBytes(downloaded("a(1).zip").toPath()));
		// Both a.zip downloads log here: two open requests, the 2-thread halves and the 3-thread
		// thirds, the last third taking the remaining byte.
		assertEquals(List.of("bytes=0-", "bytes=0-", "bytes=0-33332", "bytes=0-49999",
				"bytes=33333-66665", "bytes=50000-99999", "bytes=66666-99999"), sorted(ranges("a.zip")));
		// The settings' count is 2 threads.
		assertEquals(List.of("bytes=0-", "bytes=0-49999", "bytes=50000-99999"), sorted(ranges("b.bin")));
	}

	@Test
	public void theThreadAndTaskLimitsFollowTheUserLevel() throws Exception {
		FileLister lister = TestApp.start(null);
		// The free rating allows 2 threads and 2 tasks.
		assertEquals(2, FeFunctionSwitch.getLimitThreadNums());
		assertEquals(2, FeFunctionSwitch.getLimitDownTaskNums());
		try {
			FeFunctionSwitch.setUserRating("ultimate");
			assertEquals(5, FeFunctionSwitch.getLimitThreadNums());
			assertEquals(7, FeFunctionSwitch.getLimitDownTaskNums());
			FeFunctionSwitch.setUserRating("professional");
			assertEquals(3, FeFunctionSwitch.getLimitDownTaskNums());
			// The professional rating allows 3 threads, so the 3-thread download starts.
			newDownload(lister, http.url("pro.bin"), "3");
			await("pro.bin", () -> finished("pro.bin") != null);
			// One open request plus one per thread.
			assertEquals(4, ranges("pro.bin").size());
			DownloaderDialog.showDownloaderStartDialog(lister, null, true);
			// 4 threads are over the professional limit, so the tip dialog appears instead.
			fillDownload(TagFavTest.dialog(), http.url("more.bin"), "4");
			assertTrue(TagFavTest.texts(TagFavTest.dialog()).contains(
					lister.getString(R.string.fe_download_threadnum_tip)));
		} finally {
			// Ratings are static, so free is restored even when an assertion fails.
			FeFunctionSwitch.setUserRating("free");
		}
		assertTrue(ranges("more.bin").isEmpty());
	}

	@Test
	public void downloadsStoppedByALostConnectionGoOnWhenItComesBackWithoutWifiOnly()
			throws Exception {
		FileLister lister = TestApp.start(null);
		FeApp.getSettings().setDownloadWifiLimit(false);
		network(ConnectivityManager.TYPE_WIFI);
		http.gate = new CountDownLatch(1);
		newDownload(lister, http.url("show.bin"), "2");
		// First the connection drops and comes back as mobile data, then drops again and comes
		// back as wifi; without wifi-only, both must resume.
		for (int back : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			// Each round first waits until the download is running again after the previous
			// reconnect.
			await("the bytes", () -> Downloader.isRunning(unfinished("show.bin").getId())
					&& unfinished("show.bin").getFinishSize() >= 2 * HELD);
			network(-1);
			await("the stop", () -> unfinished("show.bin").getCurState() == DownloadMain.STATE_PAUSED
					&& !Downloader.isRunning(unfinished("show.bin").getId()));
			// The gate opens only before the last reconnect, so the held answers let the download
			// finish then.
			if (back == ConnectivityManager.TYPE_WIFI)
				openGate();
			network(back);
		}
		await("the file", () -> finished("show.bin") != null);
		assertArrayEquals(BODY, Files.readAllBytes(downloaded("show.bin").toPath()));
	}
}
