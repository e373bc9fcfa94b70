package obbetra.fpuemclgs.dataprovider.bluetooth;

import obbetra.fpuemclgs.dataprovider.local.LocalFileDataViewProvider;

/**
 * Rows of a Bluetooth device's folder: as a local folder's; the tab is named after the device.
 */
public class BtObexFtpClientDataViewProvider extends LocalFileDataViewProvider {

	@Override
	public String getTabName() {
		return ((BtObexFtpClientDataProvider) getDataSource()).getDeviceName();
	}
}
