package com.teldavik.rw.rwtelephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.phone.CallTable;
import com.teldavik.rw.internal.telephony.interop.IRwTelephonyService;
import com.teldavik.rw.rwtelephony.phone.sip.SipProfileUtils;
import com.teldavik.rw.sip.SipProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TelephonyBroadcastReceiver as the platform and the carrier's main app broadcast to it (P11). */
@RunWith(RobolectricTestRunner.class)
public class TelephonyBroadcastReceiverTest {
    private Application app;
    private CallTable table;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        table = new CallTable(null);
        IRwTelephonyService.Stub.asInterface(Robolectric.buildService(RwTelephonyService.class)
                .create().get().onBind(null)).setAndroidTelephonyService(table.telephonyService);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsAndMmsDeliveriesAreRelayedToThePhoneProcess() {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_DELIVER").putExtra("format", "3gpp"));
        // untyped: Robolectric keeps only the actions of a manifest receiver's filters
        app.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER"));
        idle();
        assertEquals(2, table.broadcasts.size());
        assertEquals("3gpp", table.broadcasts.get(0).getStringExtra("format"));
        assertEquals("android.provider.Telephony.WAP_PUSH_DELIVER", table.broadcasts.get(1).getAction());
    }

    @Test
    public void broadcastProfileIsStoredAndRemoved() throws Exception {
        PackageInfo carrier = new PackageInfo();
        carrier.packageName = "com.teldavik.rw";
        carrier.versionName = "2.0.0.0";
        shadowOf(app.getPackageManager()).installPackage(carrier);
        android.net.sip.SipProfile profile = new android.net.sip.SipProfile.Builder("bob", "rw.test")
                .setPassword("pw").setPort(5070).build();
        app.sendBroadcast(new Intent("com.teldavik.rw.SIP_ADD_PHONE")
                .putExtra("android:localSipProfile", profile)
                .putExtra("com.teldavik.rw.USER_AGENT", "RW/test")
                .putExtra("com.teldavik.rw.ENABLE_SRTP", true)
                .putExtra("com.teldavik.rw.SRTP_SHARED_SECRET", new byte[]{1, 2, 3})
                .putExtra("com.teldavik.rw.ENABLE_WEBRTC", true));
        idle();

        SipProfile stored = SipProfileUtils.getSipServer(app);
        assertEquals("sip:bob@rw.test", stored.getUriString());
        assertEquals(5070, stored.getPort());
        assertEquals("RW/test", stored.getUserAgent());
        assertTrue(stored.isSrtpEnabled());
        assertArrayEquals(new byte[]{1, 2, 3}, stored.getSrtpSharedSecret());
        assertTrue(RwTelephonySettings.getWebrtcEnabled());

        app.sendBroadcast(new Intent("com.teldavik.rw.SIP_REMOVE_PHONE"));
        idle();
        assertNull(SipProfileUtils.getSipServer(app));
    }
}
