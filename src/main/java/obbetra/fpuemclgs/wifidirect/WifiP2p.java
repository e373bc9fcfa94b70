/*
 * Runs a Wi-Fi Direct file transfer. To send, it records the file URI, asks the receiver object to
 * connect with group-owner intent 0 and shows a wait dialog that can be cancelled. When connection
 * info arrives and this device is not group owner, a background task opens a TCP socket to the
 * owner on PORT and writes the file through CommandSender. The other side calls receive(), which
 * listens on PORT and hands the stream to CommandReceiver. mUri doubles as the send-or-receive
 * flag through isSend(), so it must be set before connecting and is cleared when the transfer ends
 * or is cancelled, while the ProgressUpdater callbacks forward progress to whichever task mTask
 * holds.
 */
package obbetra.fpuemclgs.wifidirect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import com.valvolio.java.FileTransferOverStream.CommandReceiver;
import com.valvolio.java.FileTransferOverStream.CommandSender;
import com.valvolio.java.task.FeProgressTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.notificationbar.ProgressUpdater;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;

@SuppressLint("NewApi")
public class WifiP2p implements ProgressUpdater {

	/**
	 * These are this class's own state codes, stored in mWifiP2pState by the broadcast receiver,
	 * not the platform's WIFI_P2P_STATE values.
	 */
	public static final int ENABLED = 0;
	public static final int DISABLED = 1;
	/**
	 * The receiving side listens on this port, and the sending task connects to it at the group
	 * owner's address.
	 */
	public static final int PORT = 8989;

	/**
	 * Static so the runnable inside the static popupWaitDlg can assign it;
	 * onConnectionInfoAvailable and cancel read it later.
	 */
	static AlertDialog mDialog;

	/**
	 * Stays DISABLED until a state-changed broadcast reports that P2P is enabled.
	 */
	private int mWifiP2pState = DISABLED;

	private WifiP2pReceiver mWifiP2pReceiver;
	private String deviceName;
	private Uri mUri;
	private FeProgressTask<Void, Void, Boolean> mTask;

	/**
	 * Must run before send or cancelConnect, which dereference mWifiP2pReceiver; the receiver is
	 * built on the FileLister singleton rather than the passed context and is registered for the
	 * four broadcasts it dispatches on.
	 */
	public void initWifiP2p(Context context) {
		mWifiP2pReceiver = new WifiP2pReceiver(FileLister.getInstance());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter
				.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter
				.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		context.registerReceiver(mWifiP2pReceiver, intentFilter);
	}

	/**
	 * Exceptions from unregistering are swallowed, so calling this twice or without a prior
	 * registration does not throw.
	 */
	public void deinitWifiP2p(Context context) {
		if (mWifiP2pReceiver != null) {
			try {
				context.unregisterReceiver(mWifiP2pReceiver);
			} catch (Exception e1) {

			}
		}
	}

	public void setWifiP2pState(int state) {
		mWifiP2pState = state;
	}

	public int getWifiP2pState() {
		return mWifiP2pState;
	}

	public WifiP2pReceiver getWifiP2pReceiver() {
		return mWifiP2pReceiver;
	}

	/**
	 * Order matters here: mUri is set before connect so that, when connection info arrives later,
	 * isSend() is true and the receiver takes the sending path instead of receive(). The context
	 * is cast to Activity for the dialog.
	 */
	public void send(final Context context, WifiP2pDevice device, Uri uri) {
		FeUtil.createTempFolderIfNotExisted();
		mUri = uri;
		connect(device);
		popupWaitDlg((Activity) context);
	}

	/**
	 * A non-null mUri marks an outgoing transfer.
	 */
	public boolean isSend() {
		return mUri != null;
	}

