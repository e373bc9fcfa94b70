package obbetra.fpuemclgs.dataprovider.bluetooth;

import android.view.View;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;

/**
 * Rows of the Bluetooth devices page: name and address of each paired device.
 */
public class BtObexFtpClientListDataViewProvider extends LegacyDataViewProviderBase {

	private BtObexFtpClientListDataProvider provider() {
		return (BtObexFtpClientListDataProvider) getDataSource();
	}

	@Override
	public String getReadablePath() {
		return getLister().getString(R.string.bt_devices);
	}

	@Override
	public boolean shouldShowPath() {
		return false;
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.bt_devices);
	}

	@Override
	public int getMenuBarId() {
		return 123;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		holder.tv.setText(provider().getName(position));
		holder.iv.setImageResource(R.drawable.img_bt_device);
		if (isSimpleList()) {
			holder.tv_file_info.setVisibility(View.GONE);
		} else {
			holder.tv_file_info.setVisibility(View.VISIBLE);
			holder.tv_file_info.setText(provider().getDevice(position).getAddress());
		}
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		holder.tv.setText(provider().getName(position));
		holder.iv.setImageResource(R.drawable.img_bt_device);
	}
}
