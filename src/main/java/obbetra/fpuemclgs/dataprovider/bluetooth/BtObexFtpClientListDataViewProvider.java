/*
 * Rows of a Bluetooth device list, built by the base class with a title, an icon and the default
 * menu; no path is shown.
 */
package obbetra.fpuemclgs.dataprovider.bluetooth;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.ItemListDataViewProviderBase;
import obbetra.fpuemclgs.menu.MenuListenerManager;

/**
 * Rows of the Bluetooth devices page: name and address of each paired device.
 */
public class BtObexFtpClientListDataViewProvider extends ItemListDataViewProviderBase {

	public BtObexFtpClientListDataViewProvider() {
		super(R.string.bt_devices, R.drawable.img_bt_device,
				MenuListenerManager.MenuId.DEFAULT_MENU);
	}

	@Override
	public boolean shouldShowPath() {
		return false;
	}

	@Override
	protected String getItemInfo(int position) {
		// The cast holds only while the data source is a BtObexFtpClientListDataProvider; the
		// row's detail line is its device's address.
		return ((BtObexFtpClientListDataProvider) getDataSource()).getDevice(position).getAddress();
	}
}