	private static void popupWaitDlg(final Activity parent) {
		LayoutInflater inflater = (LayoutInflater) parent
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.searchwait, null);
		TextView tv = (TextView) v.findViewById(R.id.wait_progresstext);
		tv.setText(parent.getString(R.string.wifi_p2p_connecting));
		tv.setShadowLayer(
				parent.getResources().getDimensionPixelSize(
						R.dimen.dialog_content_shadow_size),
				parent.getResources().getDimensionPixelSize(R.dimen.shadow_Dx),
				parent.getResources().getDimensionPixelSize(R.dimen.shadow_Dy),
				0);
		tv.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				parent.getResources().getDimension(
						R.dimen.dialog_content_text_small_size));

		// The dialog is built on the UI thread. Any dismissal except the one in
		// onConnectionInfoAvailable, which removes this listener first, runs cancelConnect and
		// tears the connection down.
		parent.runOnUiThread(new Runnable() {
			public void run() {
				mDialog = new AlertDialog.Builder(parent)
						.setTitle(R.string.wifi_direct)
						.setView(v)
						.setOnDismissListener(
								new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(
											DialogInterface dialog) {
										FeApp.getWifiP2p().cancelConnect();
									}
								}).show();
			}
		});
	}

	private void connect(WifiP2pDevice device) {
		deviceName = device.deviceName;
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = device.deviceAddress;
		// Push-button WPS, so no PIN is exchanged.
		config.wps.setup = WpsInfo.PBC;
		// Intent 0 is the lowest wish to own the group, so this sender normally becomes the client
		// and takes the socket-opening branch in onConnectionInfoAvailable.
		config.groupOwnerIntent = 0;

		FeApp.getWifiP2p().getWifiP2pReceiver().connect(config);
	}

	public void onConnectionInfoAvailable(final WifiP2pInfo info) {
		// Only the client side connects out; if this device became group owner, nothing is sent
		// and the wait dialog stays open.
		if (!info.isGroupOwner) {
			if (mDialog != null && mDialog.isShowing()) {
				// The listener is cleared first so that this dismiss does not call cancelConnect
				// and drop the connection just made.
				mDialog.setOnDismissListener(null);
				mDialog.dismiss();
			}
			mTask = new FeProgressTask<Void, Void, Boolean>(
					FileLister.getInstance()) {
				@Override
				protected Boolean doInBackground(Void... params) {
					OutputStream ostream;
					try {
						mClientSocket = new Socket();
						// bind(null) takes an ephemeral local port; connect then waits up to 5000
						// ms for the owner's listening socket.
						mClientSocket.bind(null);
						mClientSocket.connect((new InetSocketAddress(
								info.groupOwnerAddress.getHostAddress(), PORT)),
								5000);
						ostream = mClientSocket.getOutputStream();
					} catch (IOException e) {
						return false;
					}

					// Only the URI's path is used, so the URI must name a local file.
					final File toSendFile = new File(mUri.getPath());
					setTitle(toSendFile.getName());
					try {
						// An app is sent as a one-element array through sendApps. An ordinary file
						// is followed by the reset2BaseDir and openFolder commands, and both paths
						// finish with endCmds.
						if (mWifiP2pReceiver.isSendApp()) {
							final File[] files = { toSendFile };
							CommandSender.sendApps(files, ostream,
									WifiP2p.this, mLister);
						} else {							
							CommandSender.send(toSendFile, ostream,
									WifiP2p.this, mLister);
							CommandSender.reset2BaseDir(ostream);
							CommandSender.openFolder(ostream);
						}
						CommandSender.endCmds(ostream);
					} catch (IOException e) {
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// Clearing mUri makes isSend() false, so any later connection info goes to
					// receive().
					mUri = null;
					FileOperator.closeQuietly(mClientSocket); // endCmds closed it unless the send failed
					if (result) {
						FeUtil.showToastSafeWay(R.string.send_successful);
					} else {
						new AlertDialog.Builder(FileLister.getInstance())
								.setTitle(R.string.warning)
								.setMessage(R.string.nfc_send_failed).show();
					}
				}

				@Override
				public void onCancelled() {
					super.onCancelled();
					// Cancelling the send also closes the sockets and removes or cancels the P2P
					// connection.
					cancelConnect();
				}
			};
			mTask.execute();
		}
	}

	private Socket mClientSocket;
	private ServerSocket mServerSocket;
	private Socket mServerClientSocket;

	/*
	 * Cancel wifip2p && release resource
	 */
	final void cancelConnect() {
		// mUri is cleared first so that any later connection callback takes the receive path.
		mUri = null;
		closeSocket();
		mWifiP2pReceiver.cancelConnect();
	}

	private void closeSocket() {
		try {
			if (mClientSocket != null) {
				mClientSocket.close();
			}
			if (mServerSocket != null) {
				mServerSocket.close();
			}
			if (mServerClientSocket != null) {
				mServerClientSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setValue(int max, int value) {
	}

	/**
	 * Progress calls go to whichever task mTask last held, so a send or receive task must already
	 * exist.
	 */
	@Override
	public void setMax(int max) {
		mTask.setMax(max);
	}

	@Override
	public void setValue(int percent) {
		mTask.setProgress(percent);
	}

	@Override
	public void clear() {
		mTask.setProgress(0);
	}

	/**
	 * The info argument is ignored. The message depends on direction, and when sending it puts the
	 * peer name saved by connect between the two sending strings.
	 */
	@Override
	public void setInfo(String info) {
		if (isSend()) {
			mTask.setMessage(FileLister.getInstance().getString(
					R.string.wifi_p2p_sending_0)
					+ deviceName
					+ FileLister.getInstance().getString(
							R.string.wifi_p2p_sending_1));
		} else {
			mTask.setMessage(FileLister.getInstance().getString(
					R.string.wifi_p2p_receiving));
		}

	}

	@Override
	public void setToast(String text) {
		FeUtil.showToastSafeWay(text);
	}

	@Override
	public void setName(String name) {
		mTask.setTitle(name);
	}

	@Override
	public void setContentIntent(PendingIntent pendingIntent) {

	}

	@Override
	public void setIcon(int id) {

	}

	/**
	 * The receiver calls this on a disconnect broadcast. Cancelling the dialog fires its dismiss
	 * listener, and mTask's onCancelled override also calls cancelConnect.
	 */
	public void cancel() {
		mUri = null;
		if ((mDialog != null) && (mDialog.isShowing())) {
			mDialog.cancel();
		}
		if (mTask != null) {
			mTask.cancel(true);
		}
	}

	/**
	 * Called for each connection where this device has no pending send. It blocks in accept on
	 * PORT until one sender connects, then writes incoming files under the received-files
	 * directory.
	 */
	public void receive() {
		mTask = new FeProgressTask<Void, Void, Boolean>(
				FileLister.getInstance()) {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					mServerSocket = new ServerSocket(PORT);
					mServerClientSocket = mServerSocket.accept();
					mServerSocket.close(); // one sender per receive: port 8989 is free again

					final CommandReceiver cmdReceiver = new CommandReceiver(
							FeUtil.getReceivedFilesDirName(),
							mServerClientSocket.getInputStream(), WifiP2p.this,
							mLister);
					cmdReceiver.processStreamCommands();
					mServerClientSocket.close();

				} catch (Exception e) {
					// Any failure, including accept being interrupted when closeSocket closes the
					// server socket, returns false and leads to the warning dialog.
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					FeUtil.showToastSafeWay(R.string.receive_successful);
				} else {
					new AlertDialog.Builder(FileLister.getInstance())
							.setTitle(R.string.warning)
							.setMessage(R.string.nfc_receive_failed).show();
				}
			}

			@Override
			public void onCancelled() {
				super.onCancelled();
				cancelConnect();
			}
		};
		mTask.execute();
	}

}
