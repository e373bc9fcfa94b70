package obbetra.fpuemclgs.bluetooth.ObexFTP;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import standin.bluetooth.ObexFtpDevice;

/**
 * The OBEX FTP server over Bluetooth: while it runs, paired devices browse, read and write the
 * storage of this phone. Started with startService; stopObexFTPService() ends it.
 */
public class FeObexFTPServerService extends Service {

	private static FeObexFTPServerService sInstance;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sInstance = this;
		ObexFtpDevice.listen(Environment.getExternalStorageDirectory());
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		ObexFtpDevice.close();
		if (sInstance == this)
			sInstance = null;
		super.onDestroy();
	}

	public static boolean isStarted() {
		return sInstance != null;
	}

	/**
	 * Stops the server, if it runs.
	 */
	public static void stopObexFTPService() {
		ObexFtpDevice.close();
		FeObexFTPServerService service = sInstance;
		sInstance = null;
		if (service != null)
			service.stopSelf();
	}
}
