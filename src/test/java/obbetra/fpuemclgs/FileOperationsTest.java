/*
 * Drives the app's folder page end to end under Robolectric. Each test builds a small tree of real
 * files under TestApp's storage and opens a FileLister on it. It then ticks rows, presses toolbar
 * buttons or menu items and answers the dialogs that follow. Last, it checks the files on disk,
 * the listed rows, the toasts or the intents the app started. Background jobs report back through
 * the main looper, so the helpers idle it after each click and poll with a timeout for a toast or
 * dialog. Archives are made on the spot: plain zips through ZipOutputStream, an encrypted zip
 * written byte by byte, and a RAR kept as Base64 text.
 */
package obbetra.fpuemclgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Spinner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.valvolio.saveTo.FileDialogActivity;
import com.valvolio.unrar.DecompressDlgActivity;

import obbetra.fpuemclgs.bookmark.Bookmark;
import obbetra.fpuemclgs.bookmark.FeBookmarkMgr;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dialog.DecompressDlg;
import obbetra.fpuemclgs.dialog.FileDialog;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * The jobs of the folder page's toolbar, its options menu and the dialogs they open, each run as
 * the user reaches it (rows ticked, a toolbar button pressed, the dialog answered); then the rules
 * they rest on: the overwrite choice, pasting into itself or in place, name checks, recursive
 * delete, zip entry names and what unzip refuses.
 */
@RunWith(FeTestRunner.class)
public class FileOperationsTest {

	/**
	 * Runs before every test. The clipboard is reached through a static call on FileOperator, so a
	 * copy or cut left by an earlier test could otherwise be pasted by this one.
	 */
	@Before
	public void emptyClipboard() {
		FileOperator.releaseClipboard();
		// Clears the toast record so awaitToast cannot match a toast left by an earlier test.
		ShadowToast.reset();
	}

	/** A folder under the storage with files ("path=text") and folders ("path"). */
	static File folder(String name, String... specs) throws Exception {
		File dir = new File(TestApp.storage(), name);
		dir.mkdirs();
		for (String spec : specs) {
			// The text is split at the first '=' only, so a file's text may itself contain '='.
			// For example, "sub/x.txt=X" writes X to dir/sub/x.txt, while "dst" makes an empty
			// folder.
			int eq = spec.indexOf('=');
			if (eq < 0)
				new File(dir, spec).mkdirs();
			else
				TestApp.write(new File(dir, spec.substring(0, eq)), spec.substring(eq + 1));
		}
		return dir;
	}

	static FileLister open(File dir) {
		return TestApp.start(dir.getPath());
	}

	/** Ticks the row's check box. */
	static void select(FileLister lister, String name) {
		// Finds the row by its shown name, so the tick follows the listing order at the time of
		// the call.
		TestApp.row(lister, TestApp.indexOf(lister, name)).findViewById(R.id.ctv_sel).performClick();
		// Idling lets the page react to the tick, for example by showing the toolbar, before the
		// next step presses a button.
		ShadowLooper.idleMainLooper();
	}

