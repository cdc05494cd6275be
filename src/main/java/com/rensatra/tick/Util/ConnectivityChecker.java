/*
 * Answers two questions before a request: whether a network is up, through the ConnectivityManager
 * of AppState.appContext, and whether the server's host name resolves. Both log any exception and
 * answer false.
 */
package com.rensatra.tick.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.net.InetAddress;

/**
 * Network checks made before a request, against the current screen's context.
 */
public class ConnectivityChecker
{
    /**
     * True when the device has an active, connected network.
     */
    public static boolean isConnected() {
        try {
            ConnectivityManager manager = (ConnectivityManager) AppState.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // getActiveNetworkInfo gives null when no network is active, which answers false.
            return info != null && info.isConnected();
        } catch (Exception e) {
            Utilities.logException(e);
            return false;
        }
    }

    /**
     * True when the server's host name resolves.
     */
    public static boolean isInternetReachable() {
        try {
            // A host that does not resolve throws UnknownHostException, caught below, so the
            // method answers true or false and never throws.
            return InetAddress.getByName(Uri.parse(AppConfig.serverUrl).getHost()) != null;
        } catch (Exception e) {
            Utilities.logException(e);
            return false;
        }
    }
}
