package obbetra.fpuemclgs.dataprovider.network;

import android.view.View;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerMgr.networkServer;
import obbetra.fpuemclgs.util.VfsFileOperator;

/**
 * Rows of the network places page: the "add" row, then each place with its type, account and
 * address.
 */
public class NetworkServerDataViewProvider extends LegacyDataViewProviderBase {

	private NetworkServerDataProvider provider() {
		return (NetworkServerDataProvider) getDataSource();
	}

	@Override
	public String getReadablePath() {
		return getLister().getString(R.string.network_places);
	}

	@Override
	public boolean shouldShowPath() {
		return false;
	}

	@Override
	public String getTabName() {
		return getLister().getString(R.string.network_places);
	}

	@Override
	public int getMenuBarId() {
		return 123;
	}

	@Override
	public void fillListItemView(ListViewHolder holder, int position) {
		holder.tv.setText(provider().getName(position));
		holder.iv.setImageResource(getIcon(position));
		if (isSimpleList()) {
			holder.tv_file_info.setVisibility(View.GONE);
		} else {
			holder.tv_file_info.setVisibility(View.VISIBLE);
			holder.tv_file_info.setText(getInfo(position));
		}
	}

	@Override
	public void fillGridItemView(GridViewHolder holder, int position) {
		holder.tv.setText(provider().getName(position));
		holder.iv.setImageResource(getIcon(position));
	}

	/**
	 * "FTP  user@host:21", a cloud drive's account, or what the add row adds.
	 */
	private String getInfo(int position) {
		networkServer s = provider().getServer(position);
		if (s == null)
			return getLister().getString(R.string.network_add_server_info);
		if (s.mType == NetworkServerMgr.TYPE_CLOUD)
			return getLister().getString(R.string.network_cloud_account, s.mCloudTagName, s.mUser);
		String[] types = getLister().getResources().getStringArray(R.array.network_server_types);
		String type = s.mType >= 0 && s.mType < types.length ? types[s.mType] : "";
		String user = s.mAny || s.mUser == null || s.mUser.length() == 0 ? "" : s.mUser + "@";
		int port = s.mPort > 0 ? s.mPort : VfsFileOperator.getDefaultPort(s.mType);
		return type + "  " + user + s.mIp + ":" + port;
	}

	private int getIcon(int position) {
		networkServer s = provider().getServer(position);
		if (s == null)
			return R.drawable.img_network_add;
		switch (s.mType) {
		case NetworkServerMgr.TYPE_CLOUD:
			return R.drawable.img_network_cloud;
		case NetworkServerMgr.TYPE_SMB:
			return R.drawable.img_network_smb;
		default:
			return R.drawable.img_network_server;
		}
	}
}
