/*
 * Answers whether the device is connected by asking the system connectivity service on each call;
 * isOffline is its negation, and nothing is cached.
 */
package flipboard.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection, as the system's connectivity service reports it.
 */
public class NetworkManager {
    private final Context context;

    public NetworkManager(Context context) {
        this.context = context;
    }

    public boolean isOffline() {
        return !isConnected();
    }

    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        // Looked up on every call; a missing service counts as not connected.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // No active network, or one that isn't connected, both count as offline.
        return info != null && info.isConnected();
    }
}
