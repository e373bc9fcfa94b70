/*
 * Runs a Wi-Fi device search and sends the chosen files to the device the user picks. showMenu
 * creates a listener and shows a "searching" dialog. It then starts search on a background thread
 * and arms a 2-second timer that dismisses the dialog with a toast. search multicasts a probe that
 * carries a marker string and the port of a separate reply socket. Each reply from another host
 * adds a name to names and an address to targets, cancels the timer, and replaces the searching
 * dialog with a device list. Picking an entry looks the address up by position and streams the
 * files over TCP on a new thread.
 */
package obbetra.fpuemclgs.popupmenu.Listeners;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.valvolio.java.FileTransferOverStream.ByteStream;
import com.valvolio.java.FileTransferOverStream.CommandSender;
import com.valvolio.java.L;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ProgressBar;

import obbetra.fpuemclgs.FileLister;
import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.WiFiFileReceiver;
import obbetra.fpuemclgs.util.ArrayListToArray;
import obbetra.fpuemclgs.util.FeUtil;
import obbetra.fpuemclgs.util.FileOperator;
import obbetra.fpuemclgs.util.NetworkUtil;

/**
 * Serves as the dismiss listener of the searching dialog, so dismissing that dialog also ends the
 * search.
 */
public class WiFiSearchListener implements DialogInterface.OnDismissListener {

    /**
     * Unicast socket that receives the replies. It is opened in search and closed in onDismiss,
     * and that close is what ends the blocking receive loop.
     */
    private DatagramSocket mDatagramSocket;
    /**
     * Static so the timer task and the UI-thread runnable in search can reach the dialog; every
     * showMenu call replaces it.
     */
    private static AlertDialog alertDialog;
    /**
     * Device names in the order their replies arrived, so a list position maps straight to an
     * entry here. A name that replies twice is added twice, while targets keeps one address per
     * name.
     */
    private ArrayList<CharSequence> names = new ArrayList<CharSequence>();

    /**
     * Maps each device name to the host address its reply came from; a later reply with the same
     * name overwrites the address.
     */
    private Map<String, String> targets = new HashMap<String, String>();
    private Set<File> files;

    /**
     * Static timeout timer, cancelled by the first valid reply or by dismissal.
     */
    private static Timer sTimer;

    /**
     * Sends on a new thread because the socket connect and writes block. The context must be an
     * Activity or the cast fails.
     */
    public void onMenuClick(final Context context, final int which) {
        new Thread() {
            @Override
            public void run() {
                sendFileViaWiFi(targets.get(names.get(which)), (Activity) context);
            }
        }.start();
    }

    public WiFiSearchListener(Set<File> files) {
        super();
        this.files = files;
    }

    /**
     * Closing the reply socket makes the pending receive in search throw, which ends its loop.
     */
    public void onDismiss(DialogInterface dialog) {
        if (mDatagramSocket != null)
            mDatagramSocket.close();

        sTimer.cancel();

    }

