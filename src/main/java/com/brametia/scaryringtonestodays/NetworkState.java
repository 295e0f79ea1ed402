package com.brametia.scaryringtonestodays;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The checks the audio cache makes before it downloads, and that the screens make before they
 * keep a downloaded flag or start a queued download. Callers pass no context, so the network is
 * looked up through the running application.
 */
public final class NetworkState {
    private NetworkState() {
    }

    // True when the device has a connected network.
    public static boolean isAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one still connecting, counts as unavailable.
        return info != null && info.isConnected();
    }

    // True when the cache is available: the external storage holding its folder is mounted.
    public static boolean isCacheAvailable() {
        // Storage mounted read-only does not count as available.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // True when downloads are allowed, that is when a network is available.
    public static boolean isDownloadAllowed() {
        // The network is the only condition; its type is not checked.
        return isAvailable();
    }
}
