/*
 * Tests of tagging and favourites that drive the running main screen the way a user would: each
 * builds a folder of small files under the emulated storage, starts the main screen on it, selects
 * rows by long-press, presses toolbar buttons and answers the dialogs that follow. Results are
 * checked twice, on the rows the screen shows and in TagManager's store. Some tests seed tags
 * straight into the store with tag() so only the step under test goes through dialogs. The dialog
 * helpers idle the main looper before reading and after clicking, so posted work has run before
 * the next step. The user rating in FeFunctionSwitch is static state shared across tests, so the
 * one test that changes it puts "free" back in a finally block.
 */
package obbetra.fpuemclgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvolio.functionswitchcenter.FeFunctionSwitch;
import com.valvolio.tag.DAOTag;
import com.valvolio.tag.DAOTagFiles;
import com.valvolio.tag.TagManager;
import com.valvolio.tag.VOTag;
import com.valvolio.tag.VOTagFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Tags and favourites, as reached from the folder page's toolbar and the tools tab.
 */
@RunWith(FeTestRunner.class)
public class TagFavTest {

	/**
	 * Each file holds its own name as text; a name with a slash such as "sub/c.txt" also makes the
	 * subfolder, since write creates parent folders. With no names given, the folder itself is not
	 * created here.
	 */
	private static File folder(String... names) throws Exception {
		File dir = new File(TestApp.storage(), "tagme");
		for (String name : names)
			TestApp.write(new File(dir, name), name);
		return dir;
	}

