package obbetra.fpuemclgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NfcAdapter;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.valvolio.java.FileTransferOverStream.CommandReceiver;
import com.valvolio.java.FileTransferOverStream.CommandSender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.holoeverywhere.app.AlertDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import obbetra.fpuemclgs.notificationbar.ProgressUpdater;
import obbetra.fpuemclgs.popupmenu.Listeners.WiFiSendListener;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.wifidirect.WifiP2p;
import standin.bluetooth.BluetoothOppDevice;
import standin.nfc.NfcTapPeer;
import standin.wifidirect.WifiDirectPeer;

/**
 * Sending files from the toolbar's Send chooser (Wi-Fi with search, the older finder, Wi-Fi
 * Direct, Bluetooth, NFC, share), to the app's own Wi-Fi receiver on 127.0.0.1 or to stand-in
 * devices, and receiving.
 */
@RunWith(FeTestRunner.class)
public class SendTest {

	private Application app;
	private File dir;
	/**
	 * The folder FeUtil reports for received files; Wi-Fi, Wi-Fi Direct and NFC receives are
	 * checked here.
	 */
	private File received;
	private FileLister lister;
	/**
	 * Set by toggleReceiver when the tools row starts the service, and destroyed in tearDown.
	 * Whether it is null also decides which row label toggleReceiver clicks.
	 */
	private ServiceController<WiFiFileReceiver> receiver;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		dir = new File(TestApp.storage(), "send");
		TestApp.write(new File(dir, "a.txt"), "alpha");
		TestApp.write(new File(dir, "tree/x.txt"), "x");
		TestApp.write(new File(dir, "tree/sub/y.txt"), "why");
		new File(dir, "tree/empty").mkdirs();
		// app.apk is the build's resources.ap_, a real package archive, so it can be read as an
		// app when sent.
		Files.copy(new File("target/resources.ap_").toPath(), new File(dir, "app.apk").toPath());
		received = new File(FeUtil.getReceivedFilesDirName());
		// Started last, so the lister already lists the files written above.
		lister = TestApp.start(dir.getPath());
	}

	@After
	public void tearDown() {
		// receiver is set only in tests that toggled the receiver on. Wi-Fi Direct state lives on
		// FeApp and is cancelled after every test.
		if (receiver != null)
			receiver.destroy();
		if (FeApp.getWifiP2p() != null)
			FeApp.getWifiP2p().cancel();
	}

	// ---------------------------------------------------------------- helpers

	private void tab(int fromEnd) {
		ViewGroup tabs = (ViewGroup) lister.findViewById(R.id.tab_bar);
		// Counts from the right end of the tab bar: 0 is the tools tab, and 1 is the one before
		// it, which toggleReceiver returns to before files are selected.
		tabs.getChildAt(tabs.getChildCount() - 1 - fromEnd).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void select(String... names) {
		for (String name : names)
			TestApp.row(lister, TestApp.indexOf(lister, name)).findViewById(R.id.ctv_sel)
					.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Selects the rows, presses Send and picks the chooser's entry. */
	private void send(int entry, String... names) {
		select(names);
		lister.getCurrentFragment().getView().findViewById(R.id.toolbar)
				.findViewById(R.id.toolbar_file_send).performClick();
		ShadowLooper.idleMainLooper();
		// entry is the chooser item's string resource, matched by its text.
		pick(app.getString(entry));
	}

	private static AlertDialog dialog() {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Clicks the item of the latest list dialog that reads text. */
	private static void pick(String text) {
		AlertDialog dialog = dialog();
		List<String> texts = items(dialog);
		int pos = texts.indexOf(text);
		assertTrue(text + " in " + texts, pos >= 0);
		// performItemClick with a null view fires the dialog's item listener at pos, just as a tap
		// would.
		dialog.getListView().performItemClick(null, pos, pos);
		ShadowLooper.idleMainLooper();
	}

	private static List<String> items(AlertDialog dialog) {
		List<String> texts = new ArrayList<String>();
		// A dialog with no list gives an empty list, so await callbacks can poll whatever dialog
		// is latest.
		ListAdapter items = dialog.getListView() == null ? null : dialog.getListView().getAdapter();
		for (int i = 0; items != null && i < items.getCount(); i++)
			texts.add(String.valueOf(items.getItem(i)));
		return texts;
	}

	/**
	 * Polls for up to 15 seconds, idling the main looper between tries so that work posted from
	 * worker threads runs. A callable that throws ends the wait with that exception.
	 */
	static void await(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** Waits for a list dialog offering text, and picks it. */
	private void awaitAndPick(final String text) throws Exception {
		await(text, new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// isShowing rules out a dismissed dialog that is still the latest one recorded.
				return d instanceof AlertDialog && d.isShowing()
						&& items((AlertDialog) d).contains(text);
			}
		});
		pick(text);
	}

	private void awaitToast(final int text) throws Exception {
		await(app.getString(text), new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Every file under root as "path=content", and every folder as "path/". */
	static List<String> tree(File root) throws IOException {
		List<String> out = new ArrayList<String>();
		tree(root, "", out);
		Collections.sort(out);
		return out;
	}

	private static void tree(File dir, String prefix, List<String> out) throws IOException {
		File[] files = dir.listFiles();
		// A missing folder or a plain file gives no entries rather than an error.
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory()) {
				out.add(prefix + f.getName() + "/");
				tree(f, prefix + f.getName() + "/", out);
			} else {
				out.add(prefix + f.getName() + "=" + hash(f));
			}
		}
	}

	private static int hash(File f) throws IOException {
		// Equal bytes give equal hashes, so the hash stands for the file's content in the
		// comparisons.
		return Arrays.hashCode(Files.readAllBytes(f.toPath()));
	}

	/** The tools tab's "Receive files over Wi-Fi" row, with the service it starts running. */
	private void toggleReceiver() {
		tab(0);
		// Before the receiver starts, the row reads wifi_receive_files; after that it reads
		// wifi_receive_stop.
		String row = app.getString(receiver == null ? R.string.wifi_receive_files
				: R.string.wifi_receive_stop);
		TestApp.click(lister, row);
		// The click only asks for the service, which Robolectric records. The service is built and
		// created here from that intent. Stopping starts no service, so receiver keeps the running
		// controller.
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null)
			receiver = Robolectric.buildService(WiFiFileReceiver.class, started).create();
		tab(1);
	}

	private void awaitReceived(final String... names) throws Exception {
		await("received files", new Callable<Boolean>() {
			public Boolean call() {
				for (String name : names)
					if (!new File(received, name).exists())
						return false;
				// The wait ends only once every named file exists and the service still reports
				// itself started.
				return WiFiFileReceiver.isReceiverStarted();
			}
		});
	}

	// ---------------------------------------------------------------- Wi-Fi

	@Test
	public void sendsAFileAFolderTreeAndAnApkToTheReceiverTheSearchFinds() throws Exception {
		// tree is checked first and send adds a.txt and app.apk, so three items go out together.
		// The search finds this device under its Build.MODEL name.
		toggleReceiver();
		select("tree");
		send(R.string.sendWifi, "a.txt", "app.apk");
		awaitAndPick(android.os.Build.MODEL);
		// After a receive the lister opens the received folder, whose three rows are the three
		// items sent.
		await("the received folder shown", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return TestApp.path(lister).equals(received.getPath())
						&& TestApp.rows(lister).size() == 3;
			}
		});
		assertEquals(tree(new File(dir, "tree")), tree(new File(received, "tree")));
		assertEquals(hash(new File(dir, "a.txt")), hash(new File(received, "a.txt")));
		assertEquals(hash(new File(dir, "app.apk")), hash(new File(received, "app.apk")));
	}

	@Test
	public void sendsToAKnownDeviceWithoutSearch() throws Exception {
		toggleReceiver();
		Map<String, String> known = new HashMap<String, String>();
		known.put("Desk", "127.0.0.1");
		WiFiSendListener.showMenu(known, lister,
				new HashSet<File>(Arrays.asList(new File(dir, "tree"))));
		pick("Desk");
		awaitReceived("tree/sub/y.txt");
		assertEquals(tree(new File(dir, "tree")), tree(new File(received, "tree")));
	}

	@Test
	public void theOlderFinderSendsToTheReceiverItFinds() throws Exception {
		toggleReceiver();
		send(R.string.send_wifi_below_5_0_2, "a.txt");
		awaitAndPick(android.os.Build.MODEL);
		awaitReceived("a.txt");
		assertEquals("alpha", new String(Files.readAllBytes(new File(received, "a.txt").toPath())));
	}

	@Test
	public void theSearchTimesOutWhenNobodyAnswers() throws Exception {
		// With no receiver running, nobody answers. The search dialog stays open until the timeout
		// toast and then closes.
		send(R.string.sendWifi, "a.txt");
		assertTrue(dialog().isShowing());
		awaitToast(R.string.wifi_search_timeout);
		assertFalse(dialog().isShowing());
	}

	@Test
	public void receivesWhatAnotherPhoneSends() throws Exception {
		toggleReceiver();
		assertTrue(WiFiFileReceiver.isReceiverStarted());
		// Plays the other phone: it connects to the receiver's port and writes CommandSender
		// commands ending with endCmds.
		Socket socket = new Socket("127.0.0.1", WiFiFileReceiver.TRANSFER_PORT);
		OutputStream out = socket.getOutputStream();
		CommandSender.send(new File(dir, "tree"), out, null, null);
		CommandSender.endCmds(out);
		socket.close();
		awaitToast(R.string.receive_successful);
		assertEquals(tree(new File(dir, "tree")), tree(new File(received, "tree")));

		// The second toggle clicks the stop row, and the service stops itself.
		toggleReceiver();
		assertTrue(shadowOf(receiver.get()).isStoppedBySelf());
	}

	// ---------------------------------------------------------------- Wi-Fi Direct

	/**
	 * The platform's Wi-Fi Direct service as far as Robolectric lacks it: peer discovery, and the
	 * connection info of the group the stand-in peer forms.
	 */
	@Implements(WifiP2pManager.class)
	public static class P2pPlatform extends ShadowWifiP2pManager {
		/**
		 * Static because Robolectric creates the shadow instance itself. p2pPeer sets both fields
		 * before each Wi-Fi Direct test, and peerIsOwner is passed to the peer's
		 * getConnectionInfo.
		 */
		static WifiDirectPeer peer;
		static boolean peerIsOwner;

		@Implementation
		protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
		}

		@Implementation
		protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener l) {
			l.onPeersAvailable(peer.getPeerList());
		}

		@Implementation
		@Override
		protected void requestConnectionInfo(WifiP2pManager.Channel c,
				WifiP2pManager.ConnectionInfoListener l) {
			// The listener cannot throw IOException, so a failure from the peer becomes an
			// AssertionError.
			try {
				l.onConnectionInfoAvailable(peer.getConnectionInfo(peerIsOwner));
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	private WifiDirectPeer p2pPeer(boolean owner) {
		// The peer keeps its files under the app's files dir, in a folder named peer.
		P2pPlatform.peer = new WifiDirectPeer("Tablet", "02:00:00:00:00:01",
				new File(app.getFilesDir(), "peer"));
		P2pPlatform.peerIsOwner = owner;
		// Broadcasts Wi-Fi Direct as enabled and idles, so the app has seen the enabled state
		// before any send.
		Intent state = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		state.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED);
		app.sendBroadcast(state);
		ShadowLooper.idleMainLooper();
		return P2pPlatform.peer;
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		// the stand-in's NetworkInfo needs the framework's static state, which Robolectric
		// replaces: the shadow's instance is used
		intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
				NetworkInfo.State.CONNECTED));
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	@Config(shadows = P2pPlatform.class)
	public void wifiDirectSendsToThePeerThenReceivesFromIt() throws Exception {
		// With the peer as group owner, the app connects out to it and sends. peer.await waits for
		// the peer's side to finish.
		WifiDirectPeer peer = p2pPeer(true);
		send(R.string.wifi_direct, "a.txt");
		broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		pick("Tablet");
		peer.startGroupOwner();
		broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		awaitToast(R.string.send_successful);
		peer.await(10000);
		assertEquals("alpha", new String(Files.readAllBytes(new File(peer.getInbox(), "a.txt").toPath())));

		// the next connection, the peer's own send, is received
		P2pPlatform.peerIsOwner = false;
		// peerIsOwner false now reports the app as the owner, so the app listens and the peer
		// connects to 127.0.0.1.
		peer.sendTo("127.0.0.1", new File(dir, "tree"), 10000);
		broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		awaitToast(R.string.receive_successful);
		peer.await(10000);
		assertEquals(tree(new File(dir, "tree")), tree(new File(received, "tree")));
	}

	@Test
	@Config(shadows = P2pPlatform.class)
	public void wifiDirectReceivesFromThePeerAndFreesItsPort() throws Exception {
		WifiDirectPeer peer = p2pPeer(false);
		peer.sendTo("127.0.0.1", new File(dir, "tree"), 10000);
		broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		awaitToast(R.string.receive_successful);
		peer.await(10000);
		assertEquals(tree(new File(dir, "tree")), tree(new File(received, "tree")));
		// Binding WifiP2p.PORT throws if the receive left the port in use.
		new ServerSocket(WifiP2p.PORT).close();
	}

	// ---------------------------------------------------------------- Bluetooth, NFC, share

	@Test
	public void bluetoothListsPairedDevicesAndSends() throws Exception {
		// Registers BluetoothOppDevice under its authority, so the send lands in the inbox for the
		// device's address.
		Robolectric.setupContentProvider(BluetoothOppDevice.class, BluetoothOppDevice.AUTHORITY);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(phone).setName("Phone B");
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(
				Arrays.asList(phone)));
		send(R.string.send_via_bt, "a.txt");
		pick("Phone B");
		File got = new File(BluetoothOppDevice.getInbox(app, "00:11:22:33:44:55"), "a.txt");
		assertEquals("alpha", new String(Files.readAllBytes(got.toPath())));
		awaitToast(R.string.bt_sending);
	}

	@Test
	public void nfcTapSendsTheFileToThePeer() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
		shadowOf(nfc).setEnabled(true);
		send(R.string.nfc_tapping, "a.txt");
		// The NFC send starts TapProcessActivity, which is built here from the recorded intent.
		// The peer then reads the push message set on the adapter.
		Intent tap = shadowOf(app).getNextStartedActivity();
		TapProcessActivity activity = Robolectric.buildActivity(TapProcessActivity.class, tap)
				.setup().get();
		NfcTapPeer peer = new NfcTapPeer(new File(app.getFilesDir(), "nfc"));
		peer.receive(shadowOf(nfc).getNdefPushMessage());
		assertEquals("alpha", new String(Files.readAllBytes(new File(peer.getInbox(), "a.txt").toPath())));
		awaitToast(R.string.send_successful);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nfcTapReceivesWhatThePeerOffers() throws Exception {
		NfcTapPeer peer = new NfcTapPeer(null);
		// offer builds the intent an incoming tap would deliver, and it has to resolve to
		// TapProcessActivity.
		Intent tap = peer.offer(app, new File(dir, "tree"));
		assertEquals(TapProcessActivity.class.getName(), app.getPackageManager()
				.resolveActivity(tap, 0).activityInfo.name);
		Robolectric.buildActivity(TapProcessActivity.class, tap).setup();
		awaitToast(R.string.receive_successful);
		peer.awaitSent(10000);
		assertEquals(tree(new File(dir, "tree")), tree(new File(received, "tree")));
	}

	@Test
	public void shareOffersTheFileToOtherApps() throws Exception {
		send(R.string.share, "a.txt");
		// Share wraps an ACTION_SEND intent, with type text/plain and the file's URI as the
		// stream, in a chooser.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(Uri.fromFile(new File(dir, "a.txt")),
				share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	// ---------------------------------------------------------------- stream rules

	private static ProgressUpdater quietProgress() {
		// Gives sendApps a progress target that ignores every call.
		return (ProgressUpdater) Proxy.newProxyInstance(ProgressUpdater.class.getClassLoader(),
				new Class<?>[] { ProgressUpdater.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return null;
					}
				});
	}

	@Test
	public void theStreamRoundTripsFilesFoldersAndAppsWithTheirLabels() throws Exception {
		File small = TestApp.write(new File(dir, "u b.txt"), "hi");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CommandSender.send(small, out, null, null);
		byte[] name = "u b.txt".getBytes("UTF-8");
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The expected bytes for one file: three four-byte big-endian ints (1, 1 and the name's
		// byte count, 7), then the UTF-8 name, then the content length 2 and the content "hi".
		expected.write(new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, (byte) name.length });
		expected.write(name);
		expected.write(new byte[] { 0, 0, 0, 2, 'h', 'i' });
		assertArrayEquals(expected.toByteArray(), out.toByteArray());

		// The same stream goes on with a folder, an app, raw data sent as a file, an open-folder
		// command and the end marker. One CommandReceiver then processes all of it into inbox.
		CommandSender.send(new File(dir, "tree"), out, null, null);
		CommandSender.sendApps(new File[] { new File(dir, "app.apk") }, out, quietProgress(), lister);
		byte[] data = "streamed".getBytes();
		CommandSender.sendInStreamAsFile("s.txt", new ByteArrayInputStream(data), data.length, out, null);
		CommandSender.openFolder(out);
		CommandSender.endCmds(out);
		File inbox = new File(app.getFilesDir(), "inbox");
		new CommandReceiver(inbox.getPath(), new ByteArrayInputStream(out.toByteArray()), null, lister)
				.processStreamCommands();

		// The expected tree entries are prefixed with tree/, the folder itself is added, and the
		// app appears under its label File Manager.apk instead of app.apk.
		List<String> want = new ArrayList<String>(tree(new File(dir, "tree")));
		for (int i = 0; i < want.size(); i++)
			want.set(i, "tree/" + want.get(i));
		want.add("tree/");
		want.add("u b.txt=" + hash(small));
		want.add("File Manager.apk=" + hash(new File(dir, "app.apk")));
		want.add("s.txt=" + Arrays.hashCode(data));
		Collections.sort(want);
		assertEquals(want, tree(inbox));
		ShadowLooper.idleMainLooper();
		// openFolder makes the lister show inbox once the main looper runs.
		assertEquals(inbox.getPath(), TestApp.path(lister));
	}

	@Test
	public void receivedNamesKeepTheirFoldersAndStayInTheBaseFolder() throws Exception {
		// Paths using .., backslashes or upDir past the base stay inside base. The expected tree
		// has ../made as made, ../../up as up and the backslash path as g.txt, and h.txt lands at
		// base after the two upDir calls.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = "d".getBytes();
		CommandSender.sendInStreamAsFile("in/deep/f.txt", new ByteArrayInputStream(data), 1, out, null);
		CommandSender.createDirs(new File[] { new File("../made") }, out);
		CommandSender.chDir("../../up", out);
		CommandSender.sendInStreamAsFile("..\\..\\g.txt", new ByteArrayInputStream(data), 1, out, null);
		CommandSender.upDir(out);
		CommandSender.upDir(out);
		CommandSender.sendInStreamAsFile("h.txt", new ByteArrayInputStream(data), 1, out, null);
		CommandSender.endCmds(out);
		File box = new File(app.getFilesDir(), "box");
		File base = new File(box, "base");
		new CommandReceiver(base.getPath(), new ByteArrayInputStream(out.toByteArray()), null, null)
				.processStreamCommands();
		assertEquals(Arrays.asList("g.txt=" + Arrays.hashCode(data),
				"h.txt=" + Arrays.hashCode(data), "in/", "in/deep/",
				"in/deep/f.txt=" + Arrays.hashCode(data), "made/", "up/"), tree(base));
		// box holds only base, so nothing was written beside it.
		assertEquals(Arrays.asList("base"), Arrays.asList(box.list()));
	}

	@Test
	public void aStreamCutShortFailsAndTheReceiverTakesTheNextSender() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CommandSender.send(new File(dir, "a.txt"), out, null, null);
		CommandSender.send(new File(dir, "tree"), out, null, null);
		byte[] whole = out.toByteArray();
		// Dropping the last byte cuts the stream inside the tree. The receiver has already written
		// a.txt when it hits EOFException.
		byte[] cut = Arrays.copyOf(whole, whole.length - 1);
		File inbox = new File(app.getFilesDir(), "cut");
		try {
			new CommandReceiver(inbox.getPath(), new ByteArrayInputStream(cut), null, null)
					.processStreamCommands();
			throw new AssertionError("no end of stream");
		} catch (EOFException e) {
			assertTrue(new File(inbox, "a.txt").isFile());
		}

		// Over the socket, the cut stream ends in the failure toast, and the receiver then accepts
		// a second, whole stream.
		toggleReceiver();
		Socket socket = new Socket("127.0.0.1", WiFiFileReceiver.TRANSFER_PORT);
		socket.getOutputStream().write(cut);
		socket.close();
		awaitToast(R.string.nfc_receive_failed);
		socket = new Socket("127.0.0.1", WiFiFileReceiver.TRANSFER_PORT);
		socket.getOutputStream().write(whole);
		// whole has no end command of its own, so endCmds follows it.
		CommandSender.endCmds(socket.getOutputStream());
		awaitToast(R.string.receive_successful);
		assertEquals(tree(new File(dir, "tree")), tree(new File(received, "tree")));
	}

	// ---------------------------------------------------------------- sockets and labels

	/** The sockets this process holds open. */
	private static int sockets() {
		int n = 0;
		// Reads the Linux per-process fd links, where a socket's link name starts with socket:.
		// This works only where /proc exists.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:"))
					n++;
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return n;
	}

	@Test
	public void aSearchThatEndsClosesItsSockets() throws Exception {
		// Counted before the search, so the wait below ends when the search's sockets are closed
		// again.
		final int before = sockets();
		send(R.string.sendWifi, "a.txt");
		awaitToast(R.string.wifi_search_timeout);
		await("the search's sockets closed", new Callable<Boolean>() {
			public Boolean call() {
				return sockets() <= before;
			}
		});
	}

	@Test
	@Config(shadows = P2pPlatform.class)
	public void wifiDirectReceiveEndsTheSendersConnection() throws Exception {
		p2pPeer(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CommandSender.send(new File(dir, "a.txt"), out, null, null);
		CommandSender.endCmds(out);
		broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		final Socket[] peer = new Socket[1];
		// The app listens on WifiP2p.PORT after the connection broadcast, so connection attempts
		// are retried until one is accepted.
		await("the receiver's port", new Callable<Boolean>() {
			public Boolean call() {
				try {
					peer[0] = new Socket("127.0.0.1", WifiP2p.PORT);
					return true;
				} catch (IOException e) {
					return false;
				}
			}
		});
		peer[0].getOutputStream().write(out.toByteArray());
		awaitToast(R.string.receive_successful);
		peer[0].setSoTimeout(5000);
		// read returns -1 once the app has closed its end after the receive. The 5 second timeout
		// makes the test fail instead of hanging.
		assertEquals(-1, peer[0].getInputStream().read());
		peer[0].close();
	}

	@Test
	public void anAppTheSystemCannotReadIsSentUnderTheFallbackLabel() throws Exception {
		// Content that is not a package. sendApps still sends it, and it arrives as Unknown
		// Application.apk.
		File bad = TestApp.write(new File(dir, "bad.apk"), "not a package");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CommandSender.sendApps(new File[] { bad }, out, quietProgress(), lister);
		CommandSender.endCmds(out);
		File inbox = new File(app.getFilesDir(), "apps");
		new CommandReceiver(inbox.getPath(), new ByteArrayInputStream(out.toByteArray()), null, null)
				.processStreamCommands();
		assertEquals(Arrays.asList("Unknown Application.apk=" + hash(bad)), tree(inbox));
	}
}
