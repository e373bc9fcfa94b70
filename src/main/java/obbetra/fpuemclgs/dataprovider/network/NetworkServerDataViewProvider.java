/*
 * Gives each row of the places page its info text and icon, asking
 * NetworkServerDataProvider.getServer for the row's place, where null marks the add row; the path
 * bar is hidden.
 */
package obbetra.fpuemclgs.dataprovider.network;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.base.ItemListDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerMgr.networkServer;
import obbetra.fpuemclgs.menu.MenuListenerManager;
import obbetra.fpuemclgs.util.VfsFileOperator;

/**
 * Rows of the network places page: the "add" row, then each place with its type, account and
 * address.
 */
public class NetworkServerDataViewProvider extends ItemListDataViewProviderBase {

	public NetworkServerDataViewProvider() {
		super(R.string.network_places, 0, MenuListenerManager.MenuId.DEFAULT_MENU);
	}

	private NetworkServerDataProvider places() {
		return (NetworkServerDataProvider) getDataSource();
	}

	@Override
	public boolean shouldShowPath() {
		return false;
	}

	/**
	 * "FTP  user@host:21", a cloud drive's account, or what the add row adds.
	 */
	@Override
	protected String getItemInfo(int position) {
		networkServer s = places().getServer(position);
		if (s == null)
			return getLister().getString(R.string.network_add_server_info);
		if (s.mType == NetworkServerMgr.TYPE_CLOUD)
			return getLister().getString(R.string.network_cloud_account, s.mCloudTagName, s.mUser);
		String[] types = getLister().getResources().getStringArray(R.array.network_server_types);
		// A type with no label in network_server_types, such as an out-of-range value, shows an
		// empty label.
		String type = s.mType >= 0 && s.mType < types.length ? types[s.mType] : "";
		// An anonymous place or an empty user name drops the "user@" part, for example giving
		// "label  host:port".
		String user = s.mAny || s.mUser == null || s.mUser.length() == 0 ? "" : s.mUser + "@";
		int port = s.mPort > 0 ? s.mPort : VfsFileOperator.getDefaultPort(s.mType);
		return type + "  " + user + s.mIp + ":" + port;
	}

	@Override
	protected int getItemIconRes(int position) {
		networkServer s = places().getServer(position);
		if (s == null)
			return R.drawable.img_network_add;
		// FTP, SFTP and any other non-cloud, non-SMB type share the generic server icon.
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
