/*
 * Checks SipProfile: a fully built profile survives a Parcel round trip with all of its fields, a
 * profile built from a platform android.net.sip.SipProfile keeps that profile's fields, and the
 * Builder throws ParseException for a missing or malformed user or domain. Scalar fields are
 * joined with spaces and compared as one string, so a single failure message shows them all.
 */
package com.teldavik.rw.sip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;

@RunWith(RobolectricTestRunner.class)
public class SipProfileTest {
    @Test
    public void uriAndParcelRoundTrip() throws Exception {
        SipProfile profile = new SipProfile.Builder("5551234", "sip.rw.test").setPassword("pw")
                .setPort(5090).setOutboundProxy("proxy.rw.test").setAutoRegistration(false)
                .setProfileName("5551234@sip.rw.test").setDisplayName("Ann").setUserAgent("ua/1")
                .setSrtpEnabled(true).setSrtpSharedSecret(new byte[] {1, 2, 3}).build();
        Parcel p = Parcel.obtain();
        profile.writeToParcel(p, 0);
        // Rewinds before reading; otherwise createFromParcel would start after the data just
        // written.
        p.setDataPosition(0);
        SipProfile copy = SipProfile.CREATOR.createFromParcel(p);
        // The URI uses only the user name and domain; port 5090 and the proxy do not appear in it.
        assertEquals("sip:5551234@sip.rw.test", copy.getUriString());
        assertEquals("sip.rw.test", copy.getSipDomain());
        assertEquals("pw 5090 proxy.rw.test false 5551234@sip.rw.test Ann ua/1 true",
                copy.getPassword() + " " + copy.getPort() + " " + copy.getProxyAddress() + " "
                        + copy.getAutoRegistration() + " " + copy.getProfileName() + " "
                        + copy.getDisplayName() + " " + copy.getUserAgent() + " "
                        + copy.isSrtpEnabled());
        // The shared secret is compared by content, element by element, since it is an array.
        assertArrayEquals(new byte[] {1, 2, 3}, copy.getSrtpSharedSecret());
    }

    @Test
    public void builderFromPlatformProfile() throws Exception {
        android.net.sip.SipProfile platform = new android.net.sip.SipProfile.Builder("bob", "rw.test")
                .setPassword("pw").setPort(5070).setOutboundProxy("127.0.0.1")
                .setDisplayName("Bob").setProfileName("bob@rw.test").setAutoRegistration(true).build();
        // A builder seeded from the platform profile still accepts further settings, here a user
        // agent.
        SipProfile profile = new SipProfile.Builder(platform).setUserAgent("ua").build();
        // Port 5070 does not appear in the URI either.
        assertEquals("sip:bob@rw.test", profile.getUriString());
        assertEquals("pw 5070 127.0.0.1 Bob bob@rw.test true ua",
                profile.getPassword() + " " + profile.getPort() + " " + profile.getProxyAddress()
                        + " " + profile.getDisplayName() + " " + profile.getProfileName() + " "
                        + profile.getAutoRegistration() + " " + profile.getUserAgent());
    }

    @Test
    public void builderRejectsMissingOrMalformedParts() {
        // Null user, null domain, empty user, and a domain with a space in it.
        String[][] bad = {{null, "rw.test"}, {"bob", null}, {"", "rw.test"}, {"bob", "rw test"}};
        for (String[] b : bad) {
            try {
                new SipProfile.Builder(b[0], b[1]);
                // Reached only if the constructor accepts the pair; the message shows it as
                // user@domain.
                fail(b[0] + "@" + b[1]);
            } catch (ParseException expected) {
                assertTrue(true);
            }
        }
    }
}
