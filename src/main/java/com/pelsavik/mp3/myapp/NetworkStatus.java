/*
 * A static helper: init stores a context once, and isAvailable queries ConnectivityManager through
 * it.
 */
package com.pelsavik.mp3.myapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network, asked through the application context that
 * AudioplayerApplication hands it at start.
 */
final class NetworkStatus {
    private static Context context;

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * init must have run first, or context is null here; the result is false when there is no
     * active network or it is not connected.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
