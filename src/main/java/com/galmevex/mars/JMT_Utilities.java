/*
 * Gathers device-level helpers: finding the device's IPv4 and MAC address, starting a foreground
 * service with notification extras, queuing JMT_Transporter messages on a client or client
 * handler, and building a path under external storage. The methods are static and share no state.
 * The nested JMT_NetworkInfo only carries the address pair returned by getNetworkInfo.
 */
package com.galmevex.mars;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.galmevex_electronics.JMT_Transporter;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class JMT_Utilities {

    /**
     * Returns the first non-loopback IPv4 address found, paired with the hardware address of its
     * interface, or null when there is none or interface enumeration throws.
     */
    public static JMT_NetworkInfo getNetworkInfo() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        byte[] hardware = networkInterface.getHardwareAddress();
                        StringBuilder mac = new StringBuilder();
                        for (int i = 0; hardware != null && i < hardware.length; i++) {
                            // Builds a colon-separated uppercase hex string, so bytes 0x0A, 0xAB
                            // give "0A:AB". A null hardware address gives an empty string.
                            mac.append(String.format(i == 0 ? "%02X" : ":%02X", hardware[i]));
                        }
                        // JMT_NetworkInfo is an inner class, so a JMT_Utilities instance is
                        // created solely to construct it.
                        return new JMT_Utilities().new JMT_NetworkInfo(address.getHostAddress(), mac.toString());
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The title, text and id_no extras are put on the intent under those key strings, for the
     * started service to read.
     */
    public static void startService(Context baseContext,Class<?> serviceClass, Context currentContext, String title, String text, int id_no) {
        Intent serviceIntent = new Intent(baseContext, serviceClass);
        serviceIntent.putExtra("title", title);
        serviceIntent.putExtra("text", text);
        serviceIntent.putExtra("id_no", id_no);


        /**
         * ContextCompat.startForegroundService is only called on
         * Android 8.0 (API 26) and higher.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ContextCompat.startForegroundService(currentContext, serviceIntent);
            } catch (Exception e) {
                // Any failure to start is shown to the user as a long toast instead of propagating
                // to the caller.
                Toast.makeText(currentContext, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Only action and info are set, leaving the transporter's object field at its default. The
     * message is queued, not sent, by this call.
     */
    public static void sendTransporterInfo(String action, String info, JMT_Com_Client jmt_com_client) {
        JMT_Transporter transporter = new JMT_Transporter();
        transporter.action = action;
        transporter.info = info;
        jmt_com_client.addToTransfers(transporter);
    }

    public static void sendTransporterInfo(String action, String info, JMT_Comm_Server.ClientHandler clientHandler) {
        JMT_Transporter transporter = new JMT_Transporter();
        transporter.action = action;
        transporter.info = info;
        clientHandler.addToTransfers(transporter);
    }
    /**
     * Same as sendTransporterInfo, but fills the object field and leaves info at its default.
     */
    public static void sendTransporterObject(String action, Object object, JMT_Com_Client jmt_com_client) {
        JMT_Transporter transporter = new JMT_Transporter();
        transporter.action = action;
        transporter.object = object;
        jmt_com_client.addToTransfers(transporter);
    }

    /**
     * For folder "logs" and filename "a.txt" on API 30 or later, the result ends in
     * Documents/logs/a.txt.
     */
    public static String getExternalFilePath(String folder, String filename) {
        File extern_dir = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            extern_dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + folder);
        } else {
            extern_dir = new File(Environment.getExternalStorageDirectory() + "/" + folder);
        }
        if (!(extern_dir.exists())) {
            // mkdirs is attempted only when the directory is missing.
            if (!extern_dir.mkdirs())
                extern_dir = null;
        }

        // with no directory, the file name resolves against the working directory
        File theFile = new File(extern_dir, filename);
        return theFile.getAbsolutePath();
    }

    public class JMT_NetworkInfo {
        String ip;
        String mac;

        public JMT_NetworkInfo(String ip, String mac) {
            this.ip = ip;
            this.mac = mac;
        }
    }
}
