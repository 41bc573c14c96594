/*
 * Answers whether the device has a connected active network.
 */
package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

public class NetworkAvailabilityCheck {

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, and a network still connecting is not connected, so both
        // report false; reading this needs the ACCESS_NETWORK_STATE permission.
        return networkInfo != null && networkInfo.isConnected();
    }
}
