/*
 * Reports whether the device's active network is connected, for callers that must skip network
 * work while offline.
 */
package com.calvira.djsiulakimilakuoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtils {
    private ConnectivityUtils()
    {
    }

    /** Whether the active network is connected. */
    static boolean isConnected(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
