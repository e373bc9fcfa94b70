package obbetra.fileexplorer.task;

import com.valvolio.java.L;
import com.valvolio.java.task.FeProgressTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;

/**
 * Looks for receivers on the local network behind a progress dialog: broadcasts the probe once,
 * collects the answers for SEARCH_TIME ms, then hands the receivers found (name to address) to the
 * listener. Answers from this device's own address are skipped.
 */
public class FindServerProgressTask extends FeProgressTask<Void, Void, Map<String, String>> {

	/** The probe and the answers it expects. */
	public interface ServerProbe {
		int getProbePort();

		/** The probe packet; replyPort is where the answers must go. */
		byte[] makeProbe(int replyPort) throws IOException;

		/** The receiver name an answer gives, or null when the packet is no answer. */
		String readReply(byte[] data, int length) throws IOException;
	}

	public interface OnServerFoundListener {
		void onServerFound(Map<String, String> servers);
	}

	private static final int SEARCH_TIME = 2000;

	private final ServerProbe mProbe;
	private final OnServerFoundListener mListener;

	public FindServerProgressTask(FileLister lister, ServerProbe probe,
			OnServerFoundListener listener) {
		super(lister);
		mProbe = probe;
		mListener = listener;
		setTitle(R.string.searching_wifi_devices);
	}

	@Override
	protected Map<String, String> doInBackground(Void... params) {
		Map<String, String> servers = new LinkedHashMap<String, String>();
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			byte[] probe = mProbe.makeProbe(socket.getLocalPort());
			socket.send(new DatagramPacket(probe, probe.length,
					InetAddress.getByName("255.255.255.255"), mProbe.getProbePort()));

			String localIp = NetworkUtil.getLocalIpAddress();
			byte[] data = new byte[256];
			long deadline = System.currentTimeMillis() + SEARCH_TIME;
			while (!isCancelled()) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					break;
				socket.setSoTimeout((int) left);
				DatagramPacket pack = new DatagramPacket(data, data.length);
				try {
					socket.receive(pack);
				} catch (SocketTimeoutException e) {
					break;
				}
				String ip = pack.getAddress().getHostAddress();
				if (ip.equals(localIp))
					continue;
				try {
					String name = mProbe.readReply(pack.getData(), pack.getLength());
					if (name != null)
						servers.put(name, ip);
				} catch (IOException e) {
					L.wFrank(e);
				}
			}
		} catch (IOException e) {
			L.wFrank(e);
		} finally {
			if (socket != null)
				socket.close();
		}
		return servers;
	}

	@Override
	protected void onPostExecute(Map<String, String> servers) {
		super.onPostExecute(servers);
		if (servers.isEmpty())
			FeUtil.showToastSafeWay(R.string.wifi_search_timeout);
		else
			mListener.onServerFound(servers);
	}
}
