/*
 * Drives the file lister under Robolectric to check the paid features. A feature works only after
 * buy stores a purchase record naming it. Each test starts the activity with TestApp.start, taps
 * through the tab bar, row checkboxes, toolbar buttons and dialogs, and then checks both the
 * listed rows and the files on disk. Every helper that clicks idles the main looper afterwards, so
 * the UI work the click posted has run before the next assertion. Media answers MediaStore audio
 * and video queries from its static ROWS map, so the Music and Video categories have files to
 * show.
 */
package obbetra.fpuemclgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvolio.inappbuilling.FeIAPUtil;
import com.valvolio.java.rijndael.AES;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.dataprovider.recyclebin.RecycleBinDataProvider;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxDataProvider;
import obbetra.fpuemclgs.dataprovider.safebox.SafeBoxLoginPageData;
import obbetra.fpuemclgs.dataprovider.tool.ToolDataProvider;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Tests the safebox, the recycle bin and the memory manager, each behind the purchase check.
 */
@RunWith(FeTestRunner.class)
public class PaidFeaturesTest {

	/** MediaStore's audio and video rows ("audio" or "video" to the files listed). */
	public static class Media extends ContentProvider {
		/**
		 * Keyed by the second path segment of the queried URI, so a URI whose path begins with a
		 * volume segment and then audio looks up "audio".
		 */
		static final Map<String, List<File>> ROWS = new HashMap<String, List<File>>();

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			// The cursor has exactly the columns the caller asked for, and each is filled by name.
			// _id and duration get the row index, _data gets the file's path, and any other column
			// gets the file name. For example, song.mp3 at index 0, queried for {_id, _data,
			// title}, gives {0, .../song.mp3, "song.mp3"}.
			MatrixCursor c = new MatrixCursor(cols);
			// get(1) needs at least two path segments. A kind with no entry, such as images, gives
			// null and so an empty cursor.
			List<File> files = ROWS.get(uri.getPathSegments().get(1));
			for (int i = 0; files != null && i < files.size(); i++) {
				Object[] row = new Object[cols.length];
				for (int k = 0; k < cols.length; k++)
					row[k] = cols[k].equals("_id") || cols[k].equals("duration") ? (Object) i
							: cols[k].equals("_data") ? files.get(i).getPath() : files.get(i).getName();
				c.addRow(row);
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded. The write operations below do nothing
			// and return null or 0, since the tests only query it.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void runTasksAtOnce() {
		// Replaces the AsyncTask executor with one that runs each task inline on the posting
		// thread. Background file work started by a click is therefore finished when the click
		// returns, and the following idle delivers its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The purchase record the check reads, as a bought feature leaves it. */
	static void buy(String fun) throws Exception {
		// Called after TestApp.start in every test that buys. A JSON object whose FunName is the
		// feature's key is the record these tests use to unlock that feature.
		FeIAPUtil.setPurchasedataToLocal(new JSONObject().put("FunName", fun));
	}

	/**
	 * Counts tabs from the left: the tests use index 2 for the tools tab and 0 for the category
	 * tab.
	 */
	static void tab(FileLister lister, int i) {
		((LinearLayout) lister.findViewById(R.id.tab_bar)).getChildAt(i).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the tools tab and taps the row named name. */
	static void tool(FileLister lister, String name) {
		tab(lister, 2);
		// Confirms the switch reached the tools provider before clicking, so a wrong tab fails
		// here and not on a missing row.
		assertTrue(lister.getCurrentProvider() instanceof ToolDataProvider);
		TestApp.click(lister, name);
	}

	/** Taps the row starting with prefix (category rows end with their count). */
	static void open(FileLister lister, String prefix) {
		for (String r : TestApp.rows(lister)) {
			if (r.startsWith(prefix)) {
				TestApp.click(lister, r);
				return;
			}
		}
		// Fails with the full row list, so a missing entry shows what was listed instead.
		throw new AssertionError(prefix + " not in " + TestApp.rows(lister));
	}

	/**
	 * Rows are found by their displayed text through TestApp.indexOf. Names must therefore match
	 * what the list shows, which in the safebox are the decoded names, not the files' names on
	 * disk.
	 */
	static void select(FileLister lister, String... names) {
		for (String n : names)
			TestApp.row(lister, TestApp.indexOf(lister, n)).findViewById(R.id.ctv_sel).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void toolbar(FileLister lister, int id) {
		// The toolbar actions work on the checked rows, so select must come first.
		lister.getCurrentFragment().getToolbar().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks a button of the latest dialog and lets what it started finish. */
	static void answer(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Flattens a view tree, depth-first in child order, into each TextView's text followed by "|".
	 * Other leaf views add nothing. A dialog with a title, a message and three buttons gives
	 * "Tip|message|Cancel|Log in|Upgrade|".
	 */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder b = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Types the password (and its repeat) on the safebox login page and taps OK. */
	static String login(FileLister lister, String password, String again) {
		// Works on the fragment's view as it is now, so call it only while the login page is
		// showing.
		View v = lister.getCurrentFragment().getView();
		((EditText) v.findViewById(R.id.safebox_password)).setText(password);
		// A null repeat leaves the confirm field alone; this is the log-in case, where only one
		// password is asked for.
		if (again != null)
			((EditText) v.findViewById(R.id.safebox_password_confirm)).setText(again);
		v.findViewById(R.id.safebox_login_ok).performClick();
		ShadowLooper.idleMainLooper();
		// Returns null once the page has moved past the login. Otherwise it returns the tip text,
		// which carries the error, e.g. "Wrong password".
		return lister.getCurrentPageData() instanceof SafeBoxLoginPageData ? TestApp.text(v,
				R.id.safebox_login_tip) : null;
	}

	static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static File box(String kind) {
		// One subfolder of the safebox directory per kind; these tests use images, music, video
		// and other.
		return new File(SafeBoxDataProvider.getSafeBoxDir(), kind);
	}

	/** The names in a box folder, hidden ones left out. */
	static List<String> stored(String kind) {
		List<String> names = new ArrayList<String>();
		// list() returns null for a folder that does not exist, so stored must only be asked about
		// a box folder that is there.
		for (String n : box(kind).list())
			if (!n.startsWith("."))
				names.add(n);
		Collections.sort(names);
		return names;
	}

	@Test
	public void aFreeUserGetsThePurchaseOffer() throws Exception {
		File dir = new File(TestApp.storage(), "free");
		TestApp.write(new File(dir, "a.txt"), "a");
		FileLister lister = TestApp.start(dir.getPath());
		select(lister, "a.txt");
		toolbar(lister, R.id.toolbar_file_add_safebox);
		// Without a purchase, adding to the safebox opens the offer instead of moving the file, as
		// the exists check right after confirms.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
				"This is a paid feature"));
		assertTrue(new File(dir, "a.txt").exists());

		// Each of the three tools opens the same offer dialog, and dismissing it leaves the tools
		// provider current.
		for (String name : Arrays.asList("Safebox", "Recycle bin", "Memory manager")) {
			tool(lister, name);
			Dialog d = ShadowDialog.getLatestDialog();
			assertEquals("Tip|This is a paid feature. Upgrade your account to use it.|Cancel|Log in|Upgrade|",
					texts(d.getWindow().getDecorView()));
			d.dismiss();
			assertTrue(lister.getCurrentProvider() instanceof ToolDataProvider);
		}
		// No activity was launched, the memory manager's included.
		assertNull(shadowOf(lister).getNextStartedActivity());
	}

	@Test
	public void setsTheSafeboxPasswordThenLogsInWithItOnly() throws Exception {
		FileLister lister = TestApp.start(null);
		buy("safebox");
		tool(lister, "Safebox");
		// A mismatched repeat keeps the login page and reports the mismatch. The matching pair
		// then sets the password and opens the safebox's four category rows.
		assertEquals("The two passwords differ", login(lister, "s3cret", "s3cre"));
		assertNull(login(lister, "s3cret", "s3cret"));
		assertTrue(lister.getCurrentProvider() instanceof SafeBoxDataProvider);
		assertEquals(Arrays.asList("Images", "Music", "Other files", "Videos"), TestApp.rows(lister));
		assertFalse(FeApp.isSafeBoxNeedInputPassword());

		// Going back and reopening shows the login with a single field. A wrong password sets
		// isSafeBoxNeedInputPassword again, and the right one opens the safebox root.
		lister.onBackPressed();
		tool(lister, "Safebox");
		assertEquals("Wrong password", login(lister, "secret", null));
		assertTrue(FeApp.isSafeBoxNeedInputPassword());
		assertNull(login(lister, "s3cret", null));
		assertEquals("Safebox", TestApp.path(lister));
	}

	@Test
	public void movesFilesOfEachKindInAndShowsTheirRealNames() throws Exception {
		File dir = new File(TestApp.storage(), "mine");
		TestApp.write(new File(dir, "notes.txt"), "n");
		TestApp.write(new File(dir, "trip/day 1.txt"), "a");
		TestApp.write(new File(dir, "pics/sea.jpg"), "jpg");
		// Audio and video rows come from Media. The images query finds no ROWS entry and gets an
		// empty cursor.
		Media.ROWS.put("audio", Arrays.asList(TestApp.write(new File(dir, "song.mp3"), "mp3")));
		Media.ROWS.put("video", Arrays.asList(TestApp.write(new File(dir, "film.mp4"), "mp4")));
		// Registers Media under the "media" authority, which MediaStore URIs use.
		Robolectric.setupContentProvider(Media.class, "media");
		FileLister lister = TestApp.start(dir.getPath());
		buy("safebox");
		// Sets the password directly instead of through the login page.
		SafeBoxDataProvider.setPassword("pw");

		// Adds files from four places in turn: the folder view, Music, Local videos under Video,
		// and Other pictures under Gallery. The back presses return to the category tab between
		// them.
		select(lister, "notes.txt", "trip");
		toolbar(lister, R.id.toolbar_file_add_safebox);
		tab(lister, 0);
		open(lister, "Music");
		select(lister, "song.mp3");
		toolbar(lister, R.id.toolbar_file_add_safebox);
		lister.onBackPressed();
		open(lister, "Video");
		open(lister, "Local videos");
		select(lister, "film.mp4");
		toolbar(lister, R.id.toolbar_file_add_safebox);
		lister.onBackPressed();
		lister.onBackPressed();
		open(lister, "Gallery");
		open(lister, "Other pictures");
		select(lister, "sea.jpg");
		toolbar(lister, R.id.toolbar_file_add_safebox);

		// Only pics is left in the folder, and it is empty now. Each kind's box holds the encoded
		// name. "other" holds two entries, and the folder is not stored under its plain name.
		assertEquals(Arrays.asList("pics"), Arrays.asList(dir.list()));
		assertEquals(Arrays.asList(SafeBoxDataProvider.encodeName("sea.jpg")), stored("images"));
		assertEquals(Arrays.asList(SafeBoxDataProvider.encodeName("song.mp3")), stored("music"));
		assertEquals(Arrays.asList(SafeBoxDataProvider.encodeName("film.mp4")), stored("video"));
		assertEquals(2, stored("other").size());
		assertFalse(stored("other").contains("trip"));

		tool(lister, "Safebox");
		login(lister, "pw", null);
		String[][] boxes = { { "Images", "sea.jpg" }, { "Music", "song.mp3" },
				{ "Videos", "film.mp4" }, { "Other files", "trip", "notes.txt" } };
		// Boxes with a single entry are left with back. Other files, the last one, stays open so
		// that trip can be entered below.
		for (String[] b : boxes) {
			TestApp.click(lister, b[0]);
			assertEquals("Safebox/" + b[0], TestApp.path(lister));
			assertEquals(Arrays.asList(b).subList(1, b.length), TestApp.rows(lister));
			if (b.length == 2)
				lister.onBackPressed();
		}
		TestApp.click(lister, "trip");
		assertEquals("Safebox/Other files/trip", TestApp.path(lister));
		assertEquals(Arrays.asList("day 1.txt"), TestApp.rows(lister));
	}

	@Test
	public void takesAFileOutAndDeletesAnother() throws Exception {
		File out = new File(TestApp.storage(), "out");
		FileLister lister = TestApp.start(null);
		buy("safebox");
		SafeBoxDataProvider.setPassword("pw");
		// Creates the app's temp folder if it is missing, before the box files are written
		// directly.
		FeUtil.createTempFolderIfNotExisted();
		// The files are placed under encoded names, as the safebox stores them, so the list shows
		// them decoded as a.txt and b.txt.
		TestApp.write(new File(box("other"), SafeBoxDataProvider.encodeName("a.txt")), "keep");
		TestApp.write(new File(box("other"), SafeBoxDataProvider.encodeName("b.txt")), "drop");
		tool(lister, "Safebox");
		login(lister, "pw", null);
		TestApp.click(lister, "Other files");

		select(lister, "a.txt");
		toolbar(lister, R.id.toolbar_safebox_take_out);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.extra_edittext)).setText(out.getPath());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("keep", read(new File(out, "a.txt")));
		assertEquals(Arrays.asList("b.txt"), TestApp.rows(lister));

		select(lister, "b.txt");
		// Deleting from the safebox removes the stored file itself, which leaves the other box
		// empty.
		toolbar(lister, R.id.toolbar_safebox_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(), TestApp.rows(lister));
		assertEquals(Arrays.asList(), stored("other"));
	}

	@Test
	public void anOldSafeboxIsMovedOverAndItsLoginOpensOnce() throws Exception {
		String name = SafeBoxDataProvider.encodeName("a.txt");
		// Writes a file under a .Safe folder in storage. Opening the safebox then offers an
		// update. Accepting it moves the file, under the same name, into the current other box and
		// shows the login page.
		TestApp.write(new File(TestApp.storage(), ".Safe/other/" + name), "old");
		FileLister lister = TestApp.start(null);
		buy("safebox");
		tool(lister, "Safebox");
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith(
				"Safebox update|"));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(lister.getCurrentPageData() instanceof SafeBoxLoginPageData);
		assertEquals(Arrays.asList(name), stored("other"));
		// Back from that login returns straight to the tools provider; a second login page does
		// not appear.
		lister.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(lister.getCurrentProvider() instanceof ToolDataProvider);
	}

