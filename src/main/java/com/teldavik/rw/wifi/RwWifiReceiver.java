/*
 * Turns system Wi-Fi broadcasts into one app-local STATE_CHANGED broadcast carrying an
 * RwNetwork.ConnectionStatus. For supplicant state changes, association and handshake states
 * become Connecting and a disconnect becomes None. An authentication error overrides both and
 * becomes AuthError. For network state changes, CONNECTED with a usable SSID becomes Connected,
 * DISCONNECTED becomes None, and IP-acquisition or link-check states become Connecting. Any other
 * state sends nothing. Outgoing intents go through IntentDispatcher for the given context.
 */
package com.teldavik.rw.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.teldavik.rw.IntentDispatcher;
import com.teldavik.rw.LocalBroadcastReceiver;
import com.teldavik.rw.RwLog;

public class RwWifiReceiver implements LocalBroadcastReceiver {
    private static final String TAG = RwWifiReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // A null or empty action is skipped, and so is any action other than the two cases below.
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: {
                    SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    RwLog.i(TAG, "Supplicant state changed: " + newState);
                    // These defaults mean a state not listed below, such as COMPLETED, sends
                    // nothing unless an auth error is present.
                    boolean sendBroadcast = false;
                    RwNetwork.ConnectionStatus status = RwNetwork.ConnectionStatus.None;

                    switch (newState) {
                        case DISCONNECTED:
                            sendBroadcast = true;
                            break;
                        case ASSOCIATING:
                        case ASSOCIATED:
                        case FOUR_WAY_HANDSHAKE:
                        case GROUP_HANDSHAKE: {
                            sendBroadcast = true;
                            status = RwNetwork.ConnectionStatus.Connecting;
                            break;
                        }
                    }

                    // Uses -1 as the fallback when the error extra is absent, so a missing extra
                    // is not treated as an authentication error.
                    final int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);

                    // Checked after the state switch so that an auth error overrides the status
                    // the state gave. For example, DISCONNECTED together with ERROR_AUTHENTICATING
                    // sends AuthError, not None.
                    if (supplicantError == WifiManager.ERROR_AUTHENTICATING) {
                        sendBroadcast = true;
                        status = RwNetwork.ConnectionStatus.AuthError;
                    }

                    if (sendBroadcast) {
                        Intent intentOut = new Intent("com.teldavik.rw.wifi.RwWifiReceiver.STATE_CHANGED");
                        // The enum goes in as a Serializable extra, so receivers must read
                        // "extra_state" with getSerializableExtra.
                        intentOut.putExtra("extra_state", status);
                        IntentDispatcher.getInstance(context).sendBroadcast(intentOut);
                    }

                    break;
                }
                case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                    final NetworkInfo network = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                    NetworkInfo.DetailedState detailed = network.getDetailedState();
                    RwNetwork.ConnectionStatus status = RwNetwork.ConnectionStatus.None;
                    boolean sendBroadcast = false;

                    switch (detailed) {
                        case CONNECTED: {
                            // The code treats the extra info as the SSID. If it is empty or the
                            // "<unknown ssid>" placeholder, sendBroadcast stays false, so a
                            // CONNECTED state without a known SSID is not reported.
                            final String extraSsid = network.getExtraInfo();
                            if (!TextUtils.isEmpty(extraSsid)) {
                                if (!extraSsid.equals("<unknown ssid>")) {
                                    sendBroadcast = true;
                                    status = RwNetwork.ConnectionStatus.Connected;
                                }
                            }
                            break;
                        }
                        case DISCONNECTED: {
                            // Sends None explicitly so listeners hear about the drop, unlike
                            // unlisted states, which send nothing.
                            sendBroadcast = true;
                            status = RwNetwork.ConnectionStatus.None;
                            break;
                        }
                        // These intermediate steps after association are all reported as
                        // Connecting.
                        case OBTAINING_IPADDR:
                        case VERIFYING_POOR_LINK:
                        case CAPTIVE_PORTAL_CHECK: {
                            sendBroadcast = true;
                            status = RwNetwork.ConnectionStatus.Connecting;
                            break;
                        }
                    }

                    // Logged for every detailed state, including states that end up sending no
                    // broadcast.
                    RwLog.i(TAG, "Network state changed: " + detailed + " / " + status);

                    if (sendBroadcast) {
                        Intent intentOut = new Intent("com.teldavik.rw.wifi.RwWifiReceiver.STATE_CHANGED");
                        intentOut.putExtra("extra_state", status);
                        IntentDispatcher.getInstance(context).sendBroadcast(intentOut);
                    }

                    break;
                }
            }
        }
    }
}
