/*
 * Tests RwSettings reading a JSON document published through CarrierSettingsProvider, and tests
 * TelephonyFeatures parsing and parcelling. publish() replaces the provider's document through
 * update(). Settings from readOnlySettingsFactory follow that change once main-looper work has
 * run, so tests idle the looper after a second publish. Other tests cover defaults for absent or
 * malformed values, rejection of writes through the read-only settings, and wrong types in the
 * features section.
 */
package com.teldavik.rw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.os.Parcel;

import com.teldavik.rw.stubs.CarrierSettingsProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RwSettingsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = CoreTestSupport.reset();
        // Set up here because every test publishes to or reads from this authority.
        Robolectric.setupContentProvider(CarrierSettingsProvider.class, CarrierSettingsProvider.AUTHORITY);
    }

    private void publish(String doc) {
        ContentValues v = new ContentValues();
        v.put(CarrierSettingsProvider.COLUMN, doc);
        // Each update replaces the whole document. Keys left out of a later publish read as
        // absent, as the second document in the first test shows.
        app.getContentResolver().update(CarrierSettingsProvider.SETTINGS_URI, v, null, null);
    }

    /** Settings read from the carrier app's provider, and reloaded when it changes. */
    @Test
    public void readsProviderDocumentAndFollowsChanges() {
        publish("{\"phonebooth_number\":\"5551000\",\"hshoe_timeout\":4000,"
                + "\"telephony_features\":{\"rtp_library\":\"webrtc_v1\"}}");
        RwSettings s = RwSettings.readOnlySettingsFactory(app);
        assertEquals("5551000", s.getVoipNumber());
        assertEquals(4000, s.getHorseshoeTimeout());
        assertTrue(s.getTelephonyFeatures().isWebrtcEnabled());

        publish("{\"phonebooth_number\":\"5552000\",\"is_provisioned\":true}");
        // Lets the change notification be handled on the main looper so the settings reload before
        // the reads below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5552000", s.getVoipNumber());
        assertTrue(s.isProvisioned());
        // This document has no telephony_features section, yet an object still comes back with
        // WebRTC off. That differs from the non-object section in defaultsForMissingOrBadValues,
        // which yields null.
        assertFalse(s.getTelephonyFeatures().isWebrtcEnabled());
    }

    @Test
    public void subclassLeavesTheObserverToTheFactory() {
        // An anonymous subclass is built directly, and a settings instance made by the factory
        // afterwards must still read the newly published value.
        new RwSettings(app, null) {};
        publish("{\"phonebooth_number\":\"5553000\"}");
        assertEquals("5553000", RwSettings.readOnlySettingsFactory(app).getVoipNumber());
    }

    @Test
    public void defaultsForMissingOrBadValues() {
        // The text is not parseable, so each getter falls back to its default, and getDoubleArray
        // returns the default array it was given.
        publish("not json");
        RwSettings s = RwSettings.readOnlySettingsFactory(app);
        assertEquals("", s.getVoipNumber());
        assertEquals(9000, s.getHorseshoeTimeout());
        assertFalse(s.isProvisioned());
        assertNull(s.getRtpConfig());
        double[] def = {1};
        assertArrayEquals(def, s.getDoubleArray("k", def), 0);

        // The 12000 timeout reads back as the 9000 default, the non-number array element becomes
        // NaN in its position, and a numeric features value makes getTelephonyFeatures() return
        // null.
        publish("{\"hshoe_timeout\":12000,\"k\":[2,\"x\"],\"telephony_features\":5}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9000, s.getHorseshoeTimeout());
        // A delta of 0 still accepts NaN here, because JUnit's double comparison treats two NaNs
        // as equal.
        assertArrayEquals(new double[] {2, Double.NaN}, s.getDoubleArray("k", def), 0);
        assertNull("a features section that is not an object", s.getTelephonyFeatures());
    }

    @Test(expected = IllegalArgumentException.class)
    public void readOnlyDelegateRejectsWrites() {
        // Even an empty JSON object passed to init() on the read-only settings throws
        // IllegalArgumentException.
        RwSettings.readOnlySettingsFactory(app).init("{}");
    }

    @Test
    public void telephonyFeaturesParseAndParcel() throws Exception {
        String defaults = new TelephonyFeatures().toString();
        // Mixes a boolean, a value beyond int range, a small long, a non-integral number for a
        // long field, a string mode and an unknown key; the constructor must accept all of them.
        TelephonyFeatures f = new TelephonyFeatures(new JSONObject("{\"handover\":false,"
                + "\"roaming_data_hard_cap\":5000000000,\"onnet_data_hard_cap\":30,"
                + "\"anniversary_bill_day\":1.5,\"data_accounting_mode\":\"yogurt\",\"unknown\":1}"));
        String s = f.toString();
        assertTrue(s, s.contains("handover: false") && s.contains("roaming hard cap: 5000000000")
                && s.contains("onnet hard cap: 30") && s.contains("legacy data mode: false"));
        assertTrue("non-integral number is unset", s.contains("anniversary day: " + Long.MIN_VALUE));
        assertTrue(defaults.contains("handover: true") && defaults.contains("rtp library: librtp"));

        Parcel p = Parcel.obtain();
        f.writeToParcel(p, 0);
        // Rewinds to the start; otherwise createFromParcel would read from the end of the written
        // data.
        p.setDataPosition(0);
        String back = TelephonyFeatures.CREATOR.createFromParcel(p).toString();
        // unset (MIN_VALUE) longs come back as null, the rest as written
        assertEquals(s.replace("anniversary day: " + Long.MIN_VALUE, "anniversary day: null"), back);
    }

    @Test(expected = ClassCastException.class)
    public void telephonyFeaturesRejectWrongType() throws Exception {
        // A string where a boolean is expected makes the constructor throw instead of falling back
        // to a default.
        new TelephonyFeatures(new JSONObject("{\"handover\":\"yes\"}"));
    }
}
