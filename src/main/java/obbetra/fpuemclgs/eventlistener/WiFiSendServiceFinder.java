package obbetra.fpuemclgs.eventlistener;

import com.valvolio.java.FileTransferOverStream.ByteStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import obbetra.fileexplorer.task.FindServerProgressTask;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.WiFiFileReceiver;
import obbetra.fpuemclgs.popupmenu.Listeners.WiFiSendListener;

/**
 * The older Wi-Fi send: gives FindServerProgressTask the receiver probe ("FileExpert" and the
 * reply port, the answer being "FileExpert" and the receiver's name), and once receivers are
 * found lets the user pick one to send the files to.
 */
public class WiFiSendServiceFinder implements FindServerProgressTask.ServerProbe,
		FindServerProgressTask.OnServerFoundListener {

	private final Set<File> mFiles;
	private final FileLister mLister;

	public WiFiSendServiceFinder(Set<File> files, FileLister lister) {
		mFiles = files;
		mLister = lister;
	}

	@Override
	public int getProbePort() {
		return WiFiFileReceiver.PROBE_PORT;
	}

	@Override
	public byte[] makeProbe(int replyPort) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(64);
		ByteStream.toStream(out, WiFiFileReceiver.PROBE_TAG);
		ByteStream.toStream(out, String.valueOf(replyPort));
		return out.toByteArray();
	}

	@Override
	public String readReply(byte[] data, int length) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data, 0, length);
		if (!WiFiFileReceiver.PROBE_TAG.equals(ByteStream.toString(in)))
			return null;
		return ByteStream.toString(in);
	}

	@Override
	public void onServerFound(Map<String, String> servers) {
		WiFiSendListener.showMenu(servers, mLister, mFiles);
	}
}
