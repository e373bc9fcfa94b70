/*
 * Checks how purchase records, licence documents and the purchase cache decide which paid features
 * are on and which quotas apply. The tests read the limits through FeFunctionSwitch and the
 * records through the app's settings. A local LicenceServer answers purchase confirmations so the
 * cache can be tested against refusal and then success. Static purchase flags and the distribution
 * channel are reset around every test.
 */
package com.valvolio.inappbuilling;

import static obbetra.fpuemclgs.settings.SettingsUi.await;
import static obbetra.fpuemclgs.settings.SettingsUi.click;
import static obbetra.fpuemclgs.settings.SettingsUi.hub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.valvolio.functionswitchcenter.FeFunctionSwitch;
import com.valvolio.inappbuilling.amazon.AmazonPurchaseHandle;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FeTestRunner;
import obbetra.fpuemclgs.FeUpdater;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.settings.FileExpertSettings;
import obbetra.fpuemclgs.settings.SettingsUi;
import obbetra.fpuemclgs.util.ServerAddress;

@RunWith(FeTestRunner.class)
public class PurchaseRulesTest {

	/**
	 * Runs before and after each test, because the AmazonPurchaseHandle flags and
	 * FeUpdater.DIS_CHANNEL are static and would otherwise carry over into the next test.
	 */
	@Before
	@After
	public void reset() throws Exception {
		SettingsUi.reset();
		AmazonPurchaseHandle.mBillingSupported = false;
		AmazonPurchaseHandle.mSubscriptionsSupport = false;
		FeUpdater.DIS_CHANNEL = "";
	}

	private static FileExpertSettings settings() {
		return FeApp.getSettings();
	}

	@Test
	public void eachFeatureIsFoundByItsNameInThePurchaseRecords() {
		FileLister lister = TestApp.start(null);
		// The expected result shows that a record with only a ProductID unlocks nothing, and that
		// one FunName can name several features joined by '|'. Here features 2 to 4 come on, and 0
		// and 1 stay off.
		settings().setPurchaseTagData("[{\"ProductID\":\"shop_item\"},{\"FunName\":\"memorymanager\"},"
				+ "{\"FunName\":\"removead|recylebin\"}]");
		boolean[] available = new boolean[5];
		for (int feature = 0; feature < 5; feature++)
			available[feature] = FeFunctionSwitch.checkFunctionAvailable(lister, feature);
		assertEquals("[false, false, true, true, true]", Arrays.toString(available));
	}

	@Test
	public void theLicencesLevelSetsTheQuotas() {
		FileLister lister = TestApp.start(null);
		settings().setUsername("ann");
		String thisDevice = obbetra.fpuemclgs.util.FeUtil.getSendToServerDeviceId(lister);
		// This ULTIMATE licence belongs to the signed-in account and is expected to yield 2. Its
		// Fun entry asks for 2 download threads, yet the thread quota becomes 7 below.
		assertEquals(2, FeFunctionSwitch.parseAuth(lister, "{\"Account\":\"ann\",\"Level\":\"ULTIMATE\","
				+ "\"Version\":2,\"Fun\":[{\"FunName\":\"downloadthread\",\"Status\":\"on\",\"Num\":2}]}", false));
		assertEquals("[-1, 7, 7]", quotas());
		FeFunctionSwitch.resetFunction();
		FeFunctionSwitch.parseAuth(lister, "{\"Account\":\"ann\",\"Level\":\"PROFESSIONAL\",\"Device\":[\""
				+ thisDevice + "\"]}", false);
		// PROFESSIONAL, with this device in the Device list, gives 10 tags, 3 threads and 3 tasks.
		assertEquals("[10, 3, 3]", quotas());

		// another user's licence, and a device not bound, give no features
		FeFunctionSwitch.resetFunction();
		FeFunctionSwitch.parseAuth(lister, "{\"Account\":\"bob\",\"Level\":\"ULTIMATE\"}", false);
		// A licence for "bob" while "ann" is signed in leaves the free quotas of 3 tags, 2 threads
		// and 2 tasks.
		assertEquals("[3, 2, 2]", quotas());
		FeFunctionSwitch.parseAuth(lister, "{\"Account\":\"ann\",\"Level\":\"PROFESSIONAL\",\"Device\":[\"x\"],"
				+ "\"Fun\":[{\"FunName\":\"downloadthread\",\"Status\":\"on\",\"Num\":4}]}", false);
		// With no reset before it and a Device list that lacks this device, the PROFESSIONAL level
		// quotas still apply, but the Fun entry asking for 4 threads is not taken: threads stay at
		// 3.
		assertEquals("[10, 3, 3]", quotas());

		// an ended subscription is free again, with the free download settings
		settings().setDownloadTasksNums(3);
		FeFunctionSwitch.parseAuth(lister, "{\"Account\":\"ann\",\"Level\":\"PROFESSIONAL\",\"EndService\":1}",
				false);
		assertEquals("[3, 2, 2]", quotas());
		// The stored download task count of 3 is expected to drop to the free limit of 2 once
		// EndService is set.
		assertEquals(FeFunctionSwitch.getLimitDownTaskNums(), settings().getDownloadTasksNums());
	}

