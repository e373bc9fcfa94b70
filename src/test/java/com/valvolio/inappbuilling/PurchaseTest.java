/*
 * Drives paid-feature offers, market purchases, purchase confirmation, licence login and logout
 * through the app's screens. It runs against a BackendServer, and for licence tests against a
 * LicenceServer, both set as the server base. InAppBillingService supplies store answers: its
 * static sPaid flag decides whether a purchase comes back paid. tearDown consumes whatever the
 * store still owns so that no purchase leaks into the next test. Assertions read settings,
 * FeFunctionSwitch and the dialog texts that SettingsUi collects.
 */
package com.valvolio.inappbuilling;

import static obbetra.fpuemclgs.settings.SettingsUi.await;
import static obbetra.fpuemclgs.settings.SettingsUi.button;
import static obbetra.fpuemclgs.settings.SettingsUi.click;
import static obbetra.fpuemclgs.settings.SettingsUi.hub;
import static obbetra.fpuemclgs.settings.SettingsUi.texts;
import static obbetra.fpuemclgs.settings.SettingsUi.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.valvolio.functionswitchcenter.FeFunctionSwitch;

import java.io.File;
import java.util.concurrent.Callable;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeTestRunner;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.login.FeLoginActiviy;
import obbetra.fpuemclgs.pagertab.pagedata.webbrowser.WebBrowserPageData;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.settings.FileGeneralSetting;
import obbetra.fpuemclgs.settings.SettingsUi;
import obbetra.fpuemclgs.stub.backend.BackendServer;
import obbetra.fpuemclgs.util.ServerAddress;

@RunWith(FeTestRunner.class)
public class PurchaseTest {

	/**
	 * Started fresh for every test; its recorded requests feed confirmations().
	 */
	private BackendServer backend;
	/**
	 * Only some tests create it, so tearDown stops it only when it is set.
	 */
	private LicenceServer licence;

	@Before
	public void setUp() throws Exception {
		SettingsUi.reset();
		backend = new BackendServer();
		backend.start(0, new File(RuntimeEnvironment.getApplication().getCacheDir(), "backend"));
		ServerAddress.setServerBase(backend.getBaseUrl());
	}

	@After
	public void tearDown() throws Exception {
		backend.stop();
		if (licence != null)
			licence.stop();
		// what the store owns and the app's market handles outlive a test otherwise
		InAppBillingService.sPaid = false;
		// Lists every in-app purchase under API version 3 for this package and consumes each by
		// its purchaseToken. The store is otherwise left holding what the previous test bought.
		InAppBillingService store = new InAppBillingService();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		for (String data : store.getPurchases(3, pkg, "inapp", null).getStringArrayList(
				InAppBillingService.INAPP_PURCHASE_DATA_LIST))
			store.consumePurchase(3, pkg, new JSONObject(data).getString("purchaseToken"));
		SettingsUi.reset();
	}

	private static FileExpertSettings settings() {
		return FeApp.getSettings();
	}

