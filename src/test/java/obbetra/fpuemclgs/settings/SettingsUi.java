package obbetra.fpuemclgs.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valvolio.functionswitchcenter.FeFunctionSwitch;
import com.valvolio.inappbuilling.FeIAPUtil;
import com.valvolio.inappbuilling.google.GooglePurchaseHandle;

import java.lang.reflect.Field;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.util.RootShell;

/**
 * Settings screens as the user works them: the screen an activity started, its rows, and the
 * dialog a row opens.
 */
public class SettingsUi {

	/** The main screen, and the settings hub opened from its options menu. */
	public static FileGeneralSetting hub(FileLister lister) {
		shadowOf(lister).clickMenuItem(R.id.menu_settings);
		return open(lister, FileGeneralSetting.class);
	}

	/** The activity from started next, which must be a cls, created and shown. */
	public static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen the row key of screen opens. */
	public static <T extends Activity> T open(PreferenceActivity screen, String key, Class<T> cls) {
		click(screen, key);
		return open(screen, cls);
	}

	/** Taps the row of the preference key. */
	public static void click(PreferenceActivity screen, String key) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	public static String summary(PreferenceActivity screen, String key) {
		CharSequence s = screen.findPreference(key).getSummary();
		return s == null ? null : s.toString();
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** All texts of the dialog shown last, joined by "|". */
	public static String texts() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
	}

	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Picks a row of the list dialog shown last. */
	public static void choose(int row) {
		ListView list = dialog().getListView();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		ShadowLooper.idleMainLooper();
	}

	/** Types text into the field of the edit dialog shown last and presses OK. */
	public static void enter(String text) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.extra_edittext)).setText(text);
		button(AlertDialog.BUTTON_POSITIVE);
	}

	public static void button(int which) {
		dialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Idles the main looper until done is true, for at most five seconds. */
	public static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		if (!done.call())
			throw new AssertionError("timed out");
	}

	/**
	 * Drops what a test leaves in static state beyond its app: the market handles made at start
	 * and the root switch.
	 */
	public static void reset() throws Exception {
		FeIAPUtil.destroyPurchaseHandle();
		GooglePurchaseHandle.mBillingSupported = false;
		GooglePurchaseHandle.mSubscriptionsSupport = false;
		FeFunctionSwitch.resetFunction();
		Field root = RootShell.class.getDeclaredField("sRootEnabled");
		root.setAccessible(true);
		root.set(null, null);
	}

	/** Opens the tools tab and taps its row name. */
	public static void tool(FileLister lister, int name) {
		((ViewGroup) lister.findViewById(R.id.tab_bar)).getChildAt(2).performClick();
		ShadowLooper.idleMainLooper();
		TestApp.click(lister, lister.getString(name));
	}
}
