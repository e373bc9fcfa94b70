package obbetra.fpuemclgs.settings;

import static obbetra.fpuemclgs.settings.SettingsUi.click;
import static obbetra.fpuemclgs.settings.SettingsUi.enter;
import static obbetra.fpuemclgs.settings.SettingsUi.texts;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.PreferenceActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeTestRunner;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;

@RunWith(FeTestRunner.class)
public class SettingsRulesTest {

	@Before
	@After
	public void reset() throws Exception {
		SettingsUi.reset();
	}

	private static <T extends PreferenceActivity> T screen(Class<T> cls) {
		TestApp.start(null);
		return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls))
				.setup().get();
	}

	/**
	 * Types each input into the port dialog; answers "input=stored port" and, after a "!", the tip
	 * shown: root (privileged or reserved port), range (not a port) or number (not a number).
	 */
	private static String ports(PreferenceActivity screen, String key, String... inputs) {
		StringBuilder out = new StringBuilder();
		FileExpertSettings settings = FeApp.getSettings();
		for (String input : inputs) {
			click(screen, key);
			AlertDialog edit = SettingsUi.dialog();
			enter(input);
			int port = key.equals("FileExpertFtpPort") ? settings.getFtpPort() : settings.getHttpPort();
			out.append(input).append('=').append(port);
			if (SettingsUi.dialog() != edit) {
				String tip = texts();
				out.append(tip.contains(screen.getString(R.string.port_root_warning)) ? "!root"
						: tip.contains(screen.getString(R.string.illegal_port)) ? "!range"
						: tip.contains(screen.getString(R.string.input_correct_value)) ? "!number" : "!" + tip);
			}
			out.append(' ');
		}
		return out.toString().trim();
	}

	@Test
	public void ftpPortsBelow1024InTheReservedRangeOrAbove65535BecomeTheDefault() {
		FtpSetting ftp = screen(FtpSetting.class);
		assertEquals("1023=2211!root 1024=1024 3999=3999 4000=2211!root 4199=2211!root 4200=4200"
				+ " 65535=65535 65536=2211!range 99999999999=2211!number x=2211!number",
				ports(ftp, "FileExpertFtpPort", "1023", "1024", "3999", "4000", "4199", "4200",
						"65535", "65536", "99999999999", "x"));
	}

	@Test
	public void httpPortsBelow1024OrAbove65535BecomeTheDefault() {
		HttpSetting http = screen(HttpSetting.class);
		assertEquals("1023=8080!root 1024=1024 4100=4100 65535=65535 65536=8080!range x=8080!number",
				ports(http, "FileExpertHttpPort", "1023", "1024", "4100", "65535", "65536", "x"));
	}

	@Test
	public void threadCountsMustBeAPositiveNumberWithinTheLevelsLimit() {
		DownloadSettings downloads = screen(DownloadSettings.class);
		FileExpertSettings settings = FeApp.getSettings();
		for (String input : new String[] { "0", "", "99999999999", "-1" }) {
			click(downloads, "FeDownloadThreadsNums");
			enter(input);
			assertEquals(input, 2, settings.getDownloadThreadsNums());
		}
		click(downloads, "FeDownloadThreadsNums");
		enter("01");
		assertEquals(1, settings.getDownloadThreadsNums());
	}

	@Test
	public void theStoredThemeIsTheThemeOfTheNextStart() {
		FeApp app = (FeApp) RuntimeEnvironment.getApplication();
		int[] styles = { R.style.Holo_Demo_Theme_Fullscreen, R.style.Holo_Demo_Theme_Light_Fullscreen,
				R.style.Holo_Demo_Theme_Light_DarkActionBar_Fullscreen };
		for (int stored = 1; stored <= 3; stored++) {
			new FileExpertSettings(app).setReloadFilexpertFlag(false);
			org.holoeverywhere.preference.PreferenceManagerHelper.getDefaultSharedPreferences(app)
					.edit().putInt("ThemeSetting", stored).commit();
			app.onCreate();
			assertEquals(styles[stored - 1], ThemeManager.getThemeResource(ThemeManager.getDefaultTheme()));
		}
	}
}
