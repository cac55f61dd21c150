/*
 * Tests that, with the Wi-Fi manager enabled in RepublicCore, platform Wi-Fi broadcasts become a
 * local STATE_CHANGED broadcast whose extra_state is an RwNetwork.ConnectionStatus. It also checks
 * which platform states get relayed and which are dropped. Platform intents are sent through the
 * application, and a Recorder registered for STATE_CHANGED yields what was relayed. A last test
 * covers the static Wi-Fi helpers against Robolectric's connectivity shadow.
 */
package com.teldavik.rw.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.teldavik.rw.CoreTestSupport;
import com.teldavik.rw.CoreTestSupport.Recorder;
import com.teldavik.rw.RepublicCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RwWifiReceiverTest {
    private static final String STATE_CHANGED = "com.teldavik.rw.wifi.RwWifiReceiver.STATE_CHANGED";
    private Application app;
    private Recorder relayed;

    @Before
    public void setUp() throws Exception {
        app = CoreTestSupport.reset();
        RepublicCore.Config c = new RepublicCore.ConfigBuilder(app).build();
        c.enableWifiManager = true;
        RepublicCore.init(c);
        relayed = Recorder.register(app, STATE_CHANGED);
    }

    private void platform(Intent i) {
        app.sendBroadcast(i);
        // Under Robolectric, broadcast delivery waits on the main looper, so idling it makes the
        // receivers run before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object next() throws InterruptedException {
        return relayed.next().getSerializableExtra("extra_state");
    }

    private static Intent supplicant(SupplicantState s) {
        // SupplicantState is an enum, hence Serializable, and also Parcelable, so without the cast
        // the putExtra call would be ambiguous.
        return new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) s);
    }

    private static Intent network(NetworkInfo.DetailedState d, String ssid) {
        // The coarse state is CONNECTED only for a CONNECTED detailed state and CONNECTING
        // otherwise, which is enough for the states used here.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(d, ConnectivityManager.TYPE_WIFI, 0, true,
                d == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING);
        shadowOf(ni).setExtraInfo(ssid);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
    }

    /** Platform Wi-Fi broadcasts come out as one local state relay. */
    @Test
    public void relaysPlatformWifiStates() throws Exception {
        platform(supplicant(SupplicantState.ASSOCIATING));
        assertEquals(RwNetwork.ConnectionStatus.Connecting, next());
        platform(network(NetworkInfo.DetailedState.CONNECTED, "\"home\""));
        assertEquals(RwNetwork.ConnectionStatus.Connected, next());
    }

    @Test
    public void stateRules() throws Exception {
        // A completed handshake with no error extra is not relayed, and neither is the
        // unknown-SSID connection; had either been relayed, the next read would not give
        // AuthError.
        platform(supplicant(SupplicantState.COMPLETED)); // not relayed
        platform(network(NetworkInfo.DetailedState.CONNECTED, "<unknown ssid>")); // not relayed
        platform(supplicant(SupplicantState.COMPLETED).putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR,
                WifiManager.ERROR_AUTHENTICATING));
        assertEquals(RwNetwork.ConnectionStatus.AuthError, next());
        platform(supplicant(SupplicantState.DISCONNECTED));
        assertEquals(RwNetwork.ConnectionStatus.None, next());
        platform(network(NetworkInfo.DetailedState.OBTAINING_IPADDR, null));
        assertEquals(RwNetwork.ConnectionStatus.Connecting, next());
        // Five broadcasts gave only three relays, so the two silent ones left nothing behind.
        assertNull(relayed.poll());
    }

    @Test
    public void wifiHelpers() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(RwWifiManager.isWifiConnected(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(RwWifiManager.isWifiConnected(app));
        // A null argument gives null rather than an exception.
        assertNull(RwWifiManager.getWifiConnectionInfo(null));
    }
}