	/** Tags, download threads and download tasks the user may have. */
	private static String quotas() {
		// Order is tag limit, download thread limit, download task limit, for example "[3, 2, 2]"
		// for a free user.
		return Arrays.toString(new int[] { FeFunctionSwitch.getLimitTagNums(),
				FeFunctionSwitch.getLimitThreadNums(), FeFunctionSwitch.getLimitDownTaskNums() });
	}

	@Test
	public void unconfirmedPurchasesStayCachedUntilTheServerConfirmsThem() throws Exception {
		// Every confirmation first gets "Fail", so the three cached purchases must survive one
		// full resend pass.
		final LicenceServer server = new LicenceServer();
		try {
			server.answer("/client/service", "{\"Status\":\"Fail\"}");
			ServerAddress.setServerBase(server.getBaseUrl());
			FileLister lister = TestApp.start(null);
			String[] cached = { "{\"Type\":\"buy\",\"FunName\":\"root\"}", "{\"Type\":\"points\"}",
					"{\"Type\":\"buy\",\"FunName\":\"safebox\"}" };
			for (String purchase : cached)
				FeIAPUtil.setPurchasedCacheData(purchase);
			FeIAPUtil.getPurchasedCacheData(lister);
			await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Each cached entry is followed by "&&", so a trailing "&&" shows the resend
					// pass has written the cache back.
					return settings().getPurchasedCacheData().endsWith("&&");
				}
			});
			// The refused entries keep their order and text, and the "points" entry is kept as
			// well as the two "buy" entries.
			assertEquals(Arrays.asList(cached), Arrays.asList(settings().getPurchasedCacheData().split("&&")));
			assertEquals(3, resent(server, cached));

			server.answer("/client/service", "{\"Status\":\"Success\"}");
			FeIAPUtil.getPurchasedCacheData(lister);
			await(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return settings().getPurchasedCacheData().isEmpty();
				}
			});
			// Once the server answers "Success", each entry is sent once more, giving 3 + 3 = 6
			// matching requests, and the cache becomes empty.
			assertEquals(6, resent(server, cached));
		} finally {
			server.stop();
		}
	}

	/** How many of the requests the server got were purchases of the cache sent again. */
	private static int resent(LicenceServer server, String[] cached) {
		// A request matches only when the server saw "/client/service" followed by a space and the
		// cached JSON exactly, so a changed body is not counted.
		int n = 0;
		for (String request : server.getRequests())
			for (String purchase : cached)
				if (request.equals("/client/service " + purchase))
					n++;
		return n;
	}

	@Test
	public void aStoreThatCannotTellWhatWasBoughtKeepsThePurchaseRecords() throws Exception {
		// The channel string, together with installing that store's package, selects the store
		// path that restorePurchases takes below.
		FeUpdater.DIS_CHANNEL = "amazon";
		PackageInfo store = new PackageInfo();
		store.packageName = "com.amazon.venezia";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		FileLister lister = TestApp.start(null);
		settings().setPurchaseTagData("[{\"ProductID\":\"amazon_root\",\"FunName\":\"root\"}]");
		click(hub(lister), "restorePurchases");
		// Waits up to 5 seconds for each thread named "BackgroudTask", which is where the restore
		// runs.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("BackgroudTask"))
				t.join(5000);
		assertTrue(AmazonPurchaseHandle.mBillingSupported);
		// The store cannot report what was bought, so the existing root record is kept and feature
		// 1 stays on.
		assertTrue(FeFunctionSwitch.checkFunctionAvailable(lister, 1));
	}
}
