/*
 * Signs in from the account preference in settings and then out again, against the test server and
 * helpers inherited from BackendCase. The login screen's result is fed back into the settings
 * screen by hand, since the two activities run separately here. Sign-out finishes later, so the
 * test waits on the stored token before it checks the server and the summary.
 */
package obbetra.fpuemclgs.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.login.FeLoginActiviy;
import obbetra.fpuemclgs.settings.FileGeneralSetting;

public class AccountTest extends BackendCase {

	@Test
	public void logsInFromSettingsAndOutAgain() throws Exception {
		TestApp.start(null);
		FileGeneralSetting settings = Robolectric.buildActivity(FileGeneralSetting.class).setup().get();
		settings.onPreferenceClick(settings.findPreference("feAccountSetting"));
		// While signed out, clicking the account preference starts the login screen for a result.
		ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(FeLoginActiviy.class.getName(), asked.intent.getComponent().getClassName());

		Activity login = Robolectric.buildActivity(FeLoginActiviy.class, asked.intent).setup().get();
		submitLoginPage(login, USER, PASSWORD);
		assertTrue(login.isFinishing());
		// The saved token must be one the server accepts, and the username is saved with it.
		String token = FeApp.getSettings().getFeToken();
		assertTrue(server.isTokenValid(token));
		assertEquals(USER, FeApp.getSettings().getUsername());
		// The result is delivered by hand; after it the summary shows the username in parentheses.
		shadowOf(settings).receiveResult(asked.intent, shadowOf(login).getResultCode(),
				shadowOf(login).getResultIntent());
		assertTrue(settings.findPreference("feAccountSetting").getSummary().toString().contains("( ann )"));

		settings.onPreferenceClick(settings.findPreference("feAccountSetting"));
		Dialog ask = ShadowDialog.getLatestDialog();
		click(ask, POSITIVE);
		// Sign-out completes later, so this polls until the token is cleared; after that the
		// server must reject the old token.
		waitFor(() -> FeApp.getSettings().getFeToken() == null);
		assertFalse(server.isTokenValid(token));
		assertNull(FeApp.getSettings().getUsername());
		assertEquals("Not signed in", settings.findPreference("feAccountSetting").getSummary().toString());
	}
}
