/*
 * Listens for Wi-Fi Direct broadcasts and turns them into calls on the app-wide WifiP2p instance
 * from FeApp. The constructor gets the platform manager and a channel. wifiP2pSearch shows a wait
 * dialog and starts discovery, the peers-changed broadcast requests the peer list, and
 * onPeersAvailable replaces mPeers and shows device names in the same order, so a menu position i
 * maps back through getWifiP2pPeer(i). A connected broadcast requests connection info, which
 * WifiP2p.isSend() routes to sending or receiving, while a disconnect cancels the transfer;
 * mDevice keeps this device's own status so cancelConnect can choose between removing the group
 * and cancelling a pending invite.
 */
package obbetra.fpuemclgs.wifidirect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import com.valvolio.java.L;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.popupmenu.Listeners.WifiDirectListener;

@SuppressLint("NewApi")
public class WifiP2pReceiver extends BroadcastReceiver implements
		ConnectionInfoListener, PeerListListener {

	private FileLister mActivity;
	/**
	 * Set before sending and read by the sending task to choose the app-sending command path.
	 */
	private boolean mSendApp;
	/**
	 * Replaced as a whole on each shown peer list, so an index passed to getWifiP2pPeer is valid
	 * only for the most recent list.
	 */
	private List<WifiP2pDevice> mPeers = new ArrayList<WifiP2pDevice>();
	private WifiP2pManager mManager;
	private Channel mChannel;
	/**
	 * The search-wait dialog, reused across searches by alertWait; the peer and discovery-failure
	 * callbacks act only while it is showing.
	 */
	private AlertDialog mDialog;
	/**
	 * Stays null until the first this-device-changed broadcast.
	 */
	private WifiP2pDevice mDevice;

	public WifiP2pReceiver(FileLister activity) {
		mActivity = activity;
		mManager = (WifiP2pManager) activity
				.getSystemService(Context.WIFI_P2P_SERVICE);
		// The channel delivers callbacks on the activity's main looper, so this class's listener
		// methods run on the UI thread.
		mChannel = mManager.initialize(activity, activity.getMainLooper(),
				new ChannelListener() {
					@Override
					public void onChannelDisconnected() {
						L.d("WifiDirect", "onChannelDisconnected");
					}
				});
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// Yields -1 when the extra is absent, which falls into the DISABLED branch.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			L.d("WifiDirect", "P2P state changed - " + state);
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				FeApp.getWifiP2p().setWifiP2pState(WifiP2p.ENABLED);
			} else {
				FeApp.getWifiP2p().setWifiP2pState(WifiP2p.DISABLED);
			}
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			L.d("WifiDirect", "P2P peers changed");
			if (mManager != null) {
				mManager.requestPeers(mChannel, this);
			}
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
				.equals(action)) {
			L.d("WifiDirect", "P2P connection changed");
			if (mManager != null) {
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				// The connected state from the broadcast's NetworkInfo decides between asking for
				// connection info and tearing down.
				if (networkInfo.isConnected()) {
					// we are connected with the other device, request
					// connection
					// info to find group owner IP
					mManager.requestConnectionInfo(mChannel, this);
				} else {
					// It's a disconnect
					FeApp.getWifiP2p().cancel();
				}
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
				.equals(action)) {
			L.d("WifiDirect", "P2P this device changed");
			updateThisDevice(intent
					.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
		}
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		L.d("WifiDirect", "onPeersAvailable");
		// Peer updates that arrive while no search dialog is showing are ignored, so mPeers keeps
		// the list shown last.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mPeers.clear();
			mPeers.addAll(peers.getDeviceList());
			if (mPeers == null || mPeers.isEmpty()) {
				showDeviceNotFound();
				return;
			}

			ArrayList<CharSequence> textlist = new ArrayList<CharSequence>();

			textlist.clear();
			for (WifiP2pDevice device : mPeers) {
				textlist.add(device.deviceName);
			}
			WifiDirectListener.showMenu(mActivity, textlist);
		}
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		L.d("WifiDirect", "onConnectionInfoAvailable");
		// Both devices get this callback. The one with a pending URI sends, and any other starts
		// listening; for example, a peer that accepted an invitation without choosing a file calls
		// receive().
		if (FeApp.getWifiP2p().isSend()) {
			FeApp.getWifiP2p().onConnectionInfoAvailable(info);
		} else {
			FeApp.getWifiP2p().receive();
		}
	}

	public void setSendApp(boolean sendApp) {
		mSendApp = sendApp;
	}

	public boolean isSendApp() {
		return mSendApp;
	}

	public WifiP2pDevice getWifiP2pPeer(int index) {
		return mPeers.get(index);
	}

	/**
	 * The wait dialog stays up on success and is closed later by onPeersAvailable, or here on
	 * failure together with a not-found warning.
	 */
	public void wifiP2pSearch() {
		alertWait();
		mManager
				.discoverPeers(mChannel,
						new WifiP2pManager.ActionListener() {
							@Override
							public void onSuccess() {

							}

							@Override
							public void onFailure(int reasonCode) {
								if (mDialog != null && mDialog.isShowing()) {
									mDialog.dismiss();
									showDeviceNotFound();
								}
							}
						});
	}

	private void showDeviceNotFound() {
		new AlertDialog.Builder(mActivity).setTitle(R.string.warning)
				.setMessage(R.string.wifi_p2p_not_found).show();
	}

	/**
	 * The result callbacks are empty; the outcome is seen only through later connection-changed
	 * broadcasts.
	 */
	public void connect(WifiP2pConfig config) {
		mManager.connect(mChannel, config, new ActionListener() {

			@Override
			public void onSuccess() {

			}

			@Override
			public void onFailure(int reason) {

			}
		});
	}

	public void cancelConnect() {
		if (mManager != null) {
			// A null mDevice or a connected device removes the whole group; an invited or
			// available device cancels the pending connect; any other status does nothing.
			if (mDevice == null || mDevice.status == WifiP2pDevice.CONNECTED) {
				disconnect();
			} else if (mDevice.status == WifiP2pDevice.INVITED
					|| mDevice.status == WifiP2pDevice.AVAILABLE) {
				mManager.cancelConnect(mChannel, new ActionListener() {

					@Override
					public void onSuccess() {

					}

					@Override
					public void onFailure(int reasonCode) {

					}
				});
			}
		}
	}

	private void disconnect() {
		mManager.removeGroup(mChannel, new ActionListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int reason) {
			}
		});
	}

	private void alertWait() {
		// A hidden existing dialog is shown again as is. Otherwise, including when a dialog is
		// still showing, a new one is inflated and replaces mDialog.
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		} else {
			LayoutInflater inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.searchwait, null);
			TextView tv = (TextView) v.findViewById(R.id.wait_progresstext);
			tv.setShadowLayer(
					mActivity.getResources().getDimensionPixelSize(
							R.dimen.dialog_content_shadow_size),
					mActivity.getResources().getDimensionPixelSize(
							R.dimen.shadow_Dx),
					mActivity.getResources().getDimensionPixelSize(
							R.dimen.shadow_Dy), 0);
			tv.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					mActivity.getResources().getDimension(
							R.dimen.dialog_content_text_small_size));
			tv.setText(R.string.wifi_p2p_searching);

			mDialog = new AlertDialog.Builder(mActivity).setTitle(
					R.string.wifi_direct).setView(v).show();
		}
	}

	private void updateThisDevice(WifiP2pDevice device) {
		this.mDevice = device;
	}
}
