package standin.nfc;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.valvolio.java.FileTransferOverStream.CommandReceiver;
import com.valvolio.java.FileTransferOverStream.CommandSender;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import obbetra.fpuemclgs.TapProcessActivity;

/**
 * Stand-in for a second phone running the app, held against this one for an NFC tap. receive
 * takes the NDEF message the app offered (a TapProcessActivity.MIME_TYPE record holding
 * "address:port") and fetches the file over the command stream into the peer's own folder. offer
 * does the other direction: it waits on a free local port to send a file and gives the
 * NDEF_DISCOVERED intent the phone's tap delivers to the app.
 */
public class NfcTapPeer {

	private final File mInbox;
	private Thread mSender;
	private volatile IOException mSendError;

	public NfcTapPeer(File inbox) {
		mInbox = inbox;
	}

	public File getInbox() {
		return mInbox;
	}

	/** Returns once the whole stream is received. */
	public void receive(NdefMessage message) throws IOException {
		String address = new String(message.getRecords()[0].getPayload(), "UTF-8");
		int colon = address.lastIndexOf(':');
		Socket socket = new Socket(address.substring(0, colon),
				Integer.parseInt(address.substring(colon + 1)));
		try {
			new CommandReceiver(mInbox.getPath(), socket.getInputStream(), null, null)
					.processStreamCommands();
		} finally {
			socket.close();
		}
	}

	public Intent offer(Context context, final File file) throws IOException {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		mSender = new Thread("NfcTapPeer") {
			@Override
			public void run() {
				try {
					Socket socket = server.accept();
					OutputStream out = socket.getOutputStream();
					CommandSender.send(file, out, null, null);
					CommandSender.reset2BaseDir(out);
					CommandSender.openFolder(out);
					CommandSender.endCmds(out);
					socket.close();
				} catch (IOException e) {
					mSendError = e;
				} finally {
					try {
						server.close();
					} catch (IOException e) {
					}
				}
			}
		};
		mSender.start();
		NdefMessage message = new NdefMessage(new NdefRecord[] {
				NdefRecord.createMime(TapProcessActivity.MIME_TYPE,
						("127.0.0.1:" + server.getLocalPort()).getBytes("UTF-8")),
				NdefRecord.createApplicationRecord(context.getPackageName()) });
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.setType(TapProcessActivity.MIME_TYPE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
		return intent;
	}

	/** Waits for the offered file to be sent; throws what sending threw. */
	public void awaitSent(long millis) throws IOException, InterruptedException {
		if (mSender != null)
			mSender.join(millis);
		if (mSendError != null)
			throw mSendError;
	}
}
