package com.teldavik.rw.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.teldavik.rw.RwLog;

public class RwWifiManager {
    private static final String TAG = RwWifiManager.class.getSimpleName();

    /**
     * Determine if there is an active wifi connection. If the device is connected via 3/4g
     * this function will return {@code false}.
     *
     * @param context current Context
     * @return whether a wifi connection is currently active
     */
    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context) {
        // The do/while(false) lets each failed check break out to a single path that logs and
        // returns false.
        do {
            if (context == null) {
                break;
            }

            final ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                break;
            }

            // A missing NetworkInfo counts as not connected. This type-based lookup is deprecated,
            // hence the suppression above.
            final NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return wifi != null && wifi.isConnected();
        } while (false);

        // Context is checked first, so a null context is reported even if nothing else was looked
        // up.
        RwLog.d(TAG, "Can't determine if wifi connected: " + (context == null ? "context null" : "connectivity manager null"));
        return false;
    }

    /**
     * Request connection info from wifi manager
     *
     * @param context current Context
     * @return the current connection info, or {@code null} if it could not be retrieved
     */
    public static WifiInfo getWifiConnectionInfo(Context context) {
        // Any failure, including the exceptions thrown by getManager, is logged and yields null.
        WifiInfo wifiInfo = null;

        try {
            WifiManager manager = getManager(context);
            wifiInfo = manager.getConnectionInfo();
        } catch (Exception ex) {
            RwLog.e(TAG, "Unable to retrieve wifi connection info.", ex);
        }

        return wifiInfo;
    }

    /**
     * This throws instead of returning null, so the caller's single catch handles both a null
     * context and a missing service.
     */
    private static WifiManager getManager(Context context) throws IllegalArgumentException, IllegalStateException {
        if (context == null) {
            throw new IllegalArgumentException("context null");
        }

        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            throw new IllegalStateException("WifiManager null");
        }

        return wm;
    }
}
