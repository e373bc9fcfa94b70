package standin.wifidirect;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.valvolio.java.FileTransferOverStream.CommandReceiver;
import com.valvolio.java.FileTransferOverStream.CommandSender;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import obbetra.fpuemclgs.wifidirect.WifiP2p;

/**
 * Stand-in for a Wi-Fi Direct peer device on 127.0.0.1. It gives what the platform reports about
 * it (its device entry, the peer list, the connection info of the group it forms with the app,
 * the connection broadcasts) and does its side of the transfer: as group owner it waits on port
 * 8989 (WifiP2p.PORT) and receives the app's command stream into its own folder; as a client it
 * connects to the app's port 8989 and sends a file the way the app's sender does.
 */
public class WifiDirectPeer {

	private final WifiP2pDevice mDevice;
	private final File mInbox;
	private Thread mWorker;
	private volatile IOException mError;

	public WifiDirectPeer(String name, String address, File inbox) {
		mDevice = new WifiP2pDevice();
		mDevice.deviceName = name;
		mDevice.deviceAddress = address;
		mDevice.status = WifiP2pDevice.AVAILABLE;
		mInbox = inbox;
	}

	public WifiP2pDevice getDevice() {
		return mDevice;
	}

	public File getInbox() {
		return mInbox;
	}

	public WifiP2pDeviceList getPeerList() {
		ArrayList<WifiP2pDevice> devices = new ArrayList<WifiP2pDevice>();
		devices.add(mDevice);
		return new WifiP2pDeviceList(devices);
	}

	/** The group as the app sees it; the owner's address is 127.0.0.1. */
	public WifiP2pInfo getConnectionInfo(boolean peerIsGroupOwner) throws IOException {
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.isGroupOwner = !peerIsGroupOwner;
		info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
		return info;
	}

	public Intent getConnectionChangedIntent(boolean connected) {
		NetworkInfo network = new NetworkInfo(ConnectivityManager.TYPE_WIFI_P2P, 0, "WIFI_P2P", "");
		network.setIsAvailable(true);
		network.setDetailedState(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, null, null);
		Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network);
		return intent;
	}

	/**
	 * Waits as group owner for one sender on port 8989 and receives its stream into the inbox.
	 * The port is listened on when this returns.
	 */
	public void startGroupOwner() throws IOException {
		final ServerSocket server = new ServerSocket(WifiP2p.PORT);
		mWorker = new Thread("WifiDirectPeer-owner") {
			@Override
			public void run() {
				try {
					Socket socket = server.accept();
					try {
						new CommandReceiver(mInbox.getPath(), socket.getInputStream(), null, null)
								.processStreamCommands();
					} finally {
						socket.close();
					}
				} catch (IOException e) {
					mError = e;
				} finally {
					try {
						server.close();
					} catch (IOException e) {
					}
				}
			}
		};
		mWorker.start();
	}

	/**
	 * Sends file to the app at host:8989 as a client, retrying the connection for up to
	 * waitMillis while the app's side is not listening yet.
	 */
	public void sendTo(final String host, final File file, final long waitMillis) {
		mWorker = new Thread("WifiDirectPeer-client") {
			@Override
			public void run() {
				long deadline = System.currentTimeMillis() + waitMillis;
				try {
					Socket socket;
					while (true) {
						try {
							socket = new Socket(host, WifiP2p.PORT);
							break;
						} catch (ConnectException e) {
							if (System.currentTimeMillis() > deadline)
								throw e;
							Thread.sleep(50);
						}
					}
					OutputStream out = socket.getOutputStream();
					CommandSender.send(file, out, null, null);
					CommandSender.reset2BaseDir(out);
					CommandSender.openFolder(out);
					CommandSender.endCmds(out);
					socket.close();
				} catch (IOException e) {
					mError = e;
				} catch (InterruptedException e) {
					mError = new IOException(e);
				}
			}
		};
		mWorker.start();
	}

	/** Waits for the receive or send under way; throws what it threw. */
	public void await(long millis) throws IOException, InterruptedException {
		if (mWorker != null)
			mWorker.join(millis);
		if (mError != null)
			throw mError;
	}
}
