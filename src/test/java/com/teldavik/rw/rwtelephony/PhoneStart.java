/*
 * Runs the whole phone against SIPp, printing each step as it goes. PhoneHarness starts SIPp with
 * scenario phone_uas.xml and -m 2 before anything binds; the test then binds the phone process,
 * polls until the phone is in service and dials one number. The dial callback stores its outcome,
 * the test waits for the call to be answered, hangs up the first connection and prints SIPp's exit
 * code; closing the harness hangs up any call still up and stops SIPp.
 */
package com.teldavik.rw.rwtelephony;

import com.teldavik.rw.internal.telephony.interop.phone.IOutgoingDialCallback;
import com.teldavik.rw.internal.telephony.interop.phone.IPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the app on Robolectric with the carrier's and the phone process's
 * stand-ins, SIPp as the SIP server on 127.0.0.1; it registers the phone and places one call.
 * mvn -q test -Dtest=PhoneStart
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    @Test
    public void start() throws Exception {
        try (PhoneHarness h = new PhoneHarness().sipp("phone_uas.xml", "-m", "2")) {
            System.out.println("settings read: " + RwTelephonyApplication.getRwSettings().getDoc());
            IPhone phone = h.bind();
            // Polls through isInService() below, so a binder exception counts as not yet
            // registered and the wait goes on until await's 10 s deadline.
            PhoneHarness.await("registration", () -> h.process.phone != null && isInService(phone));
            System.out.println("registered with SIPp at 127.0.0.1:" + h.app.sipPort
                    + ", isInService=" + phone.isInService());
            // A one-element array lets the anonymous callback write a result the test can read,
            // since it can only capture effectively final locals.
            final String[] outcome = new String[1];
            phone.asyncDial("555-0123", new IOutgoingDialCallback.Stub() {
                public void onConnectionEstablished(int id) { outcome[0] = "established, connection " + id; }
                public void onConnectionDeferred(String dialString) { outcome[0] = "deferred to " + dialString; }
                public void onConnectionCanceled() { outcome[0] = "canceled"; }
            });
            PhoneHarness.await("dial outcome", () -> outcome[0] != null);
            System.out.println("call: " + outcome[0]);
            PhoneHarness.await("answered", () -> h.process.callStates[0] == 1);
            System.out.println("connections: " + h.process.connections.values());
            phone.hangupConnection(h.process.connections.keySet().iterator().next());
            System.out.println("SIPp exit " + h.sippExit());
        }
    }

    private static boolean isInService(IPhone phone) {
        try {
            return phone.isInService();
        } catch (Exception e) {
            return false;
        }
    }
}
