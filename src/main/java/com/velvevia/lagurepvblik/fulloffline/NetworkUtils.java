/*
 * Static helper that asks the platform's ConnectivityManager, through the application context,
 * whether a network is usable now.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when ConnectivityManager reports a connected active network.
     */
    static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AudioplayerApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no default network gives false.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
