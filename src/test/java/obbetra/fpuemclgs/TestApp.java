/*
 * Helpers shared by the tests: mounting the emulated storage, writing small files, starting the
 * main screen on a folder, and reading or driving the list of the page it shows. A folder is
 * opened with the same extras a startFolder shortcut carries; with a null folder none are set and
 * the app picks its own. Every list read idles the main looper first so pending refreshes have
 * landed, and rows are rebuilt through the adapter with no recycled view, so what is read reflects
 * the adapter's data rather than what was laid out earlier.
 */
package obbetra.fpuemclgs;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests share: a mounted storage, the main screen started on a folder, and reading its
 * rows the way the screen shows them.
 */
public class TestApp {

	public static File storage() {
		// Marks storage as mounted on every call, so any test can call this first without other
		// setup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		return dir;
	}

	public static File write(File file, String text) throws IOException {
		// Parents are created first, so nested names such as "sub/c.txt" work; the text is written
		// as UTF-8 and replaces any earlier content.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	public static ActivityController<FileLister> controller(String folder) {
		storage();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileLister.class);
		if (folder != null) {
			intent.putExtra("FileExpertShortcutIntentType", "startFolder");
			intent.putExtra("PATH", folder);
		}
		// setup() runs the activity up to resumed and visible; the controller is returned so a
		// test can drive the rest of its lifecycle, as in pause, stop and destroy.
		return Robolectric.buildActivity(FileLister.class, intent).setup();
	}

	public static FileLister start(String folder) {
		return controller(folder).get();
	}

	public static AbsListView list(FileLister lister) {
		ShadowLooper.idleMainLooper();
		return (AbsListView) lister.getCurrentFragment().getView().findViewById(R.id.file_list);
	}

	public static View row(FileLister lister, int pos) {
		AbsListView list = list(lister);
		return list.getAdapter().getView(pos, null, list);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static List<String> rows(FileLister lister) {
		AbsListView list = list(lister);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(text(row(lister, i), R.id.tv_name));
		return names;
	}

	public static int indexOf(FileLister lister, String name) {
		// Gives -1 when no row has that name; click and longClick then ask the adapter for row -1,
		// so pass a name the page shows.
		return rows(lister).indexOf(name);
	}

	public static void click(FileLister lister, String name) {
		AbsListView list = list(lister);
		int pos = indexOf(lister, name);
		list.performItemClick(row(lister, pos), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	public static String path(FileLister lister) {
		return text(lister.getCurrentFragment().getView(), R.id.path_bar);
	}

	/** Long-presses the row named name: on the list pages that selects it. */
	public static void longClick(FileLister lister, String name) {
		AbsListView list = list(lister);
		int pos = indexOf(lister, name);
		// Calls the long-click listener directly, passing pos as both position and id, instead of
		// simulating a touch.
		list.getOnItemLongClickListener().onItemLongClick(list, row(lister, pos), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the button id of the toolbar of the page shown. */
	public static void toolbar(FileLister lister, int id) {
		// Idling before the click lets a toolbar that a selection just brought up appear first.
		ShadowLooper.idleMainLooper();
		lister.getCurrentFragment().getToolbar().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the tools tab (the last tab) and clicks its row named tool. */
	public static void tool(FileLister lister, int tool) {
		ViewGroup tabs = (ViewGroup) lister.findViewById(R.id.tab_bar);
		// The tools tab is taken to be the last child of the tab bar.
		tabs.getChildAt(tabs.getChildCount() - 1).performClick();
		click(lister, lister.getString(tool));
	}
}
