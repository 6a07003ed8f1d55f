/*
 * Static checks that can be called from anywhere in the app. Both answers are read fresh from the
 * system on each call and are not cached.
 */
package com.ralsavia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether a network connection is up and whether external storage can be used. context is the
 * application context, set by the screens and the cache service as they are created.
 */
public final class NetworkChecker {
    /**
     * Must be set before isAvailable() is called; isStorageAllowed() does not use it.
     */
    static Context context;

    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isStorageAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
