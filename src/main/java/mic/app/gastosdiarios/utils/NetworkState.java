/*
 * Checks connectivity through ConnectivityManager, counting only an active network that is
 * connected. A missing service or no connection makes all three checks false. isWiFiAvailable and
 * isNetworkAvailable split the connected case by network type, so exactly one of them is true
 * whenever isOnline is.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection checks before backups and exchange-rate requests.
 */
public class NetworkState {

    private final ConnectivityManager manager;

    public NetworkState(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private NetworkInfo getActiveNetwork() {
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as no network.
        return info != null && info.isConnected() ? info : null;
    }

    public boolean isOnline() {
        return getActiveNetwork() != null;
    }

    public boolean isWiFiAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** A connection other than Wi-Fi, such as mobile data. */
    public boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.getType() != ConnectivityManager.TYPE_WIFI;
    }
}
