/*
 * Exercises the IPhone binder of VoipPhoneService through PhoneHarness and SIPp scenarios.
 * Registration results are read back from the rebroadcast intent, and isInService is checked
 * against airplane mode and recent outgoing calls. asyncDial is followed down two routes: the
 * horseshoe service, or an ordered broadcast chosen by the installed carrier app version. Several
 * tests move ShadowSystemClock past the 5 s window in which a second dial is canceled before
 * dialing again. HorseshoeService.BLOCKED is static, so tearDown empties it.
 */
package com.teldavik.rw.rwtelephony.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.teldavik.rw.CoreTestSupport;
import com.teldavik.rw.horseshoe.HorseshoeService;
import com.teldavik.rw.internal.telephony.interop.phone.IOutgoingDialCallback;
import com.teldavik.rw.internal.telephony.interop.phone.IOutgoingSmsCallback;
import com.teldavik.rw.internal.telephony.interop.phone.IPhone;
import com.teldavik.rw.rwtelephony.PhoneHarness;
import com.teldavik.rw.rwtelephony.horseshoe.AidlHorseshoeProcessor;
import com.teldavik.rw.rwtelephony.phone.sip.RebroadcastSipRegistrationListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoipPhoneServiceTest {
    private final PhoneHarness h = new PhoneHarness();

    public VoipPhoneServiceTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        HorseshoeService.BLOCKED.clear();
        h.close();
    }

    /** Records the outcome of one dial or SMS. */
    static class Outcome extends IOutgoingDialCallback.Stub {
        /**
         * volatile because the callback runs on another thread while await polls it. A later
         * callback overwrites an earlier one, and result stays null until the first.
         */
        volatile String result;

        public void onConnectionEstablished(int id) { result = "established " + id; }
        public void onConnectionDeferred(String dialString) { result = "deferred " + dialString; }
        public void onConnectionCanceled() { result = "canceled"; }

        String await() {
            PhoneHarness.await("dial outcome", () -> result != null);
            return result;
        }
    }

    private String registration() {
        List<Intent> sent = shadowOf(h.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            Intent intent = sent.get(i);
            if (RebroadcastSipRegistrationListener.ACTION_SIP_REGISTRATION.equals(intent.getAction())) {
                return intent.getStringExtra(RebroadcastSipRegistrationListener.EXTRA_PROFILE_URI) + " "
                        + intent.getStringExtra(RebroadcastSipRegistrationListener.EXTRA_STATE) + " "
                        + intent.getIntExtra(RebroadcastSipRegistrationListener.EXTRA_ERROR_CODE, 0);
            }
        }
        return null;
    }

    private void outgoingCall(String number) {
        h.app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        PhoneHarness.await("outgoing call seen", () -> true);
    }

    /** The registration puts the phone in service; in airplane mode only a recent call does. */
    @Test
    public void registrationPutsThePhoneInServiceAirplaneModeNeedsARecentCall() throws Exception {
        h.sipp("register_uas.xml", "-key", "user", "alice", "-key", "pass", "s3cret", "-key", "expires", "3600");
        IPhone phone = h.register();
        PhoneHarness.await("rebroadcast", () -> "sip:alice@rw.test REGISTERED 0".equals(registration()));

        // With airplane mode on, registration alone no longer counts. The phone is in service only
        // within the window after an outgoing call, which still holds 30 s later and is gone at 31
        // s.
        Settings.System.putInt(h.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        assertFalse(phone.isInService());
        outgoingCall("5550123");
        assertTrue(phone.isInService());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertTrue(phone.isInService());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertFalse(phone.isInService());
        // A new call to the same number followed by one to 911 leaves the phone out of service, as
        // the next assertion requires.
        outgoingCall("5550123");
        outgoingCall("911");
        assertFalse(phone.isInService());
        // Turning airplane mode off brings back the in-service state from the registration.
        Settings.System.putInt(h.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        assertTrue(phone.isInService());
    }

    @Test
    public void refusedRegistrationLeavesThePhoneOutOfService() throws Exception {
        // Same scenario with a password that doesn't match, so the rebroadcast state is FAILED
        // with code 403.
        h.sipp("register_uas.xml", "-key", "user", "alice", "-key", "pass", "other", "-key", "expires", "3600");
        IPhone phone = h.bind();
        PhoneHarness.await("refused", () -> "sip:alice@rw.test FAILED 403".equals(registration()));
        assertFalse(phone.isInService());
    }

    /** asyncDial through the carrier's horseshoe service, then a second dial within 5 s. */
    @Test
    public void asyncDialIsEstablishedThroughTheHorseshoeServiceAndThrottled() throws Exception {
        IPhone phone = h.sipp("phone_uas.xml").register();
        Outcome first = new Outcome();
        // The dashes are stripped before dialing, as the mOriginalNumber check below shows, and no
        // NEW_SYSTEM_OUTGOING_CALL broadcast is sent on this route.
        phone.asyncDial("555-0123", first);
        int id = Integer.parseInt(first.await().substring("established ".length()));
        assertEquals(0, outgoingBroadcasts());
        PhoneHarness.await("answered", () -> h.process.connection(id).mState == 1);
        assertEquals("5550123", h.process.connection(id).mOriginalNumber);

        Outcome second = new Outcome();
        // 4999 ms after the first dial is still inside the 5 s throttle, so the second dial is
        // canceled before asyncDial returns; that is why result is read without await.
        ShadowSystemClock.advanceBy(Duration.ofMillis(4999));
        phone.asyncDial("5550124", second);
        assertEquals("canceled", second.result);
        assertTrue(phone.hangupConnection(id));
        assertEquals(id, h.process.disconnects.get(0).mId);
        // The hangup through hangupConnection is reported to the phone process with disconnect
        // cause 3 for that connection.
        assertEquals(3, h.process.disconnects.get(0).mDisconnectCause);
    }

    /** The ordered broadcast (carrier app before 2.1) gives the same answer. */
    @Test
    public void asyncDialIsEstablishedThroughTheOrderedBroadcast() throws Exception {
        IPhone phone = h.sipp("phone_uas.xml").register();
        // Installed after registration, so this dial takes the ordered broadcast route and exactly
        // one broadcast is counted.
        installCarrierBefore21();
        Outcome outcome = new Outcome();
        phone.asyncDial("5550123", outcome);
        assertTrue(outcome.await().startsWith("established "));
        assertEquals(1, outgoingBroadcasts());
    }

    /** The ordered broadcast defers a service code with '#' whole. */
    @Test
    public void asyncDialOfAServiceCodeIsDeferredWhole() throws Exception {
        IPhone phone = h.bind();
        installCarrierBefore21();
        Outcome outcome = new Outcome();
        // Because of the '#', the whole string, service code included, comes back as the deferred
        // dial string.
        phone.asyncDial("*31#5550123", outcome);
        assertEquals("deferred *31#5550123", outcome.await());
    }

    /** The carrier app at a version before 2.1, which takes the ordered broadcast. */
    private void installCarrierBefore21() {
        PackageInfo carrier = new PackageInfo();
        carrier.packageName = "com.teldavik.rw";
        // A version below 2.1, which selects the ordered broadcast route.
        carrier.versionName = "2.0.9.0";
        shadowOf(h.app.getPackageManager()).installPackage(carrier);
    }

    /** The ordered broadcasts sent so far (the horseshoe route of carrier apps before 2.1). */
    private long outgoingBroadcasts() {
        // Counts NEW_SYSTEM_OUTGOING_CALL broadcasts; 0 means the dial went through the horseshoe
        // service instead.
        return shadowOf(h.app).getBroadcastIntents().stream()
                .filter(i -> "com.teldavik.rw.NEW_SYSTEM_OUTGOING_CALL".equals(i.getAction())).count();
    }

    /** Out of service the horseshoe defers to the cell network; a blocked number is canceled. */
    @Test
    public void asyncDialIsDeferredForTelAndCanceledByTheHorseshoe() throws Exception {
        IPhone phone = h.bind();
        Outcome deferred = new Outcome();
        // Without register() the phone is out of service, so the horseshoe defers the call to the
        // cell network with the dashes removed.
        phone.asyncDial("555-0123", deferred);
        assertEquals("deferred 5550123", deferred.await());

        HorseshoeService.BLOCKED.add("5550124");
        // Moves past the 5 s throttle so that the cancel below comes from the blocked number and
        // not from throttling.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Outcome canceled = new Outcome();
        phone.asyncDial("5550124", canceled);
        assertEquals("canceled", canceled.await());
        // The synchronous dial of a blocked number returns -1.
        assertEquals(-1, phone.dial("5550124"));
    }

    /** A dial whose bind to the horseshoe service failed stays canceled once a later one binds. */
    @Test
    public void asyncDialCanceledByAFailedBindIsNotSentLater() throws Exception {
        IPhone phone = h.bind();
        // Clearing the cached service forces a new bind. A null entry in Robolectric's unbindable
        // actions makes that bind fail for an intent without an action, so the first dial is
        // canceled.
        CoreTestSupport.setStatic(AidlHorseshoeProcessor.class, "sHorseshoeService", null);
        List<String> unbindable = ((ShadowInstrumentation) Shadow.extract(
                ShadowInstrumentation.getInstrumentation())).getUnbindableActions();
        unbindable.add(null);
        Outcome failed = new Outcome();
        phone.asyncDial("5550123", failed);
        assertEquals("canceled", failed.await());
        unbindable.clear();
        // With binding allowed again and the throttle passed, a later dial reaches the horseshoe
        // and is deferred. The failed dial's outcome must still read canceled, not a deferral.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Outcome later = new Outcome();
        phone.asyncDial("5550124", later);
        assertEquals("deferred 5550124", later.await());
        assertEquals("canceled", failed.result);
    }

    /** Before the phone process registers its phone, dials are refused. */
    @Test
    public void dialsBeforeThePhoneIsRegisteredAreRefused() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Built directly instead of through the harness, so the phone process has never registered
        // a phone with this service.
        IPhone phone = new VoipPhoneService(h.app).getBinder();
        assertEquals(-1, phone.dial("5550123"));
        Outcome outcome = new Outcome();
        phone.asyncDial("5550123", outcome);
        // Read without waiting: the refusal is delivered before asyncDial returns.
        assertEquals("canceled", outcome.result);
    }

    /** An SMS goes to the carrier's messaging service; one it can't send is canceled. */
    @Test
    public void asyncSmsIsHandledOrCanceledOnARemoteError() throws Exception {
        IPhone phone = h.bind();
        final String[] result = new String[2];
        // Each call gets its own slot in result, so a late callback of the first SMS can't satisfy
        // the wait of the second.
        phone.asyncSms("com.example.sms", "5550123", "hello", sms(result, 0));
        PhoneHarness.await("handled", () -> "handled".equals(result[0]));
        assertEquals("5550123", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // An empty destination can't be sent, and the callback reports canceled.
        phone.asyncSms("com.example.sms", "", "hello", sms(result, 1));
        PhoneHarness.await("canceled", () -> "canceled".equals(result[1]));
    }

    private static IOutgoingSmsCallback sms(final String[] result, final int i) {
        return new IOutgoingSmsCallback.Stub() {
            public void onSmsHandled() { result[i] = "handled"; }
            public void onSmsDeferred(String number, List<String> texts) { result[i] = "deferred"; }
            public void onSmsCanceled() { result[i] = "canceled"; }
        };
    }
}
