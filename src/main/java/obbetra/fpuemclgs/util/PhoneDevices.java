package obbetra.fpuemclgs.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

/**
 * Questions about the device's hardware.
 */
public class PhoneDevices {

	/** True when the device has an NFC adapter. */
	public static boolean isSupportNFC(Context context) {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC))
			return false;
		try {
			return NfcAdapter.getDefaultAdapter(context) != null;
		} catch (Exception e) {
			return false;
		}
	}
}
