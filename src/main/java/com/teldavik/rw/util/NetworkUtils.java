package com.teldavik.rw.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

//
// Network-related methods
//
public class NetworkUtils {
  private static final String TAG = NetworkUtils.class.getSimpleName();

  /**
   * Checks if an application has a network connection available via Wi-Fi or cellular.
   * this function necessitates the ACCESS_NETWORK_STATE permission.
   *
   * @return whether the phone has connectivity, regardless it doesn't know whether it is
   * through Wi-Fi or cellular
   */
  public static boolean hasDataConnectivity(Context context) {
    boolean hasConnectivity = false;

    ConnectivityManager cman =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cman != null) {
      NetworkInfo info = cman.getActiveNetworkInfo();
      // A connection still being set up counts as connectivity. A null service or no active
      // network yields false.
      if (info != null && info.isConnectedOrConnecting()) {
        hasConnectivity = true;
      }
    }

    return hasConnectivity;
  }
}
