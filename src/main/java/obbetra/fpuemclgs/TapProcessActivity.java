/*
 * Sends or receives one file between two phones, using NFC only to pass a TCP address. The sending
 * side opens a server socket on a free port and pushes an NDEF message whose first record holds
 * "ip:port". A worker thread then waits for the peer to connect and writes the file as commands.
 * The receiving side is started by that message, reads the first record, connects and runs
 * CommandReceiver. Both workers report progress through the ProgressUpdater methods, which move
 * each update onto the UI thread, and both end through done(), which shows the result and closes
 * the screen.
 */
package obbetra.fpuemclgs;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;

import com.valvolio.java.FileTransferOverStream.CommandReceiver;
import com.valvolio.java.FileTransferOverStream.CommandSender;
import com.valvolio.java.L;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

import obbetra.fpuemclgs.notificationbar.ProgressUpdater;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.NetworkUtil;

/**
 * Send by NFC tap. Started with the file's path as data, it waits on a free TCP port and offers
 * the peer an NDEF message (a MIME_TYPE record holding "address:port", and this app's record);
 * when the phones touch, the peer connects and the file goes over the command stream. Started by
 * the peer's message (NDEF_DISCOVERED), it connects to the address given and receives into the
 * received-files folder.
 */
@SuppressLint("NewApi")
public class TapProcessActivity extends Activity implements ProgressUpdater {

	public static final String MIME_TYPE = "application/obbetra.fpuemclgs";

	private TextView mTip;
	private ProgressBar mProgress;
	private ServerSocket mServerSocket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tap_process);
		mTip = (TextView) findViewById(R.id.tap_tip);
		mProgress = (ProgressBar) findViewById(R.id.tap_progress);

		Intent intent = getIntent();
		// The receiving check comes first because a discovered-message intent carries the NDEF
		// payload, not a file path; only the sending path needs NFC to be present and on.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			receive(intent);
			return;
		}
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter == null) {
			done(R.string.nfc_not_supported);
			return;
		}
		if (!adapter.isEnabled()) {
			// With NFC off the settings screen is opened and this screen closes, so the user has
			// to start the send again after turning NFC on.
			startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
			done(R.string.nfc_disabled);
			return;
		}
		send(adapter, new File(intent.getData().getPath()));
	}

	@Override
	protected void onDestroy() {
		closeServer();
		super.onDestroy();
	}

	private void send(NfcAdapter adapter, final File file) {
		try {
			// Port 0 lets the system pick any free port; the chosen port goes into the NDEF
			// payload.
			mServerSocket = new ServerSocket(0);
		} catch (IOException e) {
			L.wFrank(e);
			done(R.string.nfc_send_failed);
			return;
		}
		mTip.setText(getString(R.string.nfc_tap_tip) + "\n" + file.getName());
		String ip = NetworkUtil.getLocalIpAddress();
		String address = (ip != null ? ip : "127.0.0.1") + ":" + mServerSocket.getLocalPort();
		// The MIME record comes first, as receive() reads the payload of record 0 only.
		NdefMessage message = new NdefMessage(new NdefRecord[] {
				NdefRecord.createMime(MIME_TYPE, address.getBytes()),
				NdefRecord.createApplicationRecord(getPackageName()) });
		adapter.setNdefPushMessage(message, this);

		new Thread() {
			@Override
			public void run() {
				int result = R.string.send_successful;
				try {
					// Blocks until the peer connects; if closeServer() runs first, accept throws,
					// which leads to the failure result.
					Socket socket = mServerSocket.accept();
					OutputStream out = socket.getOutputStream();
					// After the file, the stream tells the receiver to go back to its base folder,
					// open it, and end the command sequence, in that order.
					CommandSender.send(file, out, TapProcessActivity.this, TapProcessActivity.this);
					CommandSender.reset2BaseDir(out);
					CommandSender.openFolder(out);
					CommandSender.endCmds(out);
					socket.close();
				} catch (IOException e) {
					L.wFrank(e);
					result = R.string.nfc_send_failed;
				}
				// The server socket is closed once one peer has been served, so a second tap can't
				// connect.
				closeServer();
				done(result);
			}
		}.start();
	}

	private void receive(Intent intent) {
		Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (messages == null || messages.length == 0) {
			done(R.string.nfc_receive_failed);
			return;
		}
		// Parsed as "host:port", the format send() writes.
		final String address = new String(((NdefMessage) messages[0]).getRecords()[0].getPayload());
		mTip.setText(R.string.nfc_receiving);

		new Thread() {
			@Override
			public void run() {
				int result = R.string.receive_successful;
				try {
					int colon = address.lastIndexOf(':');
					Socket socket = new Socket(address.substring(0, colon),
							Integer.parseInt(address.substring(colon + 1)));
					try {
						new CommandReceiver(FeUtil.getReceivedFilesDirName(), socket.getInputStream(),
								TapProcessActivity.this, FileLister.getInstance()).processStreamCommands();
					} finally {
						socket.close();
					}
				} catch (Exception e) {
					L.wFrank(e);
					result = R.string.nfc_receive_failed;
				}
				done(result);
			}
		}.start();
	}

	private void closeServer() {
		try {
			if (mServerSocket != null)
				mServerSocket.close();
		} catch (IOException e) {
			L.wFrank(e);
		}
	}

	/** Tells the result and closes the screen; callable from any thread. */
	private void done(final int messageId) {
		// The worker threads call this, so the toast and finish() are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FeUtil.showToastSafeWay(messageId);
				finish();
			}
		});
	}

	@Override
	public void setValue(final int max, final int value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Max is set before progress so that the new value isn't limited by the old
				// maximum.
				mProgress.setMax(max);
				mProgress.setProgress(value);
			}
		});
	}

	@Override
	public void setMax(final int max) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgress.setMax(max);
			}
		});
	}

	@Override
	public void setValue(final int value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgress.setProgress(value);
			}
		});
	}

	@Override
	public void clear() {
		// Resets only the progress; the maximum stays as last set.
		setValue(0);
	}

	@Override
	public void setInfo(final String info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTip.setText(info);
			}
		});
	}

	@Override
	public void setToast(String text) {
		FeUtil.showToastSafeWay(text);
	}

	@Override
	public void setName(final String name) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setTitle(name);
			}
		});
	}

	@Override
	public void setContentIntent(PendingIntent intent) {
	}

	@Override
	public void setIcon(int id) {
	}
}
