package obbetra.fpuemclgs.backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeTestRunner;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.dialog.FileDialog;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.stub.backend.BackendServer;
import obbetra.fpuemclgs.util.RootShell;
import obbetra.fpuemclgs.util.ServerAddress;

/**
 * Base of the backend tests: the stand-in started for each test with an account "ann", signing
 * in, and driving the app's screens and waiting for its workers.
 */
@RunWith(FeTestRunner.class)
public abstract class BackendCase {

	public static final String USER = "ann";
	public static final String PASSWORD = "pw";

	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		server = new BackendServer();
		server.start(0, Files.createTempDirectory("backend").toFile());
		ServerAddress.setServerBase(server.getBaseUrl());
		server.addAccount(USER, PASSWORD);
		// the stored root setting answers RootShell, whatever an earlier test switched
		Field root = RootShell.class.getDeclaredField("sRootEnabled");
		root.setAccessible(true);
		root.set(null, null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Signs "ann" in (after the app started) as the login page would leave it; the token. */
	public String signIn() {
		String token = server.login(USER, PASSWORD);
		FeApp.getSettings().setFeToken(token);
		FeApp.getSettings().setUsername(USER);
		return token;
	}

	/**
	 * Plays the login page of FeLoginActiviy: reads the form it loaded, posts it as the browser
	 * would, and hands the page the app ends on (title and address) to the activity's WebView client.
	 */
	public static void submitLoginPage(Activity login, String user, String password) throws Exception {
		WebView web = (WebView) login.findViewById(R.id.show_webview);
		assertTrue(http("GET", shadowOf(web).getLastLoadedUrl(), null).contains("name=\"UserName\""));
		String page = http("POST", ServerAddress.getSuccessAddress(login), "UserName="
				+ URLEncoder.encode(user, "UTF-8") + "&Password=" + URLEncoder.encode(password, "UTF-8"));
		final String title = page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
		final String url = ServerAddress.getSuccessAddress(login);
		WebView shown = new WebView(login) {
			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public String getTitle() {
				return title;
			}
		};
		shadowOf(web).getWebViewClient().onPageFinished(shown, url);
	}

	public static String http(String method, String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Runs the main looper until the condition holds (the app's workers post back to it). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			ShadowLooper.idleMainLooper();
		}
	}

	/** Waits for a dialog other than the one given to show and returns it. */
	public static Dialog waitForDialog(final Dialog before) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	public static void click(Dialog dialog, int which) {
		((org.holoeverywhere.app.AlertDialog) dialog).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
	public static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;

	public static File dir(File parent, String name) {
		File d = new File(parent, name);
		d.mkdirs();
		return d;
	}

	/** Ticks the row's check box, as the user selects a row. */
	public static void select(FileLister lister, String name) {
		TestApp.row(lister, TestApp.indexOf(lister, name)).findViewById(R.id.ctv_sel).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the button of the page's selection toolbar. */
	public static void toolbar(FileLister lister, int id) {
		lister.getCurrentFragment().getToolbar().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens a row of the tools tab. */
	public static void openTool(FileLister lister, String row) {
		ViewGroup tabs = (ViewGroup) lister.findViewById(R.id.tab_bar);
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		TestApp.click(lister, row);
	}

	/** Picks a folder of the start folder in the folder dialog the intent opens, and confirms. */
	public static void pickFolder(Intent intent, String name) {
		Robolectric.buildActivity(FileDialog.class, intent).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.fileListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row).equals(name + "\n"))
				list.performItemClick(row, i, i);
		}
		click(dialog, POSITIVE);
	}

	/** The texts a view (such as a dialog's window) shows, each followed by a new line. */
	public static String text(View v) {
		String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	public static String text(Dialog dialog) {
		return text(dialog.getWindow().getDecorView());
	}
}