	/**
	 * Idles first so a dialog opened from posted work exists; it returns the latest dialog shown,
	 * so call it right after the step that opens the one wanted.
	 */
	static Dialog dialog() {
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The cast means this only works on the holoeverywhere AlertDialog; idling afterwards lets the
	 * follow-up (the next dialog, a list refresh) happen before the caller looks.
	 */
	static void button(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void clickItem(AdapterView<?> view, int pos) {
		// A fresh row view is built for pos and pos serves as both position and id, which is what
		// the list's click listener receives.
		view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	/** All the texts a dialog shows. */
	static String texts(Dialog dialog) {
		StringBuilder out = new StringBuilder();
		// Walks the whole window depth first, so titles, messages and button labels all land in
		// the result, one per line.
		collect(dialog.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Types name, picks colour and presses Create in the new-tag (or edit) dialog. */
	private static void fillTag(String name, int colour) {
		Dialog d = dialog();
		((TextView) d.findViewById(R.id.tag_dialog_new_edittext)).setText(name);
		// A negative colour leaves the grid untouched, so the dialog keeps the colour it opened
		// with; otherwise the number is a position in the colour grid.
		if (colour >= 0)
			clickItem((AdapterView<?>) d.findViewById(R.id.tag_dialog_new_gridview), colour);
		button(d, DialogInterface.BUTTON_POSITIVE);
	}

	private static List<String> tagged(String tag) {
		// Collects the files of every tag with that exact name; an unknown name gives an empty
		// list rather than an error.
		List<String> names = new ArrayList<String>();
		for (VOTag t : TagManager.getAllTags())
			if (t.getName().equals(tag))
				for (VOTagFiles f : TagManager.getTagFilesByTagId(t.getId()))
					names.add(f.getName());
		return names;
	}

	@Test
	public void tagsSeveralFilesUnderANewColouredTag() throws Exception {
		// Only a.txt and b.txt are selected; c.txt must stay out of the tag.
		FileLister lister = TestApp.start(folder("a.txt", "b.txt", "c.txt").getPath());
		TestApp.longClick(lister, "a.txt");
		TestApp.longClick(lister, "b.txt");
		TestApp.toolbar(lister, R.id.toolbar_file_tag);

		fillTag("Work", 5);
		// the tag list follows for the same files; its row adds them
		clickItem((AdapterView<?>) dialog().findViewById(R.id.tag_list), 0);

		// With an empty store before the test, the new tag is the only one, and its grid position
		// 5 is saved as its colour id.
		VOTag tag = TagManager.getAllTags().get(0);
		assertEquals("Work", tag.getName());
		assertEquals(5, tag.getColorId());
		assertEquals(Arrays.asList("a.txt", "b.txt"), tagged("Work"));
	}

	/** A tag made for a test, with the files given (paths under dir). */
	private static int tag(String name, int colour, File dir, String... files) {
		// The id is found by scanning names after the insert; it stays -1 if the name never
		// appears, and with duplicate names the last match wins.
		new DAOTag(FileLister.getInstance()).addTagToDB(name, colour);
		int id = -1;
		for (VOTag t : TagManager.getAllTags())
			if (t.getName().equals(name))
				id = t.getId();
		for (String f : files)
			TagManager.addFileToDB(id, f, new File(dir, f).getPath(), 1);
		return id;
	}

	@Test
	public void aFreeUserWithThreeTagsGetsThePurchaseOffer() throws Exception {
		File dir = folder("a.txt");
		FileLister lister = TestApp.start(dir.getPath());
		// Three tags already exist, which is the free limit checked at the end of
		// theTagLimitFollowsTheUserLevel, so the new-tag button shows the purchase tip instead of
		// the create dialog.
		tag("One", 1, dir);
		tag("Two", 2, dir);
		tag("Three", 3, dir);
		TestApp.longClick(lister, "a.txt");
		TestApp.toolbar(lister, R.id.toolbar_file_tag);
		dialog().findViewById(R.id.new_tag).performClick();

		assertTrue(texts(dialog()).contains(lister.getString(R.string.fe_tag_tip)));
		assertEquals(3, TagManager.getAllTags().size());
	}

	@Test
	public void tagListShowsColoursAndCounts() throws Exception {
		File dir = folder("a.txt", "b.txt");
		FileLister lister = TestApp.start(dir.getPath());
		tag("Work", 7, dir, "a.txt", "b.txt");
		tag("Home", 0, dir);
		TestApp.tool(lister, R.string.tag_list);

		// Home is expected before Work although Work was created first, so row 1 is Work.
		assertEquals(Arrays.asList("Home", "Work"), TestApp.rows(lister));
		View work = TestApp.row(lister, 1);
		assertEquals("2 files", TestApp.text(work, R.id.tv_file_info));
		Bitmap swatch = ((BitmapDrawable) ((ImageView) work.findViewById(R.id.iv_icon)).getDrawable())
				.getBitmap();
		// the swatch is filled with colour 7 of the palette
		assertTrue(Shadows.shadowOf(swatch).getDescription().contains(
				String.valueOf(Color.parseColor("#b73322"))));
	}

	@Test
	public void aTagShowsItsFilesDropsMissingOnesAndRemovesSelected() throws Exception {
		File dir = folder("a.txt", "b.txt", "gone.txt");
		FileLister lister = TestApp.start(dir.getPath());
		tag("Work", 1, dir, "a.txt", "b.txt", "gone.txt");
		tag("Home", 2, dir, "a.txt");
		// gone.txt is deleted after it was tagged, so the tag page must leave out a path whose
		// file no longer exists.
		new File(dir, "gone.txt").delete();
		TestApp.tool(lister, R.string.tag_list);
		TestApp.click(lister, "Work");

		assertEquals(Arrays.asList("a.txt", "b.txt"), TestApp.rows(lister));
		TestApp.longClick(lister, "a.txt");
		TestApp.toolbar(lister, R.id.toolbar_tag_remove);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);

		assertEquals(Arrays.asList("b.txt"), TestApp.rows(lister));
		assertEquals(Arrays.asList("b.txt"), tagged("Work"));
		// the file stays under its other tag, and on disk
		assertEquals(Arrays.asList("a.txt"), tagged("Home"));
		assertTrue(new File(dir, "a.txt").exists());
	}

	@Test
	public void editsAndDeletesATag() throws Exception {
		File dir = folder("a.txt");
		FileLister lister = TestApp.start(dir.getPath());
		tag("Work", 9, dir, "a.txt");
		tag("Home", 2, dir);
		TestApp.tool(lister, R.string.tag_list);

		TestApp.longClick(lister, "Work");
		TestApp.toolbar(lister, R.id.toolbar_tag_edit);
		// Only the name changes; -1 keeps the colour grid as it opened.
		fillTag("Job", -1);
		assertEquals(Arrays.asList("Home", "Job"), TestApp.rows(lister));
		// Index 0 is still the first tag created, Work renamed to Job, even though the rows list
		// Home first.
		VOTag job = TagManager.getAllTags().get(0);
		// a new name alone keeps the tag's colour
		assertEquals(9, job.getColorId());

		TestApp.longClick(lister, "Job");
		TestApp.toolbar(lister, R.id.toolbar_tag_delete);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Home"), TestApp.rows(lister));
		assertTrue(TagManager.getTagFilesByTagId(job.getId()).isEmpty());
		// Home had no files, so once Job and its file rows are gone a.txt has no tag left.
		assertFalse(TagManager.isFileHasTag(new File(dir, "a.txt").getPath()));
	}

	@Test
	public void favouritesAddListOpenAndRemove() throws Exception {
		File dir = folder("a.txt", "b.txt", "sub/c.txt");
		FileLister lister = TestApp.start(dir.getPath());
		// A folder and two files are selected together, so favourites must accept both kinds.
		TestApp.longClick(lister, "sub");
		TestApp.longClick(lister, "a.txt");
		TestApp.longClick(lister, "b.txt");
		TestApp.toolbar(lister, R.id.toolbar_file_favorite);

		TestApp.tool(lister, R.string.favorites);
		assertEquals(Arrays.asList("sub", "a.txt", "b.txt"), TestApp.rows(lister));
		TestApp.click(lister, "a.txt");
		// Opening a file from favourites starts an ACTION_VIEW activity on its path, whereas a
		// folder (checked below) opens inside the app.
		Intent open = Shadows.shadowOf(lister.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(new File(dir, "a.txt").getPath(), open.getData().getPath());

		TestApp.longClick(lister, "a.txt");
		TestApp.longClick(lister, "b.txt");
		TestApp.toolbar(lister, R.id.toolbar_fav_delete);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("sub"), TestApp.rows(lister));

		TestApp.click(lister, "sub");
		assertEquals(new File(dir, "sub").getPath(), TestApp.path(lister));
		assertEquals(Arrays.asList("c.txt"), TestApp.rows(lister));
	}

	@Test
	public void tagNamesMustBeNewAndNotEmpty() throws Exception {
		File dir = folder("a.txt");
		FileLister lister = TestApp.start(dir.getPath());
		tag("Work", 1, dir);
		tag("Home", 2, dir);

		// Passing null as the second argument asks for a plain new tag with no files to add.
		TagManager.showNewTagDialog(lister, null);
		// A duplicate name is refused with a toast and the create dialog is shown again, which is
		// why the next fillTag finds a dialog.
		fillTag("Work", -1);
		assertEquals(lister.getString(R.string.tag_repeat), ShadowToast.getTextOfLatestToast());
		// the dialog comes again
		fillTag("", -1);
		assertEquals(lister.getString(R.string.input_correct_value), ShadowToast.getTextOfLatestToast());
		assertEquals(2, TagManager.getAllTags().size());

		// Renaming Home to an existing name is refused too, so both names stay as they were, in
		// creation order.
		TagManager.showUpdateDialog(lister, "Home");
		fillTag("Work", -1);
		List<String> names = new ArrayList<String>();
		for (VOTag t : TagManager.getAllTags())
			names.add(t.getName());
		assertEquals(Arrays.asList("Work", "Home"), names);
	}

	@Test
	public void theTagLimitFollowsTheUserLevel() throws Exception {
		File dir = folder("a.txt");
		FileLister lister = TestApp.start(dir.getPath());
		// Ten tags, T0 to T9, each with its own colour position.
		for (int i = 0; i < 10; i++)
			tag("T" + i, i, dir);
		try {
			// At ten tags the professional limit is already reached, so the new-tag call shows the
			// tip instead of the create dialog.
			FeFunctionSwitch.setUserRating("professional");
			assertEquals(10, FeFunctionSwitch.getLimitTagNums());
			TagManager.showNewTagDialog(lister, null);
			assertTrue(texts(dialog()).contains(lister.getString(R.string.fe_tag_tip)));

			// The ultimate rating lets an eleventh tag through.
			FeFunctionSwitch.setUserRating("ultimate");
			TagManager.showNewTagDialog(lister, null);
			fillTag("Eleven", 3);
			assertEquals(11, TagManager.getAllTags().size());
		} finally {
			// Restored even when an assertion fails, so later tests see the free limit of 3.
			FeFunctionSwitch.setUserRating("free");
		}
		assertEquals(3, FeFunctionSwitch.getLimitTagNums());
	}

	@Test
	public void aPathIsTaggedOncePerTagAndOnlyWhenItExists() throws Exception {
		File dir = folder("a.txt");
		String a = new File(dir, "a.txt").getPath();
		FileLister lister = TestApp.start(dir.getPath());
		int work = tag("Work", 1, dir, "a.txt");
		assertEquals(DAOTagFiles.INTERNAL_FILE, TagManager.getTagFileType(a));
		assertEquals(DAOTagFiles.INTERNAL_FILE, TagManager.getTagFileType("file://" + a));
		assertEquals(DAOTagFiles.VFS_FILE, TagManager.getTagFileType("smb://host/share/a.txt"));

		TestApp.longClick(lister, "a.txt");
		TestApp.toolbar(lister, R.id.toolbar_file_tag);
		// a.txt is already under Work; tagging it again through the dialog must not add a second
		// row.
		clickItem((AdapterView<?>) dialog().findViewById(R.id.tag_list), 0);
		assertEquals(1, TagManager.getTagFilesByTagId(work).size());

		// Neither the missing local file nor the smb path shows up in tagged(), unlike a.txt,
		// whose file is on disk.
		TagManager.addFileToDB(work, "none.txt", new File(dir, "none.txt").getPath(), 1);
		TagManager.addFileToDB(work, "x", "smb://host/share/x", 2);
		assertEquals(Arrays.asList("a.txt"), tagged("Work"));
	}

	/** A screen of the app other than the main one. */
	public static class Host extends org.holoeverywhere.app.Activity {
	}

	@Test
	public void anotherScreenTagsWithoutTheMainScreenAndClosesWithTheLastDialog() throws Exception {
		File dir = folder("a.txt");
		ActivityController<FileLister> main = TestApp.controller(dir.getPath());
		// The main screen is finished and destroyed first, so the tag dialogs run on a Host screen
		// alone.
		main.get().finish();
		main.pause().stop().destroy();
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		TagManager.showAddFileToTagDialog(host, new ArrayList<String>(Arrays.asList(new File(dir, "a.txt").getPath())));

		// With no tags yet, the add-file call opens the create dialog first; finishing it must not
		// close the host.
		fillTag("Work", 5);
		assertFalse(host.isFinishing());
		// the tag list follows; its new button opens the create dialog again
		dialog().findViewById(R.id.new_tag).performClick();
		assertFalse(host.isFinishing());
		fillTag("Home", 2);
		assertFalse(host.isFinishing());
		// Picking a row from the tag list adds the file, and only then does the host finish.
		clickItem((AdapterView<?>) dialog().findViewById(R.id.tag_list), 0);
		assertEquals(Arrays.asList("a.txt"), tagged("Work"));
		assertEquals(5, TagManager.getAllTags().get(0).getColorId());
		assertTrue(host.isFinishing());
	}
}
