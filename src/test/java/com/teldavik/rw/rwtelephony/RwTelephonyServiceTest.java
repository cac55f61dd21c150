package com.teldavik.rw.rwtelephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.UserProfileUtils;
import com.teldavik.rw.internal.telephony.interop.IRwTelephonyService;
import com.teldavik.rw.internal.telephony.interop.phone.IPhone;
import com.teldavik.rw.rtp.RtpFactory;
import com.teldavik.rw.rwtelephony.ho.interop.ProxyController;
import com.teldavik.rw.stubs.CarrierAnalyticsProvider;
import com.teldavik.rw.webrtc.VoiceEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RwTelephonyServiceTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh harness and its
     * own media socket; the socket is why the constructor declares Exception.
     */
    private final PhoneHarness h = new PhoneHarness();

    public RwTelephonyServiceTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /**
     * Scans every row of the analytics provider's logcat table for an exact message match; the
     * cursor is closed by try-with-resources.
     */
    private boolean logged(String msg) {
        try (Cursor c = h.app.analytics.query(CarrierAnalyticsProvider.LOGCAT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                if (msg.equals(c.getString(c.getColumnIndex("msg")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The settings document is read, logs are forwarded, the RTP type follows the settings. */
    @Test
    public void startReadsSettingsForwardsLogsAndSetsRtpType() {
        assertEquals("rw.test", RwTelephonyApplication.getRwSettings().getString("domain"));
        assertEquals(RwTelephonySettings.getRtpType(), RtpFactory.getRtpType());
        assertEquals(RtpFactory.RtpType.RW_RTP, RtpFactory.getRtpType());
        RwLog.i("RwTelephonyServiceTest", "forwarded");
        // The log reaches the provider asynchronously, so the test polls the main looper until the
        // row appears.
        PhoneHarness.await("log in the analytics provider", () -> logged("forwarded"));

        // WebRTC stored on: the app, started again, takes the stored type
        UserProfileUtils.getDeviceSharedPreferences(h.app, RwTelephonySettings.TELEPHONY_SETTINGS,
                Context.MODE_PRIVATE).edit().putBoolean(RwTelephonySettings.WEBRTC_ENABLED, true).apply();
        try {
            h.app.onCreate();
            assertEquals(RtpFactory.RtpType.WEBRTC_RTP, RtpFactory.getRtpType());
        } finally {
            // The RTP type is static, so it is restored even when the assertion fails, and the
            // VoiceEngine looper is idled so the work queued by the switch runs inside this test.
            RtpFactory.setRtpType(h.app, RtpFactory.RtpType.RW_RTP);
            shadowOf(VoiceEngine.getLooper()).idle();
        }
    }

    /** The binder the phone process binds: labels, indicators, its telephony and proxy. */
    @Test
    public void binderGivesLabelsIndicatorsAndTakesTheProcessBinders() throws Exception {
        h.bind();
        IRwTelephonyService rw = h.process.rwTelephony;
        assertEquals("Cell", rw.getCellIncallLabel());
        assertEquals("Wi-Fi", rw.getWifiIncallLabel());
        assertEquals(R.drawable.incall_cell, rw.getCellIncallResId());
        assertEquals(R.drawable.incall_wifi, rw.getWifiIncallResId());
        assertNotEquals(rw.getCellIncallResId(), rw.getWifiIncallResId());
        assertNotNull(h.app.getDrawable(rw.getCellIncallResId()));
        assertNotNull(h.app.getDrawable(rw.getWifiIncallResId()));
        assertNotNull(rw.getHandoverMonitor());
        assertTrue(ProxyController.allPhonesIdle());
        assertEquals(0, RwTelephonyService.getAndroidTelephonyService().getForegroundCallPhoneType());
    }

    /** The voicemail count broadcast, the numbers from the settings and their overrides. */
    @Test
    public void voicemailCountAndNumbersWithOverrides() throws Exception {
        IPhone phone = h.bind();
        // A count of 3 lights the indicator; the same broadcast without the extra brings the count
        // back to 0 and the indicator off.
        h.app.sendBroadcast(new Intent("com.android.phone.SIP_VOICE_MESSAGE_WAITING")
                .putExtra("android:voiceMessageCount", 3));
        PhoneHarness.await("count", () -> h.process.voiceMessageCount == 3);
        assertEquals(3, phone.getVoiceMessageCount());
        assertTrue(phone.getMessageWaitingIndicator());
        h.app.sendBroadcast(new Intent("com.android.phone.SIP_VOICE_MESSAGE_WAITING"));
        PhoneHarness.await("no messages", () -> h.process.voiceMessageCount == 0);
        assertFalse(phone.getMessageWaitingIndicator());

        // Both numbers come from the settings document until an override is set.
        assertEquals("5550100", phone.getLine1Number());
        assertEquals("5550199", phone.getVoicemailNumber());
        // The overrides are set through TelephonyManagerService's own binder, and the phone
        // reports them at once.
        IRwTelephonyManager tm = IRwTelephonyManager.Stub.asInterface(
                Robolectric.buildService(TelephonyManagerService.class).create().get().onBind(new Intent()));
        tm.setLine1Override("5550111");
        tm.setVoiceMailOverride("5550122");
        assertEquals("5550111", phone.getLine1Number());
        assertEquals("5550122", phone.getVoicemailNumber());
        // An empty override and a null one both clear it, so the settings numbers come back.
        tm.setLine1Override("");
        tm.setVoiceMailOverride(null);
        assertEquals("5550100", phone.getLine1Number());
        assertEquals("5550199", phone.getVoicemailNumber());
    }
}
