/*
 * Starts sharing a file over Wi-Fi Direct. If the P2P state is ENABLED, showDialog stores the file
 * URI and starts peer discovery; otherwise it offers to open the wireless settings. showMenu lists
 * peer names, and a click sends the stored URI to the peer at the chosen index. The URI and
 * activity live in static fields, so they are shared by all instances and each constructor call
 * overwrites them.
 */
package obbetra.fpuemclgs.popupmenu.Listeners;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;

import org.holoeverywhere.app.AlertDialog;

import obbetra.fpuemclgs.FeApp;
import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.util.ArrayListToArray;
import obbetra.fpuemclgs.wifidirect.WifiP2p;

public class WifiDirectListener {
    /**
     * Set by showDialog and by the constructor; while it is null, no peer search is started.
     */
    private static Uri mUri;
    private static Activity mActivity;

    public static void showDialog(final FileLister fileLister, Uri fileUri) {

        // The URI is stored and a peer search started only when the P2P state is ENABLED. In every
        // other state the user is offered the wireless settings instead.
        if (FeApp.getWifiP2p().getWifiP2pState() == WifiP2p.ENABLED) {
            mUri = fileUri;
            showWifiP2pSearchDialog();
        } else {
            ask4SettingWifiP2p(fileLister);
        }
    }

    /**
     * Starts discovery only once a URI has been stored.
     */
    public static void showWifiP2pSearchDialog() {
        if (mUri != null) {
            FeApp.getWifiP2p().getWifiP2pReceiver().wifiP2pSearch();
        }
    }

    public static void ask4SettingWifiP2p(final FileLister lister) {
        new AlertDialog.Builder(lister).setTitle(R.string.warning)
                .setMessage(R.string.p2p_off_warning)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system wireless settings; the result comes back to
                        // FileLister's onActivityResult with request code 309.
                        lister.startActivityForResult(new Intent(
                                Settings.ACTION_WIRELESS_SETTINGS),
                                309);
                    }

                }).show();
    }

    public static void showMenu(final FileLister fl,
            final ArrayList<CharSequence> names) {
        // With no peers, no dialog is shown.
        if (names == null || names.isEmpty()) {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The constructor is handed the current mUri, so the stored URI stays the same,
                // and the FileLister becomes mActivity.
                WifiDirectListener wifiDirectListener = new WifiDirectListener(
                        mUri, fl);

                wifiDirectListener.onMenuClick(fl, names, which);
            }
        };

        new AlertDialog.Builder(fl).setTitle(R.string.wifi_p2p_peers)
                .setItems(ArrayListToArray.toArray(names), listener).show();
    }

    public WifiDirectListener(Uri uri, Activity activity) {
        mUri = uri;
        mActivity = activity;
    }

    public void onMenuClick(final Context context,
            ArrayList<CharSequence> menuItems, final int which) {
        // The menu index goes straight to getWifiP2pPeer, so names must follow the receiver's peer
        // order.
        FeApp.getWifiP2p().send(context,
                FeApp.getWifiP2p().getWifiP2pReceiver().getWifiP2pPeer(which),
                mUri);
    }
}