	@Test
	public void deletesIntoTheRecycleBinRestoresAndEmptiesIt() throws Exception {
		File dir = new File(TestApp.storage(), "docs");
		TestApp.write(new File(dir, "a.txt"), "aaa");
		TestApp.write(new File(dir, "sub/b.txt"), "b");
		TestApp.write(new File(dir, "c.txt"), "c");
		FileLister lister = TestApp.start(dir.getPath());
		buy("recylebin");
		// The recycleBin preference is written before the delete so that it applies to it. The
		// rows below show the deleted entries landing in the bin.
		PreferenceManagerHelper.getDefaultSharedPreferences(lister).edit().putInt("recycleBin", 2)
				.commit();

		select(lister, "a.txt", "sub");
		toolbar(lister, R.id.toolbar_file_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("c.txt"), TestApp.rows(lister));

		tool(lister, "Recycle bin");
		assertEquals(Arrays.asList("sub", "a.txt"), TestApp.rows(lister));
		// Clicking a binned file opens a dialog that names its original folder. Confirming puts
		// the contents back there.
		TestApp.click(lister, "a.txt");
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
				dir.getPath()));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("aaa", read(new File(dir, "a.txt")));
		assertEquals(Arrays.asList("sub"), TestApp.rows(lister));

		select(lister, "sub");
		// Emptying the bin with sub selected clears the bin folder entirely, and sub does not
		// reappear at its old place.
		toolbar(lister, R.id.toolbar_recycle_empty);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(), TestApp.rows(lister));
		assertEquals(0, new File(RecycleBinDataProvider.getRecycleBinDirName()).list().length);
		assertFalse(new File(dir, "sub").exists());
	}

	@Test
	public void theMemoryManagerListsTheRunningApps() throws Exception {
		// Installs one package and one running process for it, so the manager lists exactly one
		// row, shown as Notes.
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = "com.example.notes";
		ai.name = "Notes";
		PackageInfo pi = new PackageInfo();
		pi.packageName = ai.packageName;
		pi.applicationInfo = ai;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
				"com.example.notes", 4242, new String[] { "com.example.notes" });
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(p));
		FileLister lister = TestApp.start(null);
		buy("memorymanager");

		tool(lister, "Memory manager");
		// The tool launches MemoryManagerActivity. Robolectric only records the intent, so the
		// activity is built from it here.
		Intent started = shadowOf(lister).getNextStartedActivity();
		assertEquals(MemoryManagerActivity.class.getName(), started.getComponent().getClassName());
		MemoryManagerActivity mm = Robolectric.buildActivity(MemoryManagerActivity.class, started)
				.setup().get();
		ListView list = (ListView) mm.findViewById(R.id.memory_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Notes", TestApp.text(row, R.id.memory_item_name));
		assertTrue(TestApp.text(mm.findViewById(android.R.id.content), R.id.memory_summary)
				.endsWith("1 apps running"));
		// Ending the app is reported through a toast.
		row.findViewById(R.id.memory_item_end).performClick();
		ShadowLooper.idleMainLooper();
		// a HoloEverywhere toast: its text is in its view
		assertEquals("Notes was ended|", texts(ShadowToast.getLatestToast().getView()));
	}

	@Test
	public void safeboxNamesReadBackWithTheirKeyOnly() throws Exception {
		for (String name : Arrays.asList("report.final.pdf", "noext", "Tagebuch März.txt", ".hidden")) {
			String enc = SafeBoxDataProvider.encodeName(name);
			// Encoded names use only letters, digits, _ and -, optionally followed by one
			// extension after a dot. Each differs from its input, decodes back through decodeName,
			// and decodes with AES.decode4Filename under the same key but not under another.
			assertTrue(enc, enc.matches("[A-Za-z0-9_-]*(\\.[^.]+)?"));
			assertNotEquals(name, enc);
			assertEquals(name, SafeBoxDataProvider.decodeName(enc));
			assertEquals(name, AES.decode4Filename("AES_KEY_PLACEHOLDER", enc));
			assertNotEquals(name, AES.decode4Filename("another key", enc));
		}
		// a name the safebox did not write is shown as it is
		assertEquals("images", SafeBoxDataProvider.decodeName("images"));
		assertEquals("x.jpg", SafeBoxDataProvider.decodeName("x.jpg"));
	}

	@Test
	public void theStoredPasswordIsCheckedExactly() throws Exception {
		TestApp.start(null);
		// Before any password is set, none is stored and even the empty string fails the check.
		assertNull(SafeBoxDataProvider.getPassword());
		assertFalse(SafeBoxDataProvider.checkPassword(""));
		SafeBoxDataProvider.setPassword("Pass word");
		// The settings hold a transformed value, not the plain password.
		assertNotEquals("Pass word", FeApp.getSettings().getSafeBoxPassword());
		assertTrue(SafeBoxDataProvider.checkPassword("Pass word"));
		// Case, a trailing space, the empty string and null are all rejected.
		for (String wrong : Arrays.asList("pass word", "Pass word ", "", null))
			assertFalse(wrong, SafeBoxDataProvider.checkPassword(wrong));
		// a stored value written with another key is no password
		FeApp.getSettings().setSafeBoxPassword(AES.encode("another key", "Pass word"));
		assertNull(SafeBoxDataProvider.getPassword());
	}

	@Test
	public void restoreMakesTheFolderAgainAndKeepsANewFileOfTheSameName() throws Exception {
		File dir = new File(TestApp.storage(), "kept");
		File a = TestApp.write(new File(dir, "a.txt"), "old");
		File x = TestApp.write(new File(dir, "deep/x.txt"), "x");
		File sub = TestApp.write(new File(dir, "sub/in.txt"), "in").getParentFile();
		TestApp.start(null);
		// moveToRecycleBin accepts both files and folders. x's parent is then deleted and a new
		// a.txt is written, so restore has to make deep again and must not overwrite a.txt.
		for (File f : Arrays.asList(a, x, sub))
			assertTrue(RecycleBinDataProvider.moveToRecycleBin(f));
		assertTrue(x.getParentFile().delete());
		TestApp.write(a, "new");
		for (FeLogicFile f : RecycleBinDataProvider.listRecycledFiles(null))
			assertTrue(RecycleBinDataProvider.restore(f));
		assertEquals("new", read(a));
		// The restored copy gets a " (1)" suffix before the extension, and the newer file stays in
		// place.
		assertEquals("old", read(new File(dir, "a (1).txt")));
		assertEquals("x", read(x));
		assertEquals("in", read(new File(sub, "in.txt")));
		// Each restore removes its entry from the bin.
		assertEquals(0, RecycleBinDataProvider.listRecycledFiles(null).size());
	}
}
