/*
 * Builds the rows of the saved-places page from a snapshot of NetworkServerMgr and acts on clicks.
 * gotoDir rereads the manager's stored list into mServers and counts one extra row for "add".
 * Every row position is shifted by one against that snapshot, and getServer does that mapping for
 * this class and for the row view provider. A click on the add row, or a long-press choice of
 * edit, opens the server dialog. Saving from it or confirming a removal writes through the manager
 * and then refreshes the lister.
 */
package obbetra.fpuemclgs.dataprovider.network;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.EditText;

import obbetra.fpuemclgs.DIR_ENTER_MODE;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.dataprovider.DataViewProvider;
import obbetra.fpuemclgs.dataprovider.Mode;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataProviderBase;
import obbetra.fpuemclgs.dataprovider.base.LegacyDataViewProviderBase;
import obbetra.fpuemclgs.dataprovider.cloud.CloudDataProvider;
import obbetra.fpuemclgs.dataprovider.network.NetworkServerMgr.networkServer;
import obbetra.fpuemclgs.pagertab.pagedata.legacy.LegacyPageData;
import obbetra.fpuemclgs.util.FeDialog;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.VfsFileOperator;

/**
 * The network places page (mode 3): the first row adds a server, the other rows are the saved
 * servers and cloud-drive accounts. A row opens its place (a server's folders in mode 9, a cloud
 * drive in its own mode); a long press edits or removes it.
 */
public class NetworkServerDataProvider extends LegacyDataProviderBase {

	/**
	 * Snapshot taken at the last gotoDir; row pos > 0 is mServers.get(pos - 1), and row 0 has no
	 * entry here.
	 */
	private List<networkServer> mServers = new ArrayList<networkServer>();

	public NetworkServerDataProvider(LegacyPageData pageData, DataViewProvider viewProvider) {
		super(pageData, (LegacyDataViewProviderBase) viewProvider);
	}

	@Override
	public int gotoDir(String path, DIR_ENTER_MODE mode) {
		// updateCache rereads the preferences first, so places written by another screen show up
		// before the copy is taken.
		NetworkServerMgr mgr = NetworkServerMgr.getInstance(getLister());
		mgr.updateCache();
		mServers = new ArrayList<networkServer>(mgr.getAllServers());
		// The extra row is the "add" row; for example, 2 saved places give 3 rows.
		return mServers.size() + 1;
	}

	@Override
	public boolean isNeedBackgroudRunning() {
		return false;
	}

	@Override
	public int getHandleMode() {
		return Mode.NETWORK_SERVER_MODE;
	}

	@Override
	public List<String> getContentsNames() {
		List<String> names = new ArrayList<String>();
		// The loop uses <= so it runs mServers.size() + 1 times, and row 0 gives the add row's
		// text.
		for (int i = 0; i <= mServers.size(); i++)
			names.add(getName(i));
		return names;
	}

	@Override
	public String getName(int pos) {
		if (pos == 0)
			return getLister().getString(R.string.network_add_server);
		return getServer(pos).getDisplayName();
	}

	/**
	 * The saved place of row pos (row 0 is the "add" row and has none).
	 */
	public networkServer getServer(int pos) {
		// With 2 saved places, pos 2 gives mServers.get(1), and pos 0 or pos 3 gives null; callers
		// take null to mean the add row.
		return pos > 0 && pos <= mServers.size() ? mServers.get(pos - 1) : null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		networkServer server = getServer(pos);
		// Only the add row or an out-of-range position reaches here, and both open an empty add
		// dialog.
		if (server == null) {
			showServerDialog(null);
			return;
		}
		// Cloud accounts skip the Wi-Fi check; every other type needs Wi-Fi to be connected before
		// it is opened.
		if (server.mType != NetworkServerMgr.TYPE_CLOUD && !isWifiConnected())
			FeDialog.warnWifiConnection(getLister());
		else
			openNetworkServer();
	}