	/** The Play Store app is installed, and the main screen started. */
	private static FileLister startWithPlay() {
		// Installing the com.android.vending package is what lets the app take the market purchase
		// path.
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);
		return TestApp.start(null);
	}

	private static void signIn(String user, String token) {
		settings().setUsername(user);
		settings().setFeToken(token);
	}

	/**
	 * True once any collected dialog text contains the given string resource.
	 */
	private static Callable<Boolean> tipShown(final Activity act, final int message) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return texts().contains(act.getString(message));
			}
		};
	}

	/** Buys root from the settings' offer. */
	private static void buyRoot(FileLister lister) throws Exception {
		FileGeneralSetting hub = hub(lister);
		// The root preference shows the root offer. Its neutral button starts the market purchase,
		// and the failure tip ends the flow both when the store returns unpaid and when the
		// backend refuses a paid purchase.
		click(hub, "FileExpertEnableRootNew");
		assertTrue(texts(), texts().contains(lister.getString(R.string.fe_purchase_root)));
		button(AlertDialog.BUTTON_NEUTRAL);
		await(tipShown(lister, R.string.fe_purchase_failed));
	}

	/** Posts of purchase confirmations the backend got (every other post there is recorded). */
	private int confirmations() {
		int posts = 0;
		for (String r : backend.getRequests())
			if (r.equals("POST /client/service"))
				posts++;
		// Statistics reports are posted to the same path, so the backend's statistics count is
		// subtracted. For example, 3 posts with 2 statistics entries give 1 confirmation.
		return posts - backend.getClient().getStatistics().size();
	}

	@Test
	public void aFreeUserIsOfferedEachPaidFeature() {
		FileLister lister = TestApp.start(null);
		for (int feature = 0; feature <= 4; feature++)
			assertFalse("feature " + feature, FeFunctionSwitch.checkFunctionAvailable(lister, feature));
		for (int name : new int[] { R.string.safebox, R.string.recycle_bin, R.string.memory_manager }) {
			tool(lister, name);
			// Signed out, each of the three paid tools answers with a login dialog; the negative
			// button closes it.
			assertTrue(texts(), texts().contains(lister.getString(R.string.login)));
			button(AlertDialog.BUTTON_NEGATIVE);
		}
		signIn("ann", "t1");
		tool(lister, R.string.memory_manager);
		assertTrue(texts(), texts().contains(lister.getString(R.string.fe_shop_feature_tip)));
		button(AlertDialog.BUTTON_POSITIVE);
		// Signed in, the positive button of the shop tip opens the shop inside the app, in a page
		// whose title ends with the feature name, and starts no other activity.
		assertTrue(lister.getCurrentPageData().getTitle().endsWith("&fun=memorymanager"));
		assertEquals(null, shadowOf(lister).getNextStartedActivity());
	}

	@Test
	public void aPurchaseComesBackUnpaidWithTheFailureTip() throws Exception {
		FileLister lister = startWithPlay();
		buyRoot(lister);
		// An unpaid store answer sends nothing to the backend and caches nothing.
		assertEquals(0, confirmations());
		assertEquals("", settings().getPurchasedCacheData());
		assertFalse(FeFunctionSwitch.checkFunctionAvailable(lister, 1));
	}

	@Test
	public void aPaidPurchaseIsRefusedByTheServerAndRetriedAtTheNextLogin() throws Exception {
		InAppBillingService.sPaid = true;
		FileLister lister = startWithPlay();
		signIn("ann", "t1");
		buyRoot(lister);
		// The paid purchase is posted once; the backend refuses it, so it is cached and root stays
		// off.
		assertEquals(1, confirmations());
		JSONObject cached = new JSONObject(settings().getPurchasedCacheData());
		assertEquals("buy", cached.getString("Type"));
		assertEquals("root", cached.getString("FunName"));
		assertEquals("google_rootexplore", cached.getJSONObject("Data").getString("ProductID"));
		assertEquals("ann", cached.getJSONObject("Data").getString("Account"));
		assertFalse(FeFunctionSwitch.checkFunctionAvailable(lister, 1));

		// signed out, the user logs in again from settings: the purchase is sent once more
		settings().setFeToken(null);
		FileGeneralSetting hub = hub(lister);
		click(hub, "feAccountSetting");
		Intent login = shadowOf(hub).getNextStartedActivity();
		assertEquals(FeLoginActiviy.class.getName(), login.getComponent().getClassName());
		signIn("ann", "t2");
		shadowOf(hub).receiveResult(login, Activity.RESULT_OK, new Intent());
		// Logging in again through settings, with the RESULT_OK result from the login activity,
		// resends the cached purchase, making 2 confirmations.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return confirmations() == 2;
			}
		});
		// A second refusal leaves exactly the one cached record, unchanged.
		assertEquals(java.util.Arrays.asList(cached.toString()),
				java.util.Arrays.asList(settings().getPurchasedCacheData().split("&&")));
		assertFalse(FeFunctionSwitch.checkFunctionAvailable(lister, 1));
	}

	/**
	 * Depth-first search that returns the first WebView found under v, or null.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}

	@Test
	public void theShopsPurchaseLinksGoToPointsOrToTheMarket() throws Exception {
		FileLister lister = startWithPlay();
		signIn("ann", "t1");
		tool(lister, R.string.safebox);
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(lister.getCurrentPageData() instanceof WebBrowserPageData);
		WebView web = webView(lister.getCurrentFragment().getView());
		String shop = ServerAddress.getIapAddress(lister).replaceFirst("\\?.*", "/buy");

		// A plain shop page link is left to the WebView; only links that carry purchase parameters
		// are taken over.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shop + "?page=2"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				shop + "?id=safebox_year&type=points&rid=r7&st=1"));
		assertTrue(texts(), texts().contains(lister.getString(R.string.fe_purchase_bypoint_tip)));
		// Cancelling the points tip sends nothing, so confirmations stay at 0.
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, confirmations());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				shop + "?id=safebox_year&type=points&rid=r7&st=1");
		button(AlertDialog.BUTTON_POSITIVE);
		await(tipShown(lister, R.string.fe_purchase_failed));
		JSONObject points = new JSONObject(settings().getPurchasedCacheData());
		assertEquals("points", points.getString("Type"));
		// The refused points purchase is cached with the link's rid as Data.RID.
		assertEquals("r7", points.getJSONObject("Data").getString("RID"));

		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				shop + "?id=google_safebox&type=inapp&market=google&consumetype=ONE&st=m");
		await(tipShown(lister, R.string.fe_purchase_failed));
		// The market link comes back unpaid and posts nothing, so the single confirmation is the
		// points purchase.
		assertEquals(1, confirmations());
	}

	/** The user, signed out, logs in from settings as user (the login page's result). */
	private static void loginFromSettings(FileLister lister, String user) {
		FileGeneralSetting hub = hub(lister);
		click(hub, "feAccountSetting");
		Intent login = shadowOf(hub).getNextStartedActivity();
		assertEquals(FeLoginActiviy.class.getName(), login.getComponent().getClassName());
		// The token is "t-" followed by the user name, so each user gets a distinct token.
		signIn(user, "t-" + user);
		shadowOf(hub).receiveResult(login, Activity.RESULT_OK, new Intent());
	}

	/** The body of the first request to path the licence server got, or null. */
	private String body(String path) {
		// Requests are stored as path, a space, then the body, so the body starts one character
		// after the path.
		for (String r : licence.getRequests())
			if (r.startsWith(path + " "))
				return r.substring(path.length() + 1);
		return null;
	}

	private Callable<Boolean> requested(final String path) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return body(path) != null;
			}
		};
	}

	@Test
	public void aLoginWithoutTheProKeyPluginReportsNoneAndUnlocksNothing() throws Exception {
		licence = new LicenceServer();
		licence.answer("/client/RegProKey", "{\"Status\":\"Fail\",\"Version\":0}");
		ServerAddress.setServerBase(licence.getBaseUrl());
		FileLister lister = TestApp.start(null);
		loginFromSettings(lister, "ann");
		await(requested("/client/RegProKey"));
		JSONObject report = new JSONObject(body("/client/RegProKey"));
		// Without the plugin the report says "NONE". A "Fail" answer stops the flow before any
		// authorization request and without any dialog, and no feature comes on.
		assertEquals("NONE", report.getString("Prokey"));
		assertEquals("ann", report.getString("Account"));
		assertEquals(null, body("/client/FEAuthorization"));
		assertEquals("", texts());
		for (int feature = 0; feature <= 4; feature++)
			assertFalse(FeFunctionSwitch.checkFunctionAvailable(lister, feature));
	}

	@Test
	public void anAuthFileFailingTheSignatureCheckChangesNothing() throws Exception {
		licence = new LicenceServer();
		licence.answer("/client/RegProKey", "{\"Status\":\"Success\",\"Version\":3}");
		String content = android.util.Base64.encodeToString(("{\"Account\":\"ann\",\"Level\":\"ULTIMATE\","
				+ "\"Version\":3,\"Fun\":[{\"FunName\":\"root\",\"Status\":\"on\"}]}").getBytes(),
				android.util.Base64.NO_WRAP);
		String doc = "{\"KeyContent\":\"" + content + "\",\"KeySign\":\""
				+ android.util.Base64.encodeToString(new byte[128], android.util.Base64.NO_WRAP) + "\"}";
		licence.answer("/client/FEAuthorization", doc);
		ServerAddress.setServerBase(licence.getBaseUrl());
		final FileLister lister = TestApp.start(null);
		loginFromSettings(lister, "ann");
		await(requested("/client/FEAuthorization"));
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the fetched document is stored exactly as served and its progress
				// dialog has closed.
				return doc.equals(FeIAPUtil.readAuthFile(lister)) && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// The stored file is rejected with -1, and the quotas stay at the free 3 tags and 2
		// download tasks.
		assertEquals(-1, FeIAPUtil.checkAndParseAuthFile(lister, false));
		assertEquals(3, FeFunctionSwitch.getLimitTagNums());
		assertEquals(2, FeFunctionSwitch.getLimitDownTaskNums());
		for (int feature = 0; feature <= 4; feature++)
			assertFalse(FeFunctionSwitch.checkFunctionAvailable(lister, feature));
	}

	@Test
	public void restoreRebuildsThePurchaseRecordsFromTheStore() throws Exception {
		InAppBillingService.sPaid = true;
		FileLister lister = startWithPlay();
		settings().setPurchaseTagData("[{\"ProductID\":\"google_safebox\",\"FunName\":\"safebox\"}]");
		buyRoot(lister);
		// Before the restore, the preset safebox record still turns feature 0 on.
		assertTrue(FeFunctionSwitch.checkFunctionAvailable(lister, 0));
		click(hub(lister), "restorePurchases");
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The restore replaces the records with what the store reports: only the root
				// purchase just made.
				return settings().getPurchaseTagData().equals(
						"[{\"ProductID\":\"google_rootexplore\",\"FunName\":\"root\"}]");
			}
		});
		assertTrue(FeFunctionSwitch.checkFunctionAvailable(lister, 1));
		assertFalse(FeFunctionSwitch.checkFunctionAvailable(lister, 0));
	}

	@Test
	public void logoutMakesTheUserFreeAgain() throws Exception {
		backend.addAccount("ann", "pw");
		FileLister lister = TestApp.start(null);
		signIn("ann", backend.login("ann", "pw"));
		FeFunctionSwitch.setUserRating("ULTIMATE");
		settings().setDownloadTasksNums(7);
		final FileGeneralSetting hub = hub(lister);
		click(hub, "feAccountSetting");
		// With a token set, the account preference offers logout, and its positive button confirms
		// it.
		button(AlertDialog.BUTTON_POSITIVE);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return settings().getFeToken() == null;
			}
		});
		assertEquals(FeFunctionSwitch.TYPE_FREE_USER, FeFunctionSwitch.getUserRating());
		assertEquals(3, FeFunctionSwitch.getLimitTagNums());
		// Logout brings the rating back to free and lowers the stored download task count from 7
		// and the thread count to the free value of 2.
		assertEquals(2, settings().getDownloadTasksNums());
		assertEquals(2, settings().getDownloadThreadsNums());
		assertEquals(lister.getString(R.string.fe_set_not_login), hub.findPreference("feAccountSetting")
				.getSummary().toString());
	}

	@Test
	public void thePluginListShowsTheMissingProKeyAndItsMarketPage() {
		FileLister lister = TestApp.start(null);
		tool(lister, R.string.plugin_list);
		assertEquals(java.util.Arrays.asList(lister.getString(R.string.plugin_prokey)), TestApp.rows(lister));
		assertEquals(lister.getString(R.string.plugin_not_installed),
				TestApp.text(TestApp.row(lister, 0), R.id.tv_file_info));
		TestApp.click(lister, lister.getString(R.string.plugin_prokey));
		// The plugin row opens the market details page of the donate package.
		assertEquals("market://details?id=com.valvolio.filexpert.donate",
				shadowOf(lister).getNextStartedActivity().getDataString());
	}
}
