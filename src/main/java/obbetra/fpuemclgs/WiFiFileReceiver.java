package obbetra.fpuemclgs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import com.valvolio.java.FileTransferOverStream.ByteStream;
import com.valvolio.java.FileTransferOverStream.CommandReceiver;
import com.valvolio.java.L;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import obbetra.fpuemclgs.util.FeUtil;

/**
 * Receives files sent over Wi-Fi. It answers the probe on UDP 46200 (multicast group 230.1.2.3,
 * and broadcasts to that port) with "FileExpert" and this device's name, sent to the port the
 * probe names (from 127.0.0.1 when the probe comes from this machine), and accepts senders on
 * TCP 46195, one at a time, writing what they send under the received-files folder with
 * CommandReceiver.
 */
public class WiFiFileReceiver extends Service {

	public static final String PROBE_TAG = "FileExpert";
	public static final String GROUP = "230.1.2.3";
	public static final int PROBE_PORT = 46200;
	public static final int TRANSFER_PORT = 46195;

	private static WiFiFileReceiver sInstance;

	private MulticastSocket mProbeSocket;
	private ServerSocket mServerSocket;
	private WifiManager.MulticastLock mMulticastLock;

	public static void enableService(Context context) {
		context.startService(new Intent(context, WiFiFileReceiver.class));
	}

	public static void disableService() {
		if (sInstance != null)
			sInstance.stopSelf();
	}

	public static boolean isReceiverStarted() {
		return sInstance != null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			mMulticastLock = wifi.createMulticastLock("WiFiFileReceiver");
			mMulticastLock.acquire();
		}
		try {
			mProbeSocket = new MulticastSocket(PROBE_PORT);
			try {
				mProbeSocket.joinGroup(InetAddress.getByName(GROUP));
			} catch (IOException e) {
				// No multicast route: only broadcast probes are answered.
				L.wFrank(e);
			}
			mServerSocket = new ServerSocket(TRANSFER_PORT);
		} catch (IOException e) {
			L.wFrank(e);
			FeUtil.showToastSafeWay(R.string.wifi_receiver_start_failed);
			stopSelf();
			return;
		}
		new Thread("WiFiFileReceiver-probe") {
			@Override
			public void run() {
				answerProbes(mProbeSocket);
			}
		}.start();
		new Thread("WiFiFileReceiver-accept") {
			@Override
			public void run() {
				acceptSenders(mServerSocket);
			}
		}.start();
		refreshLister();
	}

	@Override
	public void onDestroy() {
		sInstance = null;
		if (mProbeSocket != null)
			mProbeSocket.close();
		try {
			if (mServerSocket != null)
				mServerSocket.close();
		} catch (IOException e) {
			L.wFrank(e);
		}
		if (mMulticastLock != null && mMulticastLock.isHeld())
			mMulticastLock.release();
		super.onDestroy();
		refreshLister();
	}

	/** The tools page's switch row tells whether the receiver runs. */
	private static void refreshLister() {
		if (FileLister.getInstance() != null)
			FileLister.getInstance().refresh();
	}

	/**
	 * Ends when onDestroy closes the socket. Packets that are not a probe are skipped.
	 */
	private static void answerProbes(MulticastSocket socket) {
		final byte[] data = new byte[256];
		while (!socket.isClosed()) {
			try {
				DatagramPacket pack = new DatagramPacket(data, data.length);
				socket.receive(pack);
				ByteArrayInputStream in = new ByteArrayInputStream(pack.getData(), 0,
						pack.getLength());
				if (!PROBE_TAG.equals(ByteStream.toString(in)))
					continue;
				int replyPort = Integer.parseInt(ByteStream.toString(in));

				ByteArrayOutputStream out = new ByteArrayOutputStream(64);
				ByteStream.toStream(out, PROBE_TAG);
				ByteStream.toStream(out, Build.MODEL);
				byte[] reply = out.toByteArray();
				// A probe from this machine (the app's own search) is answered from 127.0.0.1, as
				// the searches skip answers from this device's network address.
				InetAddress to = isThisMachine(pack.getAddress()) ? InetAddress.getByName("127.0.0.1")
						: pack.getAddress();
				socket.send(new DatagramPacket(reply, reply.length, to, replyPort));
			} catch (IOException e) {
				L.wFrank(e);
			} catch (NumberFormatException e) {
				L.wFrank(e);
			}
		}
	}

	private static boolean isThisMachine(InetAddress address) {
		try {
			return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
		} catch (SocketException e) {
			return false;
		}
	}

	/**
	 * Ends when onDestroy closes the server socket. Each sender's stream runs to its end command
	 * before the next sender is taken.
	 */
	private static void acceptSenders(ServerSocket server) {
		while (!server.isClosed()) {
			Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				return;
			}
			try {
				new CommandReceiver(FeUtil.getReceivedFilesDirName(), socket.getInputStream(),
						null, FileLister.getInstance()).processStreamCommands();
				FeUtil.showToastSafeWay(R.string.receive_successful);
			} catch (IOException e) {
				L.wFrank(e);
				FeUtil.showToastSafeWay(R.string.nfc_receive_failed);
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					L.wFrank(e);
				}
			}
		}
	}
}
