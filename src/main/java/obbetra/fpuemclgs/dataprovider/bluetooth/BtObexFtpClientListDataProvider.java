/*
 * Lists the Bluetooth devices paired with the phone, read fresh from the default adapter on each
 * gotoDir. A tap opens the device's root folder on the OBEX FTP page. Positions index mDevices in
 * the order the adapter's bonded set yields them, since this class does not sort. A long press
 * does not select a row here, unlike the base.
 */
package obbetra.fpuemclgs.dataprovider.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeUtil;

/**
 * The Bluetooth devices page (mode 19): the paired devices; a row browses the device's folders
 * over OBEX FTP (mode 18).
 */
public class BtObexFtpClientListDataProvider extends LegacyDataProviderBase {

	private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

	public BtObexFtpClientListDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, (LegacyDataViewProviderBase) viewProvider);
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		// Cleared first, so a missing or switched-off adapter leaves an empty list.
		mDevices = new ArrayList<BluetoothDevice>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			FeUtil.showToast(getLister(), R.string.bt_not_supported);
			// 0 rather than -1: the page is listed empty, and the toast says why.
			return 0;
		}
		if (!adapter.isEnabled()) {
			FeUtil.showToast(getLister(), R.string.bt_off);
			return 0;
		}
		mDevices.addAll(adapter.getBondedDevices());
		if (mDevices.isEmpty())
			FeUtil.showToast(getLister(), R.string.bt_no_paired_devices);
		return mDevices.size();
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		// Listing is marked to run without a background thread; it only reads the adapter's paired
		// set.
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.BT_OBEX_CLIENT_SEARCH_MODE;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < mDevices.size(); i++)
			names.add(getName(i));
		return names;
	}

	/**
	 * The device's name, or its address when it has none.
	 */
	@Override
	public String getName(int pos) {
		// pos must lie within the list; an out-of-range position throws IndexOutOfBoundsException.
		BluetoothDevice device = mDevices.get(pos);
		String name = device.getName();
		return name == null || name.length() == 0 ? device.getAddress() : name;
	}

	public BluetoothDevice getDevice(int pos) {
		return mDevices.get(pos);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		mPageData.gotoDirGeneric(BtObexFtpClientDataProvider.URL_PREFIX
				+ mDevices.get(pos).getAddress() + "/", Mode.BT_OBEX_CLIENT_MODE);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		// Returning false leaves the long press unhandled and selects nothing.
		return false;
	}
}
