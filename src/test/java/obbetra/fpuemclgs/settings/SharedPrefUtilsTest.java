package obbetra.fpuemclgs.settings;

import static org.junit.Assert.assertEquals;

import org.holoeverywhere.preference.PreferenceManagerHelper;
import org.holoeverywhere.preference.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import obbetra.fpuemclgs.FeTestRunner;

@RunWith(FeTestRunner.class)
public class SharedPrefUtilsTest {

	@Test
	public void readsStoredValueAndFallsBackOnWrongTypeOrNoSettings() {
		SharedPreferences prefs = PreferenceManagerHelper
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putInt("port", 2211).putString("name", "fe").commit();

		assertEquals(2211, SharedPrefUtils.getInt(prefs, "port", 1));
		assertEquals(7, SharedPrefUtils.getInt(prefs, "name", 7));
		assertEquals("x", SharedPrefUtils.getString(null, "name", "x"));
	}
}
