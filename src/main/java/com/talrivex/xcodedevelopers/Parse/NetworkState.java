/*
 * Reports whether the device is online: the active network must offer internet capability and have
 * passed system validation. A null context, a missing service, no active network or no
 * capabilities all count as offline.
 */
package com.talrivex.xcodedevelopers.Parse;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.talrivex.xcodedevelopers.Extra.AppLog;

public final class NetworkState {

    private NetworkState() {}

    public static boolean isOnline(Context context) {
        if (context == null) return false;

        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) return false;

            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps == null) return false;

            // A network that offers internet but has not been validated, such as one behind a
            // captive portal, counts as offline.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable t) {
            // Any failure while probing counts as offline.
            AppLog.w("NetworkState", "isOnline probe failed, treating as offline", t);
            return false;
        }
    }
}
