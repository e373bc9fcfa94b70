package obbetra.fpuemclgs.dataprovider.network;

import static obbetra.fpuemclgs.settings.SettingsUi.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.holoeverywhere.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * The main screen as the tests of network places, cloud drives and Bluetooth work it.
 */
public class PlacesUi {

	public static final int FOLDERS = 1;
	public static final int TOOLS = 2;

	/** Idles the main looper until done holds (the workers run on their own threads). */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; dialog: " + texts());
			Thread.sleep(10);
		}
	}

	/**
	 * Copies (or cuts) the row name of this tab, then pastes it on tab to and waits for the end
	 * (the clipboard is released then).
	 */
	public static void paste(FileLister lister, String name, boolean cut, int to) throws Exception {
		select(lister, name);
		toolbar(lister, cut ? R.id.toolbar_file_cut : R.id.toolbar_file_copy);
		tab(lister, to);
		toolbar(lister, R.id.toolbar_paste_paste);
		waitFor(() -> FileOperator.getPasteBoard().isEmpty());
	}

	/** Renames the row from through the toolbar and waits for the list to show it. */
	public static void rename(FileLister lister, String from, String to) throws Exception {
		select(lister, from);
		toolbar(lister, R.id.toolbar_file_rename);
		AlertDialog d = dialog();
		type(d, R.id.new_dir_et, to);
		press(d, android.content.DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shown(lister).contains(to));
	}

	/** The rows as shown, read without running the looper (a refresh may be posted). */
	public static List<String> shown(FileLister lister) {
		AbsListView list = (AbsListView) lister.getCurrentFragment().getView().findViewById(
				R.id.file_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(TestApp.text(list.getAdapter().getView(i, null, list), R.id.tv_name));
		return names;
	}

	public static void tab(FileLister lister, int index) {
		((LinearLayout) lister.findViewById(R.id.tab_bar)).getChildAt(index).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The tools tab, then its row title. */
	public static void tool(FileLister lister, int title) {
		tab(lister, TOOLS);
		TestApp.click(lister, lister.getString(title));
	}

	/** Ticks the row's check box. */
	public static void select(FileLister lister, String name) {
		int pos = TestApp.indexOf(lister, name);
		if (pos < 0)
			throw new AssertionError("no row " + name + " in " + TestApp.rows(lister));
		TestApp.row(lister, pos).findViewById(R.id.ctv_sel).performClick();
		ShadowLooper.idleMainLooper();
	}

	public static void longPress(FileLister lister, String name) {
		AbsListView list = TestApp.list(lister);
		int pos = TestApp.indexOf(lister, name);
		list.getOnItemLongClickListener().onItemLongClick(list, TestApp.row(lister, pos), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	public static void toolbar(FileLister lister, int id) {
		ShadowLooper.idleMainLooper();
		View button = lister.getCurrentFragment().getToolbar().findViewById(id);
		if (button == null)
			throw new AssertionError("no toolbar button " + id);
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	public static AlertDialog dialog() {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	public static void press(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Picks row which of the list dialog shown last. */
	public static void choose(int which) {
		dialog().getListView().performItemClick(null, which, which);
		ShadowLooper.idleMainLooper();
	}

	public static void wifiOn() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
	}
}
