/*
 * Shows a list of devices already known from a name-to-address map and sends the given files to
 * the picked device. showMenu builds the list from the map's keys, and each click creates a
 * WiFiSendListener holding that same key list, the map and the files. onMenuClick resolves the
 * address through the key at the clicked position and sends on a new thread, writing the same
 * command sequence as WiFiSearchListener.sendFileViaWiFi.
 */
package obbetra.fpuemclgs.popupmenu.Listeners;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.valvolio.java.FileTransferOverStream.CommandSender;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.holoeverywhere.app.AlertDialog;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.WiFiFileReceiver;
import obbetra.fpuemclgs.util.ArrayListToArray;
import obbetra.fpuemclgs.util.FileOperator;

/**
 * Holds the lookup data for a single click; a new instance is made per selection.
 */
public class WiFiSendListener {

    /**
     * The caller's map, stored as given, keyed by device name.
     */
    private Map<String, String> targets;
    private ArrayList<CharSequence> names;

    private Set<File> files;

    /**
     * Ignores menuItems and resolves the name through names; the context must be an Activity for
     * the cast in the thread.
     */
    public void onMenuClick(final Context context,
            ArrayList<CharSequence> menuItems, final int which) {
        new Thread() {
            @Override
            public void run() {
                sendFileViaWiFi(targets.get(names.get(which)), (Activity) context);
            }
        }.start();
    }

    public WiFiSendListener(ArrayList<CharSequence> keys,
            Map<String, String> map, Set<File> files) {
        super();
        this.targets = map;
        this.names = keys;
        this.files = files;
    }

    public static void showMenu(Map<String, String> map,
            FileLister fileLister, Set<File> files) {
        // The order follows the map's key set; this one list supplies both the labels and the
        // lookup, so a click position always resolves to its own label.
        ArrayList<CharSequence> names = new ArrayList<CharSequence>(
                map.keySet());

        final FileLister lister = fileLister;
        final Map<String, String> ips = map;
        final Set<File> fs = files;
        final ArrayList<CharSequence> keys = names;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                WiFiSendListener sendListener = new WiFiSendListener(
                        keys, ips, fs);

                sendListener.onMenuClick(lister, keys, which);
            }
        };

        new AlertDialog.Builder(lister).setTitle(R.string.wifi_devices)
                .setItems(ArrayListToArray.toArray(names), listener).show();
    }

    /**
     * Connects to TRANSFER_PORT and writes one send plus reset2BaseDir per file, then openFolder
     * and endCmds. Returns false only if connecting or writing fails; errors while closing are
     * swallowed.
     */
    public boolean sendFileViaWiFi(String toip, Activity activity) {
        Socket socket = null;

        try {
            socket = new Socket(toip, WiFiFileReceiver.TRANSFER_PORT);
        } catch (Exception e) {
            return false;
        }

        OutputStream out = null;
        try {
            out = socket.getOutputStream();

            // app sending is switched off; every file goes through send()
            boolean sendApp = false;
            for (File file : files) {
                if (sendApp == false) {

                    CommandSender.send(file, out, null, activity);

                    CommandSender.reset2BaseDir(out);

                } else {
                    File[] xfiles = { file };
                    CommandSender.sendApps(xfiles, out, null, activity);
                }
            }

            CommandSender.openFolder(out);

            CommandSender.endCmds(out);
        } catch (IOException e) {
            // Closes the socket before reporting failure.
            FileOperator.closeQuietly(socket);
            return false;
        }

        try {
            out.flush();
            out.close();
            socket.close();
        } catch (Exception e) {

        }
        return true;
    }

}
