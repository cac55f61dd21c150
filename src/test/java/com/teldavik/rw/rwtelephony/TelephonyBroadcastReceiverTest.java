/*
 * Tests the app's broadcast receiver end to end under Robolectric, through a fresh PhoneHarness
 * per test that binds the phone process, runs SIPp as the registrar and is closed after each test.
 * Broadcasts go in through the harness's application, and results are read back from what that
 * application recorded. Registration progress is read from the REGISTERED rebroadcasts, counted
 * per profile URI by registered(), so a test polls until the count reaches the number it expects
 * instead of sleeping. The cases cover relaying SMS and WAP push deliveries, re-registering after
 * the settings document changes, and storing a profile given in the add intent, then removing it.
 */
package com.teldavik.rw.rwtelephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.teldavik.rw.internal.telephony.interop.phone.IPhone;
import com.teldavik.rw.rtp.RtpFactory;
import com.teldavik.rw.rwtelephony.phone.sip.RebroadcastSipRegistrationListener;
import com.teldavik.rw.rwtelephony.phone.sip.SipProfileUtils;
import com.teldavik.rw.sip.SipProfile;
import com.teldavik.rw.stubs.CarrierSettingsProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TelephonyBroadcastReceiver as the platform and the carrier's main app broadcast to it. */
@RunWith(RobolectricTestRunner.class)
public class TelephonyBroadcastReceiverTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own harness, application,
     * SIPp run and phone.
     */
    private final PhoneHarness h = new PhoneHarness();

    /**
     * The constructor declares Exception because Java requires every constructor to declare the
     * checked exceptions that an instance field initializer, here new PhoneHarness(), may throw.
     */
    public TelephonyBroadcastReceiverTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        // @After runs after failed tests too, so the harness is closed before the next test builds
        // its own.
        h.close();
    }

    /** The REGISTERED rebroadcasts so far for that profile. */
    private int registered(String uri) {
        // Each counted intent must match all three: the registration action, the REGISTERED state
        // and the given profile URI. Another profile's registrations or other states are left out.
        int n = 0;
        // a copy: the SIP stack's threads add broadcasts while the test counts them
        for (Object o : shadowOf(h.app).getBroadcastIntents().toArray()) {
            Intent i = (Intent) o;
            if (i != null && RebroadcastSipRegistrationListener.ACTION_SIP_REGISTRATION.equals(i.getAction())
                    && "REGISTERED".equals(i.getStringExtra(RebroadcastSipRegistrationListener.EXTRA_STATE))
                    && uri.equals(i.getStringExtra(RebroadcastSipRegistrationListener.EXTRA_PROFILE_URI))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void smsAndMmsDeliveriesAreRelayedToThePhoneProcess() throws Exception {
        // The phone process must be bound first, or there is no h.process to record the relayed
        // broadcasts.
        h.bind();
        h.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_DELIVER").putExtra("format", "3gpp"));
        // untyped: Robolectric keeps only the actions of a manifest receiver's filters
        h.app.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER"));
        // Waits for both relays, then checks them by index, so they must arrive in the order they
        // were sent: the SMS at 0 and the WAP push at 1.
        PhoneHarness.await("relayed", () -> h.process.broadcasts.size() == 2);
        assertEquals("3gpp", h.process.broadcasts.get(0).getStringExtra("format"));
        assertEquals("android.provider.Telephony.WAP_PUSH_DELIVER", h.process.broadcasts.get(1).getAction());
    }

    @Test
    public void addPhoneFromTheSettingsDocumentTakesItsWebrtcFlagAndReRegisters() throws Exception {
        // -m 2 lets SIPp accept two registrations: the one at start and the one the add-phone
        // broadcast triggers below.
        h.sipp("registrar_uas.xml", "-m", "2").register();
        PhoneHarness.await("registered", () -> registered("sip:alice@rw.test") == 1);
        // The new document differs from the one inserted at app start by
        // telephony_features.rtp_library, which the asserts below expect to turn WebRTC on.
        ContentValues doc = new ContentValues();
        doc.put(CarrierSettingsProvider.COLUMN, "{\"domain\":\"rw.test\",\"username\":\"alice\","
                + "\"password\":\"s3cret\",\"outbound_proxy\":\"127.0.0.1\",\"sip_proxy_port\":"
                + h.app.sipPort + ",\"telephony_features\":{\"rtp_library\":\"webrtc_v1\"}}");
        h.app.settings.update(CarrierSettingsProvider.SETTINGS_URI, doc, null, null);

        // The intent carries no profile extra, so the receiver takes the profile from the settings
        // document just updated.
        h.app.sendBroadcast(new Intent("com.teldavik.rw.SIP_ADD_PHONE"));
        // A count of 2 means alice registered a second time after the broadcast.
        PhoneHarness.await("registered again", () -> registered("sip:alice@rw.test") == 2);
        assertTrue(RwTelephonySettings.getWebrtcEnabled());
        assertEquals(RtpFactory.RtpType.WEBRTC_RTP, RtpFactory.getRtpType());
    }

    @Test
    public void broadcastProfileIsStoredAndRegisteredThenRemovedAndUnregistered() throws Exception {
        PackageInfo carrier = new PackageInfo();
        carrier.packageName = "com.teldavik.rw";
        carrier.versionName = "2.0.0.0";
        shadowOf(h.app.getPackageManager()).installPackage(carrier);
        // -m 1 lets SIPp accept a single registration, the one for bob below.
        IPhone phone = h.sipp("registrar_uas.xml", "-m", "1").bind();
        // No SIP server is stored before the broadcast, so the stored profile checked later can
        // only come from it.
        assertNull(SipProfileUtils.getSipServer(h.app));

        android.net.sip.SipProfile profile = new android.net.sip.SipProfile.Builder("bob", "rw.test")
                .setOutboundProxy("127.0.0.1").setPort(h.app.sipPort).setPassword("pw").build();
        // The profile and its options all travel as extras of the add intent: user agent, SRTP
        // flag, SRTP secret and WebRTC flag.
        h.app.sendBroadcast(new Intent("com.teldavik.rw.SIP_ADD_PHONE")
                .putExtra("android:localSipProfile", profile)
                .putExtra("com.teldavik.rw.USER_AGENT", "RW/test")
                .putExtra("com.teldavik.rw.ENABLE_SRTP", true)
                .putExtra("com.teldavik.rw.SRTP_SHARED_SECRET", new byte[]{1, 2, 3})
                .putExtra("com.teldavik.rw.ENABLE_WEBRTC", true));
        PhoneHarness.await("registered", () -> registered("sip:bob@rw.test") == 1);
        // Each extra must come back on the stored profile, for example the secret as the same
        // three bytes {1, 2, 3}.
        SipProfile stored = SipProfileUtils.getSipServer(h.app);
        assertEquals("RW/test", stored.getUserAgent());
        assertTrue(stored.isSrtpEnabled());
        assertArrayEquals(new byte[]{1, 2, 3}, stored.getSrtpSharedSecret());
        assertTrue(RwTelephonySettings.getWebrtcEnabled());
        assertTrue(phone.isInService());

        h.app.sendBroadcast(new Intent("com.teldavik.rw.SIP_REMOVE_PHONE"));
        // Polls through isInService(), because the phone may throw once it is torn down.
        PhoneHarness.await("out of service", () -> !isInService(phone));
        assertNull(SipProfileUtils.getSipServer(h.app));
        // The SIPp output is the failure message, so a nonzero exit code shows what SIPp saw.
        assertEquals(h.sippOutput(), 0, h.sippExit());
    }

    /**
     * A phone that throws counts as out of service, which ends the wait above instead of failing
     * it.
     */
    private static boolean isInService(IPhone phone) {
        try {
            return phone.isInService();
        } catch (Exception e) {
            return false;
        }
    }
}