    /**
     * Searches off the calling thread because receive blocks until a packet arrives or the socket
     * closes.
     */
    public void setDialog() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                search();
            }

        }.start();

    }

    public static void showMenu(FileLister fileLister, Set<File> files) {
        final FileLister lister = fileLister;
        final WiFiSearchListener wifiSearchListener = new WiFiSearchListener(
                files);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                wifiSearchListener.onMenuClick(lister, which);
            }

        };

        ProgressBar progressBar = new ProgressBar(lister);

        AlertDialog.Builder builder = new AlertDialog.Builder(lister)
                .setTitle(R.string.searching_wifi_devices)
                .setView(progressBar).setOnDismissListener(wifiSearchListener);

        alertDialog = builder.create();
        alertDialog.show();
        // The search starts before sTimer is assigned below, which is why search checks sTimer for
        // null before cancelling it.
        wifiSearchListener.setDialog();

        // A daemon timer, so it does not keep the process alive.
        sTimer = new Timer(true);

        TimerTask timeoutTask = new TimerTask() {

            @Override
            public void run() {
                FeUtil.showToastSafeWay(R.string.wifi_search_timeout);

                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        };

        // Unless a reply cancels the timer first, the dialog is dismissed 2000 ms after being
        // shown.
        sTimer.schedule(timeoutTask, 2000);
    }

    private void search() {

        MulticastSocket multicastSocket = null;
        try {
            // If creating or joining fails, the method logs, closes what it opened and returns
            // with no search.
            multicastSocket = new MulticastSocket();
            multicastSocket.joinGroup(InetAddress.getByName(WiFiFileReceiver.GROUP));
            mDatagramSocket = new DatagramSocket();
        } catch (IOException e) {
            L.wFrank(e);
            if (multicastSocket != null)
                multicastSocket.close();
            return;
        }

        // Reply buffer; any reply longer than 64 bytes is cut to 64 by the datagram receive.
        byte[] data = new byte[64];

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(64);

            // The probe holds two ByteStream strings: the marker, then the reply socket's port in
            // decimal, so responders know where to answer.
            ByteStream.toStream(out, "FileExpert");

            ByteStream.toStream(out,
                    String.valueOf(mDatagramSocket.getLocalPort()));

            byte[] bytes = out.toByteArray();

            DatagramPacket pack = new DatagramPacket(bytes, bytes.length,
                    InetAddress.getByName(WiFiFileReceiver.GROUP), WiFiFileReceiver.PROBE_PORT);

            // A TTL of 1 keeps the multicast probe on the local subnet.
            multicastSocket.setTimeToLive(1);

            multicastSocket.send(pack);

            // Collect replies until the socket is closed on dismiss
            while (true) {
                // A new packet each time resets its length to the full 64-byte buffer.
                pack = new DatagramPacket(data, data.length);

                L.dFrank("mDatagramSocket.getLocalPort()="
                        + mDatagramSocket.getLocalPort());

                mDatagramSocket.receive(pack);

                L.dFrank("wifi send to " + new String(pack.getData(), "UTF-8"));

                ByteArrayInputStream in = new ByteArrayInputStream(
                        pack.getData());

                // The first encoded string must be the marker, or the packet is ignored.
                if (ByteStream.toString(in).equals("FileExpert")) {

                    // Skips a reply whose source address equals this device's own IP.
                    if (!pack.getAddress().getHostAddress()
                            .equals(NetworkUtil.getLocalIpAddress())) {

                        // The second encoded string in the reply is the device name shown in the
                        // list.
                        String name = ByteStream.toString(in);

                        names.add(name);

                        if (sTimer != null)
                            sTimer.cancel();

                        targets.put(name, pack.getAddress().getHostAddress());

                        FileLister.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        onMenuClick(FileLister.getInstance(),
                                                which);
                                    }

                                };

                                // Dismissing the searching dialog runs onDismiss, which closes
                                // mDatagramSocket, so the next receive in the loop fails and the
                                // search stops.
                                if (alertDialog.isShowing())
                                    alertDialog.dismiss();

                                // Rebuilds the list from every name collected so far; positions
                                // match names for onMenuClick.
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        FileLister.getInstance())
                                        .setTitle(R.string.wifi_devices)
                                        .setItems(
                                                ArrayListToArray.toArray(names),
                                                listener);

                                builder.show();
                            }
                        });
                    }
                }
            }
        } catch (IOException e) {
            // Reached when the reply socket is closed on dismissal as well as on real I/O errors.
            L.wFrank(e);
            multicastSocket.close();
        }
    }

    /**
     * Opens a TCP connection to TRANSFER_PORT and writes one send command per file, each followed
     * by reset2BaseDir, then openFolder and endCmds. Returns false if the connection or any write
     * fails. Errors while flushing or closing are ignored, and true is still returned.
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
            // On a failed write the socket is closed before returning false.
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