	/**
	 * Opens the place of the row last clicked: a server's root folder, or a cloud drive's root.
	 */
	public void openNetworkServer() {
		// The position comes from the page data rather than a parameter, so the page data must
		// already hold the clicked row.
		networkServer server = getServer(mPageData.getItemPosition());
		if (server == null)
			return;
		if (server.mType == NetworkServerMgr.TYPE_CLOUD) {
			int mode = CloudDataProvider.getModeOfService(server.mCloudClassName);
			// A service that CloudDataProvider maps to no mode (0 or less) opens nothing and shows
			// no message.
			if (mode > 0)
				mPageData.gotoDirGeneric("/", mode);
			return;
		}
		// A null url means VfsFileOperator cannot build an address for this server's type.
		String url = VfsFileOperator.buildUrl(server);
		if (url == null) {
			FeUtil.showToast(getLister(), R.string.network_type_not_supported);
			return;
		}
		mPageData.gotoDirGeneric(url, Mode.VFS_MODE);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		final networkServer server = getServer(pos);
		if (server == null)
			return false;
		final boolean cloud = server.mType == NetworkServerMgr.TYPE_CLOUD;
		// Cloud rows get only "remove", so the meaning of index 0 differs between the two lists.
		String[] items = cloud ? new String[] { getLister().getString(R.string.network_remove_server) }
				: new String[] { getLister().getString(R.string.network_edit_server),
						getLister().getString(R.string.network_remove_server) };
		new AlertDialog.Builder(getLister()).setTitle(server.getDisplayName())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For a server, 0 is edit and 1 is remove; for a cloud account the only
						// item, 0, is remove.
						if (!cloud && which == 0)
							showServerDialog(server);
						else
							confirmRemove(server);
					}
				}).show();
		return true;
	}

	private void confirmRemove(final networkServer server) {
		new AlertDialog.Builder(getLister()).setTitle(R.string.network_remove_server)
				.setMessage(getLister().getString(R.string.network_remove_confirm, server.getDisplayName()))
				.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The manager finds the entry by uuid, so the row's snapshot object need
						// not be the stored instance.
						NetworkServerMgr.getInstance(getLister()).remove(server);
						getLister().refresh();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** The type buttons, in the order of the types (TYPE_FTP .. TYPE_SMB). */
	private static final int[] TYPE_BUTTONS = { R.id.network_server_type_ftp,
			R.id.network_server_type_sftp, R.id.network_server_type_smb };

	/**
	 * The add (server null) or edit dialog of a server: type, host, port, user, password,
	 * encoding and display name.
	 */
	private void showServerDialog(final networkServer server) {
		final Context context = getLister();
		View view = LayoutInflater.inflate(context, R.layout.network_server_dialog);
		final RadioGroup type = (RadioGroup) view.findViewById(R.id.network_server_type);
		final EditText host = (EditText) view.findViewById(R.id.network_server_host);
		final EditText port = (EditText) view.findViewById(R.id.network_server_port);
		final CheckBox anonymous = (CheckBox) view.findViewById(R.id.network_server_anonymous);
		final EditText user = (EditText) view.findViewById(R.id.network_server_user);
		final EditText password = (EditText) view.findViewById(R.id.network_server_password);
		final Button encoding = (Button) view.findViewById(R.id.network_server_encoding);
		final EditText alias = (EditText) view.findViewById(R.id.network_server_alias);
		final String[] encodings = context.getResources().getStringArray(R.array.ftp_encodings);
		// New servers start with the first encoding, and an edited server replaces it below when
		// its encode is non-empty.
		encoding.setText(encodings[0]);
		encoding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A label not in the list gives -1, so the chooser opens with no item checked.
				int checked = Arrays.asList(encodings).indexOf(encoding.getText().toString());
				new AlertDialog.Builder(context).setTitle(R.string.network_server_encoding)
						.setSingleChoiceItems(encodings, checked, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								encoding.setText(encodings[which]);
								dialog.dismiss();
							}
						}).show();
			}
		});
		if (server != null) {
			// A type outside the buttons' range leaves the layout's default selection unchanged.
			if (server.mType >= 0 && server.mType < TYPE_BUTTONS.length)
				type.check(TYPE_BUTTONS[server.mType]);
			host.setText(server.mIp);
			// Port 0 leaves the field empty, and saving then falls back to the type's default
			// port.
			if (server.mPort > 0)
				port.setText(String.valueOf(server.mPort));
			anonymous.setChecked(server.mAny);
			user.setText(server.mUser);
			password.setText(server.mPassword);
			if (server.encode != null && server.encode.length() > 0)
				encoding.setText(server.encode);
			alias.setText(server.alias);
		}
		new AlertDialog.Builder(context)
				.setTitle(server == null ? R.string.network_add_server : R.string.network_edit_server)
				.setView(view)
				.setPositiveButton(R.string.Okay, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String h = host.getText().toString().trim();
						// An empty or blank host saves nothing; only the toast is shown.
						if (h.length() == 0) {
							FeUtil.showToast(context, R.string.network_host_empty);
							return;
						}
						networkServer s = new networkServer();
						if (server != null) {
							// The uuid is copied so that edit can find the saved entry. The domain
							// is also copied because the dialog has no field for it.
							s.uuid = server.uuid;
							s.mDomain = server.mDomain;
						}
						// If no button matches, for example when none is checked, mType keeps its
						// default 0, which is TYPE_FTP.
						for (int i = 0; i < TYPE_BUTTONS.length; i++) {
							if (TYPE_BUTTONS[i] == type.getCheckedRadioButtonId())
								s.mType = i;
						}
						s.mIp = h;
						try {
							// Text that is empty or not a number, such as "abc", makes the port
							// the default for the chosen type.
							s.mPort = Integer.parseInt(port.getText().toString().trim());
						} catch (NumberFormatException e) {
							s.mPort = VfsFileOperator.getDefaultPort(s.mType);
						}
						s.mAny = anonymous.isChecked();
						s.mUser = user.getText().toString();
						s.mPassword = password.getText().toString();
						s.encode = encoding.getText().toString();
						// The alias is trimmed, and an empty alias makes getDisplayName show the
						// host instead.
						s.alias = alias.getText().toString().trim();
						NetworkServerMgr mgr = NetworkServerMgr.getInstance(context);
						// A new entry gets a fresh uuid in add; an edit replaces the entry whose
						// uuid matches and is ignored if none does.
						if (server == null)
							mgr.add(s);
						else
							mgr.edit(s);
						getLister().refresh();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) getLister().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager, or no Wi-Fi network info, counts as not connected.
		NetworkInfo wifi = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}
}
