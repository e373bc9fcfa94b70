package obbetra.fpuemclgs.popupmenu.Listeners;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.FeLogicFile;
import obbetra.fpuemclgs.util.ArrayListToArray;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * Sends one file by Bluetooth: lists the paired devices and hands the file to the system's
 * Bluetooth object push (OPP) share table for the chosen one, which pushes it over OBEX.
 */
public class BtDeviceSelectListeners {

	/** The system Bluetooth share table and the columns of an outgoing share. */
	public static final Uri OPP_CONTENT_URI = Uri.parse("content://com.android.bluetooth.opp/btopp");
	public static final String OPP_URI = "uri";
	public static final String OPP_DESTINATION = "destination";
	public static final String OPP_DIRECTION = "direction";
	public static final String OPP_TIMESTAMP = "timestamp";
	public static final int OPP_DIRECTION_OUTBOUND = 0;

	private final FeLogicFile mFile;
	private final List<BluetoothDevice> mDevices;

	public BtDeviceSelectListeners(FeLogicFile file, List<BluetoothDevice> devices) {
		mFile = file;
		mDevices = devices;
	}

	/**
	 * Asks to switch Bluetooth on when it is off; otherwise shows the paired devices.
	 */
	public static void showMenu(final FileLister lister, FeLogicFile file) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			FeUtil.showToastSafeWay(R.string.bt_not_supported);
			return;
		}
		if (!adapter.isEnabled()) {
			lister.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
			return;
		}
		List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
		if (devices.isEmpty()) {
			new AlertDialog.Builder(lister).setTitle(R.string.send_via_bt)
					.setMessage(R.string.bt_no_paired_devices).show();
			return;
		}
		ArrayList<CharSequence> names = new ArrayList<CharSequence>();
		for (BluetoothDevice device : devices) {
			String name = device.getName();
			names.add(name != null ? name : device.getAddress());
		}
		final BtDeviceSelectListeners listener = new BtDeviceSelectListeners(file, devices);
		new AlertDialog.Builder(lister).setTitle(R.string.bt_select_device)
				.setItems(ArrayListToArray.toArray(names), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onMenuClick(lister, which);
					}
				}).show();
	}

	public void onMenuClick(Context context, int which) {
		ContentValues values = new ContentValues();
		values.put(OPP_URI, Uri.fromFile(new File(mFile.getPath())).toString());
		values.put(OPP_DESTINATION, mDevices.get(which).getAddress());
		values.put(OPP_DIRECTION, OPP_DIRECTION_OUTBOUND);
		values.put(OPP_TIMESTAMP, System.currentTimeMillis());
		Uri share = null;
		try {
			share = context.getContentResolver().insert(OPP_CONTENT_URI, values);
		} catch (RuntimeException e) {
			// The share table is closed to this app (no Bluetooth service, or no access to it).
		}
		FeUtil.showToastSafeWay(share != null ? R.string.bt_sending : R.string.nfc_send_failed);
	}
}
