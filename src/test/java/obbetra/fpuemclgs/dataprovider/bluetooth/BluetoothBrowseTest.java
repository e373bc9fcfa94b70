/*
 * Checks the Bluetooth pages of the file lister under Robolectric. One test bonds a shadow device,
 * fills the folder ObexFtpDevice keeps for its address, and browses that device from the tools
 * tab, checking rows, path and page title after each click. The other starts the OBEX FTP server
 * service from its tools row, connects to it through ObexFtpDevice, then stops it from the same
 * row.
 */
package obbetra.fpuemclgs.dataprovider.bluetooth;

import static obbetra.fpuemclgs.dataprovider.network.PlacesUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import obbetra.fpuemclgs.FeTestRunner;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.TestApp;
import obbetra.fpuemclgs.bluetooth.ObexFTP.FeObexFTPServerService;

import standin.bluetooth.ObexFtpDevice;

/**
 * Bluetooth: the paired devices and a device's folders over OBEX FTP; the phone's own OBEX FTP
 * share switched on and off from the tools page.
 */
@RunWith(FeTestRunner.class)
public class BluetoothBrowseTest {

	@Test
	public void listsPairedDevicesAndBrowsesOne() throws Exception {
		// The adapter is enabled and exactly one device bonded, so the devices page shows one row.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(phone).setName("Pat's phone");
		shadowOf(adapter).setBondedDevices(Collections.singleton(phone));
		// Files written into this folder are what the device lists; the root page shows DCIM
		// before notes.txt.
		File tree = ObexFtpDevice.getFolder(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55");
		TestApp.write(new File(tree, "DCIM/pic.jpg"), "jpeg");
		TestApp.write(new File(tree, "notes.txt"), "n");
		FileLister lister = TestApp.start(null);

		tool(lister, R.string.bt_devices);
		assertEquals(Arrays.asList("Pat's phone"), TestApp.rows(lister));
		// A device row's info line holds the device address.
		assertEquals("00:11:22:33:44:55", TestApp.text(TestApp.row(lister, 0), R.id.tv_file_info));
		TestApp.click(lister, "Pat's phone");
		assertEquals(Arrays.asList("DCIM", "notes.txt"), TestApp.rows(lister));
		// The path is the device name, a colon, then the folder path on the device.
		assertEquals("Pat's phone:/", TestApp.path(lister));
		assertEquals("Pat's phone", lister.getCurrentPageData().getTitle());
		TestApp.click(lister, "DCIM");
		assertEquals(Arrays.asList("pic.jpg"), TestApp.rows(lister));
		assertEquals("Pat's phone:/DCIM", TestApp.path(lister));
		// Back goes up to the device root, not back to the devices list.
		lister.onBackPressed();
		assertEquals(Arrays.asList("DCIM", "notes.txt"), TestApp.rows(lister));
	}

	@Test
	public void sharesTheStorageOverBluetoothUntilStopped() throws Exception {
		TestApp.write(new File(TestApp.storage(), "shared.txt"), "s");
		FileLister lister = TestApp.start(null);

		tool(lister, R.string.bt_file_server);
		// The click only records a start request, so the test builds the service from that intent
		// and starts it itself.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FeObexFTPServerService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(FeObexFTPServerService.class, started).create().startCommand(0, 1);
		assertTrue(FeObexFTPServerService.isStarted());
		// A client connection sees shared.txt, written at the storage root, so the share serves
		// that root.
		assertTrue(ObexFtpDevice.connectToServer().stat("/shared.txt") != null);
		// Refresh redraws the tools rows, so the entry switches to its stop label.
		shadowOf(lister).clickMenuItem(R.id.menu_refresh);
		assertTrue(TestApp.rows(lister).contains(lister.getString(R.string.bt_file_server_stop)));

		// Stopping ends both the service and the listener, and the entry returns to its start
		// label.
		TestApp.click(lister, lister.getString(R.string.bt_file_server_stop));
		assertFalse(FeObexFTPServerService.isStarted());
		assertFalse(ObexFtpDevice.isListening());
		assertTrue(TestApp.rows(lister).contains(lister.getString(R.string.bt_file_server)));
	}
}