	/** Presses the page toolbar's button of that id. */
	static void tool(FileLister lister, int id) {
		View button = lister.getCurrentFragment().getView().findViewById(R.id.toolbar).findViewById(id);
		// Checking for a shown button makes a missing or hidden button fail with its id, not with
		// a NullPointerException or a silent no-op click.
		assertTrue("no toolbar button " + id, button != null && button.isShown());
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	static void await(Callable<Boolean> done) throws Exception {
		// Polls for at most 20 seconds of wall time and throws AssertionError("timed out") after
		// that.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Runs whatever the background job has posted to the main looper; without this a toast
			// or dialog posted from another thread would never appear.
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		// Runs one more time after the condition holds, so work posted together with it (a
		// relisting, a closed dialog) has finished before the test asserts.
		ShadowLooper.idleMainLooper();
	}

	static void awaitToast(final String text) throws Exception {
		try {
			await(new Callable<Boolean>() {
				public Boolean call() {
					return text.equals(ShadowToast.getTextOfLatestToast());
				}
			});
		} catch (AssertionError e) {
			// On timeout, swaps the bare "timed out" for a comparison that shows the expected text
			// beside the latest toast actually shown.
			assertEquals(text, ShadowToast.getTextOfLatestToast());
		}
	}

	static String str(int id, Object... args) {
		// Formats the resource string with the given arguments, so the tests compare against the
		// same text the app shows.
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	static AlertDialog dialog() {
		// Idles first so a dialog whose show was posted, not yet run, becomes the latest one. The
		// cast fails if the latest dialog is not a HoloEverywhere AlertDialog.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits until the latest dialog shows text (in any of its views). */
	static AlertDialog awaitDialog(final String text) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Matches a substring of all the dialog's texts joined together, so the text may
				// sit inside a longer message.
				return d != null && d.isShowing() && texts(d).toString().contains(text);
			}
		});
		return dialog();
	}

	static void press(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void type(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	static void clickRow(AdapterView<?> list, int pos) {
		// The row view is built from the adapter, not taken from the list, so the click works even
		// when the list has laid out no children. The position is passed as the row id too.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the folder row of a FileDialog or FileDialogActivity (its title comes first). */
	static void clickFolder(AlertDialog d, String name) {
		// Subtracting one skips the title's text. If the name is absent, indexOf gives -1 and the
		// clicked position is -2.
		clickRow((AdapterView<?>) d.findViewById(R.id.fileListView), texts(d).indexOf(name) - 1);
	}

	static List<String> texts(Dialog d) {
		List<String> out = new ArrayList<String>();
		// Walks the whole window from its decor view, so texts in the title, message, custom views
		// and buttons are all collected.
		collect(d.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Adds a view's text before visiting its children (pre-order), so texts appear in layout
		// order.
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	static Intent started() {
		// Robolectric hands out started intents one at a time; each call takes the next one off
		// its queue and gives null when none is left.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Starts the FileDialog the app asked for, enters the folder and presses OK. */
	static void chooseInFileDialog(String name) {
		// The app only asks for FileDialog by intent; Robolectric does not start it, so the test
		// builds the activity from that intent itself.
		Intent intent = started();
		assertEquals(FileDialog.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(FileDialog.class, intent).setup();
		clickFolder(dialog(), name);
		// Pressing OK in FileDialog returns the chosen folder to whichever job asked for it.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	static void zip(File zip, String... nameText) throws Exception {
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
		// Arguments come in name-and-text pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name. Entries use ZipOutputStream's default
		// deflate method.
		for (int i = 0; i < nameText.length; i += 2) {
			z.putNextEntry(new ZipEntry(nameText[i]));
			z.write(nameText[i + 1].getBytes("UTF-8"));
		}
		z.close();
	}

	/**
	 * A zip of one stored entry encrypted with the traditional PKWARE cipher ("ZipCrypto"), its
	 * name in the charset given, without the UTF-8 flag.
	 */
	static byte[] encryptedZip(String password, Charset names, String name, String text)
			throws Exception {
		// The entry name is encoded in the charset given, but the data is always encoded in UTF-8.
		byte[] n = name.getBytes(names), data = text.getBytes("UTF-8");
		CRC32 crc = new CRC32();
		crc.update(data);
		// Builds the cipher's three keys from the standard starting values, then feeds in each
		// password byte.
		int[] k = { 0x12345678, 0x23456789, 0x34567890 };
		for (byte b : password.getBytes("UTF-8"))
			update(k, b);
		// The cipher puts a 12-byte encryption header in front of the data. Only its last byte is
		// set, to the top byte of the CRC32; readers compare that byte after decryption to check
		// the password.
		byte[] body = new byte[12 + data.length];
		body[11] = (byte) (crc.getValue() >>> 24);
		System.arraycopy(data, 0, body, 12, data.length);
		for (int i = 0; i < body.length; i++) {
			// Each keystream byte comes from the low 16 bits of the third key. The keys are then
			// updated with the plain byte, not the encrypted one, so encryption and decryption
			// keep the same key state.
			int t = (k[2] | 2) & 0xffff;
			byte plain = body[i];
			body[i] ^= (t * (t ^ 1)) >>> 8;
			update(k, plain);
		}
		// The fixed parts take 98 bytes: a 30-byte local header, a 46-byte central entry and a
		// 22-byte end record. The name appears twice, so 200 plus twice the name plus the body
		// always fits, and copyOf trims the rest.
		ByteBuffer z = ByteBuffer.allocate(200 + 2 * n.length + body.length).order(
				ByteOrder.LITTLE_ENDIAN);
		// Local file header signature; the name and the encrypted body follow it directly.
		z.putInt(0x04034b50);
		header(z, (int) crc.getValue(), body.length, data.length, n.length).put(n).put(body);
		// The local header starts at offset 0, which is why the central entry's 14 trailing bytes
		// can all be zero: comment length, disk, attributes and a header offset of 0.
		int dir = z.position();
		// Central directory header signature, followed by "version made by" (20); header then
		// writes the same 26 bytes the local header has.
		z.putInt(0x02014b50).putShort((short) 20);
		header(z, (int) crc.getValue(), body.length, data.length, n.length).put(new byte[14]).put(n);
		int end = z.position();
		// End of central directory record: disk numbers 0, one entry on this disk and in total,
		// the directory's size and offset, and no comment.
		z.putInt(0x06054b50).putInt(0).putShort((short) 1).putShort((short) 1).putInt(end - dir)
				.putInt(dir).putShort((short) 0);
		return Arrays.copyOf(z.array(), z.position());
	}

	/** Version 2.0, flag 1 (encrypted), stored, 1980-01-01, CRC, sizes, name length. */
	private static ByteBuffer header(ByteBuffer z, int crc, int csize, int size, int nameLength) {
		// Writes exactly 26 bytes. The encrypted size is the data plus the 12-byte header, because
		// the entry is stored, not compressed.
		return z.putShort((short) 20).putShort((short) 1).putShort((short) 0).putInt(0x210000)
				.putInt(crc).putInt(csize).putInt(size).putShort((short) nameLength)
				.putShort((short) 0);
	}

	private static int crc(int c, int b) {
		// One byte step of the reflected CRC-32 with polynomial 0xEDB88320, done bit by bit. There
		// is no pre- or post-inversion, which is how the cipher's key update uses it.
		c ^= b & 0xff;
		for (int i = 0; i < 8; i++)
			c = (c >>> 1) ^ ((c & 1) != 0 ? 0xEDB88320 : 0);
		return c;
	}

	private static void update(int[] k, int b) {
		// Key update of the traditional zip cipher: the first key takes a CRC step, the second a
		// linear congruential step on the first key's low byte, and the third a CRC step on the
		// second key's top byte.
		k[0] = crc(k[0], b);
		k[1] = (k[1] + (k[0] & 0xff)) * 134775813 + 1;
		k[2] = crc(k[2], k[1] >>> 24);
	}

	/**
	 * A RAR 4 archive with the folder "docs", "docs\readme.txt" (hello rar) and "top.txt" (top),
	 * stored, made by hand: marker, archive header, one file header per entry (method 0x30, CRC16
	 * of each header, CRC32 of the data) and the end block; "7z t" passes it.
	 */
	static final String RAR = "UmFyIRoHAM+QcwAADQAAAAAAAADmKXTggCQAAAAAAAAAAAACAAAAAAAAIVgUMAQAEAAAAGRvY3Mf"
			+ "DHQAgC8ACgAAAAoAAAACndKAsQAAIVgUMA8AIAAAAGRvY3NccmVhZG1lLnR4dGhlbGxvIHJhcgqqkHQAgCcABA"
			+ "AAAAQAAAACIvR4SQAAIVgUMAcAIAAAAHRvcC50eHR0b3AKxD17AEAHAA==";

	/**
	 * Copy keeps the sources; the paste copies the folder "sub" with its contents into the folder
	 * the page has moved to.
	 */
	@Test
	public void copyThenPasteInAnotherFolder() throws Exception {
		File dir = folder("copy", "a.txt=A", "sub/x.txt=X", "dst");
		FileLister lister = open(dir);

		select(lister, "a.txt");
		select(lister, "sub");
		tool(lister, R.id.toolbar_file_copy);
		TestApp.click(lister, "dst");
		tool(lister, R.id.toolbar_paste_paste);
		awaitToast(str(R.string.operate_ok));

		// The page now lists "dst", with folders before files, so "sub" comes ahead of "a.txt".
		assertEquals(Arrays.asList("sub", "a.txt"), TestApp.rows(lister));
		assertEquals("X", read(new File(dir, "dst/sub/x.txt")));
		assertEquals("A", read(new File(dir, "a.txt")));
	}

	/**
	 * Cutting "d" into "t", which already has a "d", asks once about the folder. Yes merges:
	 * one.txt is replaced, keep.txt stays and the source "d" is gone.
	 */
	@Test
	public void cutThenPasteOverAFolderOfTheSameNameMergesOnOverwrite() throws Exception {
		File dir = folder("cut", "d/one.txt=new", "t/d/one.txt=old", "t/d/keep.txt=keep");
		FileLister lister = open(dir);

		select(lister, "d");
		tool(lister, R.id.toolbar_file_cut);
		TestApp.click(lister, "t");
		tool(lister, R.id.toolbar_paste_paste);
		press(awaitDialog(str(R.string.overwrite_ask, "d")), DialogInterface.BUTTON_POSITIVE);
		awaitToast(str(R.string.operate_ok));

		assertEquals("new", read(new File(dir, "t/d/one.txt")));
		assertEquals("keep", read(new File(dir, "t/d/keep.txt")));
		assertFalse(new File(dir, "d").exists());
	}

	/**
	 * Copy To and Cut To skip the paste button: the folder is chosen in FileDialog and the job
	 * starts when OK is pressed.
	 */
	@Test
	public void copyToAndCutToGoThroughTheFolderChooser() throws Exception {
		File dir = folder("to", "d/one.txt=1", "f.txt=F", "e");
		FileLister lister = open(dir);

		select(lister, "d");
		tool(lister, R.id.toolbar_file_copy_to);
		chooseInFileDialog("e");
		awaitToast(str(R.string.operate_ok));
		assertEquals("1", read(new File(dir, "e/d/one.txt")));
		assertTrue(new File(dir, "d/one.txt").exists());

		// Resets so the second awaitToast waits for the cut's own toast rather than matching the
		// copy's.
		ShadowToast.reset();
		select(lister, "f.txt");
		tool(lister, R.id.toolbar_file_cut_to);
		chooseInFileDialog("e");
		awaitToast(str(R.string.operate_ok));
		assertEquals("F", read(new File(dir, "e/f.txt")));
		// The page stays on "to", and the cut file "f.txt" is no longer listed there.
		assertEquals(Arrays.asList("d", "e"), TestApp.rows(lister));
	}

	@Test
	public void newFolderAndNewEmptyFileFromTheOptionsMenu() throws Exception {
		File dir = folder("new");
		FileLister lister = open(dir);
		// Each step is {menu, name, expected error or null}. "made" fails as a file because a
		// folder of that name was just made, and "a:b" fails the name check.
		String[][] steps = { { "folder", "made", null }, { "file", "empty.txt", null },
				{ "file", "made", str(R.string.create_file_exist) },
				{ "folder", "a:b", str(R.string.wrong_file_name) } };
		for (String[] step : steps) {
			Shadows.shadowOf(lister).clickMenuItem(
					step[0].equals("folder") ? R.id.menu_new_folder : R.id.menu_new_file);
			type(dialog(), R.id.new_dir_et, step[1]);
			press(dialog(), DialogInterface.BUTTON_POSITIVE);
			// On an error the dialog shown last must hold the message; nothing is created for that
			// step.
			if (step[2] != null)
				assertTrue(step[1], texts(dialog()).contains(step[2]));
		}
		assertTrue(new File(dir, "made").isDirectory());
		assertEquals(0, new File(dir, "empty.txt").length());
		// Only the two valid steps created anything, listed folder first.
		assertEquals(Arrays.asList("made", "empty.txt"), TestApp.rows(lister));
	}

	/**
	 * After the new folder is listed, c.txt moves down one row; the delete prompt naming "c.txt"
	 * shows the tick followed the file, not the row position.
	 */
	@Test
	public void aTickStaysOnItsFileWhenTheFolderIsListedAgain() throws Exception {
		FileLister lister = open(folder("tick", "b.txt=B", "c.txt=C"));

		select(lister, "c.txt");
		Shadows.shadowOf(lister).clickMenuItem(R.id.menu_new_folder);
		type(dialog(), R.id.new_dir_et, "a-new");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("a-new", "b.txt", "c.txt"), TestApp.rows(lister));
		tool(lister, R.id.toolbar_file_delete);
		assertTrue(texts(dialog()).contains(str(R.string.delete_confirm_one, "c.txt")));
	}

	@Test
	public void detailsOfOneFolderAndOfASelection() throws Exception {
		FileLister lister = open(folder("det", "d/a.txt=12345", "d/e/b.txt=123", "f.txt=12"));

		select(lister, "d");
		tool(lister, R.id.toolbar_file_detail);
		// "d" holds a.txt (5 bytes) and e/b.txt (3 bytes), so the dialog reports 2 and 1 in the
		// contains line and 8 B in total.
		awaitDialog(str(R.string.detail_contains) + ": " + str(R.string.detail_contains_value, 2, 1));
		assertTrue(texts(dialog()).toString().contains("(8 B)"));

		// "d" is still ticked, so the second details dialog covers both: 8 bytes in "d" plus 2 in
		// f.txt gives the 10 B checked.
		select(lister, "f.txt");
		tool(lister, R.id.toolbar_file_detail);
		awaitDialog("(10 B)");
		assertTrue(texts(dialog()).toString().contains(str(R.string.detail_selected_value, 2, 1, 1)));
	}

	@Test
	public void addToFavourites() throws Exception {
		File dir = folder("fav", "d/a.txt=A");
		FileLister lister = open(dir);

		select(lister, "d");
		tool(lister, R.id.toolbar_file_favorite);

		List<String> paths = new ArrayList<String>();
		// The bookmark is added without a background job, so it and its toast are checked at once,
		// with no waiting.
		for (Bookmark b : FeBookmarkMgr.getBookmarks())
			paths.add(b.getPath());
		assertTrue(paths.contains(new File(dir, "d").getPath()));
		assertEquals(str(R.string.add_favorite_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openAFileOpenWithAndFindHandler() throws Exception {
		File dir = folder("open", "p.jpg=J", "notes.qqq=Q");
		FileLister lister = open(dir);

		// Clicking a file opens it with ACTION_VIEW; the MIME type comes from the ".jpg"
		// extension.
		TestApp.click(lister, "p.jpg");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		assertEquals(Uri.fromFile(new File(dir, "p.jpg")), view.getData());

		select(lister, "notes.qqq");
		tool(lister, R.id.toolbar_file_openwith);
		// Picks the first type in the Open With list; the started intent wraps the real view
		// intent in EXTRA_INTENT, which carries the chosen type.
		clickRow(dialog().getListView(), 0); // text
		Intent inner = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/*", inner.getType());
		assertEquals(Uri.fromFile(new File(dir, "notes.qqq")), inner.getData());

		select(lister, "notes.qqq");
		tool(lister, R.id.toolbar_file_search_handler);
		// The search uses the file's extension, here "qqq".
		assertEquals("market://search?q=qqq", started().getDataString());
	}

	@Test
	public void permissionsOnTheRootPage() throws Exception {
		File f = new File(folder("perm", "f.txt=F"), "f.txt");
		// Starts from rw-r--r--, so group read is ticked and group write is not when the dialog
		// opens.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
		// Root access must be on for the permission button to be offered.
		new FileExpertSettings(RuntimeEnvironment.getApplication()).enableRootAccess(true);
		FileLister lister = open(f.getParentFile());

		select(lister, "f.txt");
		tool(lister, R.id.toolbar_file_set_permission);
		AlertDialog d = dialog();
		assertTrue(((CheckBox) d.findViewById(R.id.group_r)).isChecked());
		assertFalse(((CheckBox) d.findViewById(R.id.group_w)).isChecked());
		((CheckBox) d.findViewById(R.id.user_x)).setChecked(true);
		((CheckBox) d.findViewById(R.id.all_r)).setChecked(false);
		// Ticking user execute and clearing other read turns rw-r--r-- into rwxr-----, which is
		// what the file ends up with.
		press(d, DialogInterface.BUTTON_POSITIVE);

		assertEquals("rwxr-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
	}

	@Test
	public void setAsWallpaper() throws Exception {
		File dir = folder("wall");
		FileOutputStream out = new FileOutputStream(new File(dir, "p.png"));
		// Writes a real 4 by 4 PNG so the wallpaper job has an image it can decode.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		FileLister lister = open(dir);

		select(lister, "p.png");
		tool(lister, R.id.toolbar_image_set_as_wallpaper);

		awaitToast(str(R.string.operate_ok));
	}

	@Test
	public void unzipWithPasswordAndNameEncoding() throws Exception {
		File dir = folder("unzip");
		Files.write(new File(dir, "secret.zip").toPath(),
				encryptedZip("s3cret", Charset.forName("GBK"), "资料/说明.txt", "内容"));
		FileLister lister = open(dir);

		select(lister, "secret.zip");
		tool(lister, R.id.toolbar_file_unzip);
		AlertDialog d = dialog();
		String dest = new File(dir, "secret").getPath();
		// The suggested destination is a folder named after the archive without its ".zip", beside
		// it.
		assertEquals(dest, ((TextView) d.findViewById(R.id.decompress_path)).getText().toString());
		type(d, R.id.decompress_password, "s3cret");
		((Spinner) d.findViewById(R.id.decompress_encoding)).setSelection(1); // GBK
		press(d, DialogInterface.BUTTON_POSITIVE);
		// The same success text is also posted as the latest notification.
		awaitToast(str(R.string.unzip_ok, dest));

		// The name, stored in GBK, only comes out as these characters because GBK was chosen; the
		// data itself was written in UTF-8.
		assertEquals("内容", read(new File(dir, "secret/资料/说明.txt")));
		List<Notification> shown = Shadows.shadowOf((NotificationManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(str(R.string.unzip_ok, dest), shown.get(shown.size() - 1).extras
				.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void fileDialogChoosesTheUnzipDestination() throws Exception {
		File dir = folder("dest", "out");
		zip(new File(dir, "a.zip"), "in/x.txt", "xx");
		FileLister lister = open(dir);

		select(lister, "a.zip");
		tool(lister, R.id.toolbar_file_unzip);
		AlertDialog d = dialog();
		// The browse button starts FileDialog; the folder chosen there is written back into the
		// unzip dialog that is still open.
		d.findViewById(R.id.decompress_browse).performClick();
		chooseInFileDialog("out");
		String dest = new File(dir, "out").getPath();
		assertEquals(dest, ((TextView) d.findViewById(R.id.decompress_path)).getText().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);
		awaitToast(str(R.string.unzip_ok, dest));

		// The entry's own folder "in" is kept under the chosen destination.
		assertEquals("xx", read(new File(dir, "out/in/x.txt")));
	}

	@Test
	public void browseARarAndExtractFromIt() throws Exception {
		File dir = folder("rar");
		// The archive bytes are decoded from the RAR constant and written as a real file.
		Files.write(new File(dir, "s.rar").toPath(), Base64.decode(RAR, Base64.DEFAULT));
		FileLister lister = open(dir);

		// Clicking a RAR opens it as a folder; its entries are listed like files, and "docs" can
		// be entered.
		TestApp.click(lister, "s.rar");
		assertEquals(Arrays.asList("docs", "top.txt"), TestApp.rows(lister));
		TestApp.click(lister, "docs");
		assertEquals(Arrays.asList("readme.txt"), TestApp.rows(lister));

		select(lister, "readme.txt");
		tool(lister, R.id.toolbar_rar_extract);
		// Extraction runs in DecompressDlgActivity, started by intent, so the test builds it from
		// that intent.
		Robolectric.buildActivity(DecompressDlgActivity.class, started()).setup();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		awaitToast(str(R.string.unzip_ok, new File(dir, "s").getPath()));

		// Only the ticked entry is written, straight under "s" without its "docs" folder, so "s"
		// holds exactly one file.
		assertEquals("hello rar\n", read(new File(dir, "s/readme.txt")));
		assertEquals(1, new File(dir, "s").list().length);
	}

	@Test
	public void anArchiveWithEncryptedNamesAsksItsPasswordAgainAfterAWrongOne() throws Exception {
		File dir = folder("hp");
		Files.copy(new File("src/test/data/encrypted-names.rar").toPath(), new File(dir, "e.rar").toPath());
		FileLister lister = open(dir);

		// The archive's names are encrypted too, so even listing it first asks for the password.
		TestApp.click(lister, "e.rar");
		givePassword("wrong");
		awaitToast(str(R.string.rar_open_failed));
		// After a wrong password the page stays on the folder holding the archive.
		assertEquals(dir.getPath(), TestApp.path(lister));

		TestApp.click(lister, "e.rar");
		givePassword("s3cret");
		assertEquals(Arrays.asList("docs", "plan.txt"), TestApp.rows(lister));

		// extracting asks the password too: without it nothing is written
		select(lister, "plan.txt");
		tool(lister, R.id.toolbar_rar_extract);
		Intent extract = started();
		Robolectric.buildActivity(DecompressDlgActivity.class, extract).setup();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Pressing OK with no password fails the extraction with a password error.
		awaitToast(str(R.string.unzip_failed, str(R.string.unzip_err_password)));
		// The same intent is used again to build a fresh dialog, this time with the password
		// typed.
		Robolectric.buildActivity(DecompressDlgActivity.class, extract).setup();
		type(dialog(), R.id.decompress_password, "s3cret");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		awaitToast(str(R.string.unzip_ok, new File(dir, "e").getPath()));
		assertEquals("the secret plan\n", read(new File(dir, "e/plan.txt")));
	}

	/** Answers the archive's password dialog. */
	private static void givePassword(String password) throws Exception {
		AlertDialog d = awaitDialog(str(R.string.rar_password_needed));
		((TextView) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0)).setText(password);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void installApkAndInstallAllGiveTheApksToTheInstaller() throws Exception {
		File dir = folder("apk", "a.apk=A", "b.apk=B", "c.txt=C");
		FileLister lister = open(dir);

		// With one APK ticked, Install starts the package installer for that file.
		select(lister, "a.apk");
		tool(lister, R.id.toolbar_apk_install);
		Intent install = started();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(new File(dir, "a.apk")), install.getData());

		// Ticks a.apk again so the toolbar shows, then Select All ticks all three files.
		select(lister, "a.apk");
		tool(lister, R.id.toolbar_file_selectall);
		tool(lister, R.id.toolbar_file_install_all_apk);
		List<Uri> uris = new ArrayList<Uri>();
		// Takes every started intent off the queue; only the two APKs get one, and c.txt is
		// skipped.
		for (Intent i; (i = started()) != null;)
			uris.add(i.getData());
		assertEquals(2, uris.size());
		assertTrue(uris.contains(Uri.fromFile(new File(dir, "b.apk"))));
	}

	@Test
	public void silentInstallReportsTheFailureWhenPmIsMissing() throws Exception {
		// Silent install is turned on, so no installer screen is expected.
		new FileExpertSettings(RuntimeEnvironment.getApplication()).setSlientInstallApk(true);
		FileLister lister = open(folder("silent", "a.apk=A"));

		select(lister, "a.apk");
		tool(lister, R.id.toolbar_apk_install);

		// The result toast is given 0 and 1 as its arguments, and no activity is started.
		awaitToast(str(R.string.install_result, 0, 1));
		assertEquals(null, started());
	}

	@Test
	public void saveToFromAShareIntent() throws Exception {
		File dir = folder("share", "a.txt=A");
		folder("inbox");
		// Builds the share intent by hand, aimed at FileDialogActivity, as if another app had
		// shared a.txt.
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dir, "a.txt")))
				.setClassName(RuntimeEnvironment.getApplication(), FileDialogActivity.class.getName());

		FileDialogActivity saveTo = Robolectric.buildActivity(FileDialogActivity.class, share).setup()
				.get();
		clickFolder(dialog(), "inbox");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		assertEquals("A", read(new File(TestApp.storage(), "inbox/a.txt")));
		assertEquals(str(R.string.operate_ok), ShadowToast.getTextOfLatestToast());
		// After saving, the activity finishes itself.
		assertTrue(saveTo.isFinishing());
	}

	@Test
	public void folderActions() throws Exception {
		File dir = folder("folder", "d", "a.txt=A");
		FileLister lister = open(dir);
		String d = new File(dir, "d").getPath();

		select(lister, "d");
		tool(lister, R.id.toolbar_file_create_shortcut);
		// The shortcut goes out as a launcher broadcast; its inner intent carries the type and the
		// folder path.
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("startFolder", target.getStringExtra("FileExpertShortcutIntentType"));
		assertEquals(d, target.getStringExtra("PATH"));

		select(lister, "d");
		// The same button toggles: the first press writes .nomedia and says a reboot is needed,
		// the second removes it.
		tool(lister, R.id.toolbar_file_disable_media_pic);
		assertTrue(new File(d, ".nomedia").isFile());
		assertTrue(texts(dialog()).contains(str(R.string.reboot_requ)));
		select(lister, "d");
		tool(lister, R.id.toolbar_file_disable_media_pic);
		assertFalse(new File(d, ".nomedia").exists());

		select(lister, "d");
		tool(lister, R.id.toolbar_file_default_sharing_dir);
		assertEquals(d, FeApp.getSettings().getDefaultSharingDir());

		// Taken before Select All so the same page's selection can be read after it.
		LegacyDataProviderBase page = (LegacyDataProviderBase) lister.getCurrentProvider();
		select(lister, "d");
		tool(lister, R.id.toolbar_file_selectall);
		// Select All ticks both rows, "d" and a.txt.
		assertEquals(2, page.getMulResult().size());
		tool(lister, R.id.toolbar_file_cancel);
		// Cancel clears the selection and hides the toolbar.
		assertTrue(page.getMulResult().isEmpty());
		assertFalse(lister.getCurrentFragment().getView().findViewById(R.id.toolbar).isShown());

		Object tab = lister.getCurrentFragment();
		select(lister, "d");
		// Open in New Tab makes a new fragment showing "d" and switches the page to it.
		tool(lister, R.id.toolbar_file_open_in_new_tab);
		assertTrue(lister.getCurrentFragment() != tab);
		assertEquals(d, TestApp.path(lister));
	}

	// the rules the jobs rest on

	static List<String> entries(File zip) throws Exception {
		// Names are sorted so tests can compare entries without relying on the order in the
		// archive.
		List<String> names = new ArrayList<String>();
		ZipFile zf = new ZipFile(zip);
		for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();)
			names.add(e.nextElement().getName());
		zf.close();
		Collections.sort(names);
		return names;
	}

	private static void paste(FileLister lister, String into, int button) throws Exception {
		// Enters the target folder and pastes. A button of 0 means no overwrite question is
		// expected, so none is answered.
		TestApp.click(lister, into);
		tool(lister, R.id.toolbar_paste_paste);
		if (button != 0)
			press(awaitDialog(str(R.string.overwrite)), button);
	}

	@Test
	public void overwriteChoiceSkipOverwriteForAllAndCancel() throws Exception {
		File dir = folder("choice", "a.txt=new a", "b.txt=new b", "t/a.txt=old a", "t/b.txt=old b");
		FileLister lister = open(dir);

		// skip: the cut leaves both files as they were
		select(lister, "a.txt");
		tool(lister, R.id.toolbar_file_cut);
		// Neutral skips: the cut moves nothing, so both the target and the source keep their text.
		paste(lister, "t", DialogInterface.BUTTON_NEUTRAL);
		awaitToast(str(R.string.operate_ok));
		assertEquals("old a", read(new File(dir, "t/a.txt")));
		assertEquals("new a", read(new File(dir, "a.txt")));

		// cancel stops the paste
		lister.onBackPressed();
		ShadowToast.reset();
		select(lister, "b.txt");
		tool(lister, R.id.toolbar_file_copy);
		// Negative cancels the whole paste; the paste board empties and "t/b.txt" is left
		// untouched.
		paste(lister, "t", DialogInterface.BUTTON_NEGATIVE);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return FileOperator.getPasteBoard().isEmpty();
			}
		});
		assertEquals("old b", read(new File(dir, "t/b.txt")));

		// overwrite, for all: asked once
		lister.onBackPressed();
		ShadowToast.reset();
		select(lister, "a.txt");
		select(lister, "b.txt");
		tool(lister, R.id.toolbar_file_copy);
		TestApp.click(lister, "t");
		tool(lister, R.id.toolbar_paste_paste);
		AlertDialog ask = awaitDialog(str(R.string.overwrite));
		ArrayList<View> forAll = new ArrayList<View>();
		ask.getWindow().getDecorView().findViewsWithText(forAll, str(R.string.apply_to_all),
				View.FIND_VIEWS_WITH_TEXT);
		((CheckBox) forAll.get(0)).setChecked(true);
		press(ask, DialogInterface.BUTTON_POSITIVE);
		awaitToast(str(R.string.operate_ok));
		assertEquals("new a", read(new File(dir, "t/a.txt")));
		assertEquals("new b", read(new File(dir, "t/b.txt")));
		int asked = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			asked += texts(d).contains(str(R.string.overwrite)) ? 1 : 0;
		// One question each from skip, cancel and the apply-to-all paste gives 3, even though the
		// last paste had two clashes.
		assertEquals(3, asked);
	}

	@Test
	public void aSourceThatCannotBeReadLeavesNoTargetFile() throws Exception {
		File dir = folder("gone", "a.txt=A", "dst");
		FileLister lister = open(dir);

		select(lister, "a.txt");
		tool(lister, R.id.toolbar_file_copy);
		// The source is removed between copy and paste, so the copy cannot read it.
		new File(dir, "a.txt").delete();
		paste(lister, "dst", 0);
		awaitToast(str(R.string.operate_failed));
		// The failed copy leaves no empty or partial file in the target.
		assertFalse(new File(dir, "dst/a.txt").exists());
	}

	@Test
	public void pastingIntoItselfIsRefusedAndInPlaceGetsAFreeName() throws Exception {
		File dir = folder("self", "d/a.txt=A");
		FileLister lister = open(dir);

		select(lister, "d");
		tool(lister, R.id.toolbar_file_copy);
		// Pasting "d" into "d" itself is refused, and the folder keeps only a.txt.
		paste(lister, "d", 0);
		awaitToast(str(R.string.paste_into_itself));
		assertEquals(Arrays.asList("a.txt"), TestApp.rows(lister));

		ShadowToast.reset();
		select(lister, "a.txt");
		tool(lister, R.id.toolbar_file_copy);
		// Copying a.txt back into the same folder picks the free name "a (1).txt".
		tool(lister, R.id.toolbar_paste_paste);
		awaitToast(str(R.string.operate_ok));
		assertEquals(Arrays.asList("a (1).txt", "a.txt"), TestApp.rows(lister));

		ShadowToast.reset();
		select(lister, "a.txt");
		tool(lister, R.id.toolbar_file_cut);
		// Cutting and pasting in the same folder leaves the file where it was, with its text
		// unchanged.
		tool(lister, R.id.toolbar_paste_paste);
		awaitToast(str(R.string.operate_ok));
		assertEquals("A", read(new File(dir, "d/a.txt")));
	}

	@Test
	public void renameChecksTheNameThenRenames() throws Exception {
		File dir = folder("names", "A.txt=upper", "a.txt=lower");
		FileLister lister = open(dir);

		select(lister, "A.txt");
		// "", "x/y" and "b|c" fail the name check, and "a.txt" is taken by the other file. Only
		// "b.txt" renames A.txt.
		for (String name : new String[] { "", "x/y", "b|c", "a.txt", "b.txt" }) {
			tool(lister, R.id.toolbar_file_rename);
			type(dialog(), R.id.new_dir_et, name);
			press(dialog(), DialogInterface.BUTTON_POSITIVE);
			if (!name.equals("b.txt"))
				assertTrue(name, texts(dialog()).contains(str(name.equals("a.txt")
						? R.string.create_file_exist : R.string.wrong_file_name)));
		}
		assertEquals(Arrays.asList("a.txt", "b.txt"), TestApp.rows(lister));
		assertEquals("upper", read(new File(dir, "b.txt")));
	}

	@Test
	public void deleteRemovesFoldersWithAllTheyHold() throws Exception {
		// Includes a hidden file, nested folders and a folder holding only an empty folder, so the
		// delete must remove every kind.
		File dir = folder("rdel", "d/.hidden=h", "d/e/f/g.txt=g", "d/empty/inner", "x.txt=x");
		FileLister lister = open(dir);

		select(lister, "d");
		select(lister, "x.txt");
		tool(lister, R.id.toolbar_file_delete);
		// Two ticked rows give the plural prompt with the count 2.
		assertTrue(texts(dialog()).contains(str(R.string.delete_confirm_many, 2)));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		awaitToast(str(R.string.operate_ok));

		// Everything ticked is gone, so the test folder ends up empty.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void zipEntryNamesAreRelativeAndNamesAreChecked() throws Exception {
		File dir = folder("zipnames", "g/sub/h.txt=H", "g/empty", "g.zip=taken", "k.txt=K");
		FileLister lister = open(dir);

		select(lister, "g");
		// Zip Each names the archive after the folder; "g.zip" already exists, so "g (1).zip" is
		// made and the old file is left alone.
		tool(lister, R.id.toolbar_file_batch_each_zip);
		awaitToast(str(R.string.operate_ok));
		// Entry names start at the zipped folder's name, not at the storage root, and the empty
		// folder is stored as "g/empty/".
		assertEquals(Arrays.asList("g/empty/", "g/sub/h.txt"), entries(new File(dir, "g (1).zip")));
		assertEquals("taken", read(new File(dir, "g.zip")));

		select(lister, "g");
		select(lister, "k.txt");
		// "a/b" fails the name check and "g" counts as taken. Only "both" goes on to make
		// both.zip.
		for (String name : new String[] { "a/b", "g", "both" }) {
			tool(lister, R.id.toolbar_file_zip);
			type(dialog(), R.id.new_dir_et, name);
			ShadowToast.reset();
			press(dialog(), DialogInterface.BUTTON_POSITIVE);
			if (!name.equals("both"))
				assertTrue(name, texts(dialog()).contains(str(name.equals("g") ? R.string.create_file_exist
						: R.string.wrong_file_name)));
		}
		awaitToast(str(R.string.operate_ok));
		// The archive holds the folder's entries beside k.txt at the top level.
		assertEquals(Arrays.asList("g/empty/", "g/sub/h.txt", "k.txt"), entries(new File(dir, "both.zip")));
	}

	@Test
	public void unzipRefusesAWrongPasswordAndNamesThatLeaveTheFolder() throws Exception {
		File dir = folder("refuse");
		File secret = new File(dir, "secret.zip");
		Files.write(secret.toPath(), encryptedZip("right", Charset.forName("UTF-8"),
				"s.txt", "S"));
		File evil = new File(dir, "evil.zip");
		zip(evil, "../escaped.txt", "E", "ok.txt", "O");
		FileLister lister = open(dir);

		File out = new File(dir, "out");
		// Called directly, without the dialog, to extract into "out" with the wrong password.
		DecompressDlg.startDecompress(lister, secret, null, null, out.getPath(), "wrong", "UTF-8");
		awaitToast(str(R.string.unzip_failed, str(R.string.unzip_err_password)));
		// The wrong password writes nothing, so s.txt does not exist.
		assertFalse(new File(out, "s.txt").exists());

		// The entry "../escaped.txt" would land outside "out"; it is not written there, while
		// ok.txt is still extracted and the job reports success.
		DecompressDlg.startDecompress(lister, evil, null, null, out.getPath(), "", "UTF-8");
		awaitToast(str(R.string.unzip_ok, out.getPath()));
		assertEquals("O", read(new File(out, "ok.txt")));
		assertFalse(new File(dir, "escaped.txt").exists());
	}

	@Test
	public void aCutAskingToOverwriteStaysACutWhileACopyIsPasted() throws Exception {
		final File dir = folder("cutcopy", "a.txt=new a", "b.txt=new b", "c.txt=C", "t/a.txt=old a",
				"t/b.txt=old b", "u");
		FileLister lister = open(dir);

		select(lister, "a.txt");
		select(lister, "b.txt");
		tool(lister, R.id.toolbar_file_cut);
		// The cut clashes with both files in "t", so its overwrite question stays open while the
		// test goes on.
		paste(lister, "t", 0);
		AlertDialog ask = awaitDialog(str(R.string.overwrite));
		lister.onBackPressed();
		select(lister, "c.txt");
		tool(lister, R.id.toolbar_file_copy);
		// A copy into "u" has no clash, so it pastes and toasts even while the cut still waits.
		paste(lister, "u", 0);
		ArrayList<View> forAll = new ArrayList<View>();
		ask.getWindow().getDecorView().findViewsWithText(forAll, str(R.string.apply_to_all),
				View.FIND_VIEWS_WITH_TEXT);
		((CheckBox) forAll.get(0)).setChecked(true);
		// Answering Yes for all finally lets the cut finish. That makes two toasts since the reset
		// in emptyClipboard: one from the copy and one from the cut.
		press(ask, DialogInterface.BUTTON_POSITIVE);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() == 2;
			}
		});
		assertEquals(str(R.string.operate_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("new a", read(new File(dir, "t/a.txt")));
		assertEquals("new b", read(new File(dir, "t/b.txt")));
		assertEquals("C", read(new File(dir, "u/c.txt")));
		String[] left = dir.list();
		Arrays.sort(left);
		// The cut removed a.txt and b.txt from the folder, while the copied c.txt is still there.
		assertEquals(Arrays.asList("c.txt", "t", "u"), Arrays.asList(left));
	}
}
