/*
 * Opens DbgSettingsActivity on a PhoneHarness whose SIPp registrar accepts three registrations,
 * then flips its checkboxes. webrtc_enabled switches RtpFactory's RTP type at once. srtp_enabled
 * re-registers the SIP profile with SRTP turned on. Registrations are counted from REGISTERED
 * broadcasts, so each step waits for the count to reach 1, then 2, then 3.
 */
package com.teldavik.rw.rwtelephony.dbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.teldavik.rw.rtp.RtpFactory;
import com.teldavik.rw.rwtelephony.PhoneHarness;
import com.teldavik.rw.rwtelephony.phone.sip.SipProfileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The debug screen's toggles take effect. */
@RunWith(RobolectricTestRunner.class)
public class DbgSettingsActivityTest {
    private final PhoneHarness h = new PhoneHarness();

    /**
     * Declared because the PhoneHarness field initializer may throw a checked exception, which
     * Java requires every constructor to declare.
     */
    public DbgSettingsActivityTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void togglesSwitchTheRtpTypeAndReRegisterTheSipProfile() throws Exception {
        // -m 3 covers the three registrations expected: the first one, the one after the defaults
        // are stored, and the one after SRTP is turned on.
        h.sipp("registrar_uas.xml", "-m", "3").register();
        PhoneHarness.await("registered", () -> registrations() == 1);
        DbgSettingsActivity screen = Robolectric.buildActivity(DbgSettingsActivity.class).setup().get();
        // the first opening stores the defaults, which fires the srtp_enabled listener too
        PhoneHarness.await("defaults stored", () -> registrations() == 2);

        ((CheckBoxPreference) screen.findPreference("webrtc_enabled")).setChecked(true);
        // The RTP type changes as soon as the box is set, so no waiting is needed, and unsetting
        // it switches back to RW_RTP.
        assertEquals(RtpFactory.RtpType.WEBRTC_RTP, RtpFactory.getRtpType());
        ((CheckBoxPreference) screen.findPreference("webrtc_enabled")).setChecked(false);
        assertEquals(RtpFactory.RtpType.RW_RTP, RtpFactory.getRtpType());

        ((CheckBoxPreference) screen.findPreference("srtp_enabled")).setChecked(true);
        PhoneHarness.await("registered again", () -> registrations() == 3);
        // The re-registered profile is stored with SRTP on.
        assertTrue(SipProfileUtils.getSipServer(h.app).isSrtpEnabled());
    }

    /**
     * Counts any broadcast whose registration-state extra is REGISTERED, whatever its action or
     * profile.
     */
    private int registrations() {
        int n = 0;
        for (Intent i : shadowOf(h.app).getBroadcastIntents()) {
            if ("REGISTERED".equals(i.getStringExtra("com.teldavik.rw.EXTRA_REGISTRATION_STATE"))) n++;
        }
        return n;
    }
}
