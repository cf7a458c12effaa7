/*
 * Reports whether traffic may pass through a proxy or a VPN by combining JVM proxy system
 * properties with the transport of the active network. isProxyOrVPN short-circuits, so
 * ConnectivityManager is queried only when no proxy properties are set.
 */
package com.example.signatureverification;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

public class  NetworkCheckUtil {

    public static boolean isProxyOrVPN(Context context) {
        return isProxySet() || isVPNConnected(context);
    }

    public static boolean isProxySet() {
        String httpProxyHost = System.getProperty("http.proxyHost");
        String httpProxyPort = System.getProperty("http.proxyPort");

        String httpsProxyHost = System.getProperty("https.proxyHost");
        String httpsProxyPort = System.getProperty("https.proxyPort");

        // A proxy counts only when both host and port are non-empty for the same scheme; an http
        // host with an empty port is ignored.
        if (!TextUtils.isEmpty(httpProxyHost) && !TextUtils.isEmpty(httpProxyPort)) {
            return true;
        }

        return !TextUtils.isEmpty(httpsProxyHost) && !TextUtils.isEmpty(httpsProxyPort);
    }


    public static boolean isVPNConnected(Context context) {
        // Each missing piece, whether context, service, active network or capabilities, yields
        // false rather than an exception.
        if (context == null) return false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) return false;

        // Only the active default network is inspected, so a VPN carried on another network is not
        // seen here.
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) return false;

        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (capabilities != null) {
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }

        return false;
    }
}
