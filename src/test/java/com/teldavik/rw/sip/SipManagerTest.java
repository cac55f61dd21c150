package com.teldavik.rw.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.teldavik.rw.rtp.group.AudioGroup;
import com.teldavik.rw.rtp.group.RwAudioGroup;
import com.teldavik.rw.server.sip.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The SIP stack against SIPp on 127.0.0.1: registration, calls out and in, hold, DTMF. */
@RunWith(RobolectricTestRunner.class)
public class SipManagerTest {
    /**
     * Password that the registrar scenarios are keyed with; alice uses it unless a test passes
     * another one.
     */
    private static final String PASS = "s3cret";
    /**
     * Private action of the PendingIntent given to open; ringingCall listens for it to learn that
     * a call has come in.
     */
    private static final String INCOMING = "com.teldavik.rw.sip.test.INCOMING";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Events mEvents = new Events();
    /**
     * Samples from audio written to the speaker; mSpeaker adds them and echoed removes them.
     */
    private final BlockingQueue<Short> mPlayed = new LinkedBlockingQueue<>();
    /**
     * Reads the 16-bit little-endian sample at the buffer's middle byte offset; for a 320-byte
     * buffer that is getShort(160), which is sample 80.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mSpeaker = (track, data, format) ->
            mPlayed.add(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(data.length / 2));
    private SipManager mManager;

    @Before
    public void setUp() {
        // Started before the manager is created, and stopped again in tearDown.
        SipService.start(mContext);
        mManager = SipManager.newInstance(mContext);
        // Every microphone read fills the requested span with 1000 and reports all of it as read,
        // so any echo carries that level.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                Arrays.fill(buf, off, off + len, (short) 1000);
                return len;
            }
        });
        ShadowAudioTrack.addAudioDataListener(mSpeaker);
    }

    @After
    public void tearDown() {
        SipService.stop();
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(mSpeaker);
    }

    /** Whether the microphone's level comes back on the speaker: the far end echoed our RTP. */
    private boolean echoed() throws InterruptedException {
        // Polls in 100 ms slices for up to 5 s; a played sample from 901 to 1099 (within 100 of
        // 1000) counts as our own audio sent back.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            Short sample = mPlayed.poll(100, TimeUnit.MILLISECONDS);
            if (sample != null && Math.abs(sample - 1000) < 100) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hold state as the audio group sees it; the cast requires the call's group to be an
     * RwAudioGroup.
     */
    private static int mode(SipAudioCall call) {
        return ((RwAudioGroup) call.getAudioGroup()).getMode();
    }

    /** Every call and registration event, in order, as short strings. */
    static class Events extends SipAudioCall.Listener implements SipRegistrationListener {
        /**
         * A blocking queue, so next can wait up to 5 s for an event; if none arrives, the test
         * fails with no event.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            String e = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event", e);
            return e;
        }

        @Override public void onRegistering(String uri, boolean isDeregister) { queue.add("registering"); }
        /**
         * Remaining lifetime rounded to whole seconds, so 1800 ms left reads as done 2 whatever
         * the callback's delay.
         */
        @Override public void onRegistrationDone(String uri, long expiryTime) {
            queue.add("done " + Math.round((expiryTime - System.currentTimeMillis()) / 1000.0));
        }
        @Override public void onRegistrationFailed(String uri, int code, String message) {
            queue.add("failed " + code);
        }
        @Override public void onCalling(SipAudioCall call) { queue.add("calling"); }
        @Override public void onRingingBack(SipAudioCall call) { queue.add("ringing back"); }
        @Override public void onCallEstablished(SipAudioCall call) { queue.add("established"); }
        @Override public void onCallHeld(SipAudioCall call) { queue.add("held"); }
        @Override public void onCallEnded(SipAudioCall call) { queue.add("ended"); }
        @Override public void onCallBusy(SipAudioCall call) { queue.add("busy"); }
        @Override public void onError(SipAudioCall call, int code, String message) {
            queue.add("error " + code);
        }
    }

    private static SipProfile alice(Sipp server, String password) throws Exception {
        return new SipProfile.Builder("alice", "127.0.0.1").setPassword(password)
                .setOutboundProxy("127.0.0.1").setPort(server.port).setUserAgent("rw-test").build();
    }

    private SipAudioCall call(SipProfile local) throws Exception {
        SipProfile bob = new SipProfile.Builder("bob", "127.0.0.1").build();
        return mManager.makeAudioCall(local, bob, mEvents, 10);
    }

    private SipAudioCall call(Sipp farEnd) throws Exception {
        return call(alice(farEnd, PASS));
    }

    /**
     * Mutable, so extras can be added to it when it is sent; ringingCall hands the broadcast
     * intent to takeAudioCall.
     */
    private PendingIntent incomingIntent() {
        return PendingIntent.getBroadcast(mContext, 0, new Intent(INCOMING),
                PendingIntent.FLAG_MUTABLE);
    }

    @Test
    public void registersWithDigestRefreshesAndUnregistersOnClose() throws Exception {
        // An expiry of 2 s brings the refresh after about a second; close must then deregister
        // before the scenario can exit 0.
        try (Sipp registrar = new Sipp("register_uas.xml", "-key", "user", "alice",
                "-key", "pass", PASS, "-key", "expires", "2")) {
            SipProfile profile = alice(registrar, PASS);
            mManager.open(profile, incomingIntent(), mEvents);
            assertEquals("registering", mEvents.next());
            assertEquals("done 2", mEvents.next());
            assertEquals("registering", mEvents.next()); // the refresh, half way
            assertEquals("done 2", mEvents.next());
            mManager.close(profile.getUriString());
            // The SIPp log serves as the failure message, so a failing run shows which message was
            // missing.
            assertEquals(registrar.output(), 0, registrar.waitFor(5000));
        }
    }

    @Test
    public void registrationWithWrongPasswordFails() throws Exception {
        try (Sipp registrar = new Sipp("register_uas.xml", "-key", "user", "alice",
                "-key", "pass", PASS, "-key", "expires", "60")) {
            // Only the password differs from the success case, so the failure comes from the
            // digest alone.
            mManager.open(alice(registrar, "wrong"), incomingIntent(), mEvents);
            assertEquals("registering", mEvents.next());
            assertEquals("failed 403", mEvents.next());
        }
    }

    @Test
    public void outgoingSrtpCallRingsIsEstablishedAndHungUp() throws Exception {
        // SIPp echoes RTP from this port, which lets the test check the answer's media port and
        // hear its own audio come back.
        int media = Sipp.freeUdpPort();
        try (Sipp farEnd = new Sipp("answer_uas.xml", "-rtp_echo", "-mi", "127.0.0.1",
                "-mp", String.valueOf(media))) {
            SipProfile alice = alice(farEnd, PASS);
            // Same user and domain as alice, but with SRTP on and no password set.
            SipAudioCall call = call(new SipProfile.Builder(alice.getUserName(),
                    alice.getSipDomain()).setOutboundProxy("127.0.0.1").setPort(farEnd.port)
                    .setSrtpEnabled(true).build());
            assertEquals("calling", mEvents.next());
            assertEquals("ringing back", mEvents.next());
            assertEquals("established", mEvents.next());
            assertEquals(media, call.getAudioStream().getRemotePort());
            assertEquals("PCMU/8000", call.getAudioStream().getCodec().rtpmap);
            assertEquals(101, call.getAudioStream().getDtmfType());
            assertNotNull(call.getAudioStream().getCrypto()); // the answer's key (SIPp sends ours)
            call.startAudio();
            // After startAudio, the audio group must use the key negotiated for the stream.
            assertEquals(call.getAudioStream().getCrypto(), call.getAudioGroup().getCrypto());
            assertTrue(echoed());
            call.endCall();
            assertEquals("ended", mEvents.next());
            assertEquals(farEnd.output(), 0, farEnd.waitFor(5000));
        }
    }

    @Test
    public void holdAndResumeByReinviteThenFarEndHoldsAndHangsUp() throws Exception {
        // The far end's SDP points media at this socket, so the test reads our RTP itself instead
        // of having SIPp echo it.
        try (DatagramSocket media = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             Sipp farEnd = new Sipp("hold_uas.xml", "-key", "mport",
                     String.valueOf(media.getLocalPort()))) {
            SipAudioCall call = call(farEnd);
            assertEquals("calling", mEvents.next());
            assertEquals("ringing back", mEvents.next());
            assertEquals("established", mEvents.next());
            call.startAudio();
            call.getAudioGroup().sendDtmf(5); // as SipCall sends it
            // A receive that waits longer than 5 s throws, which ends the loop below with a
            // failure.
            media.setSoTimeout(5000);
            DatagramPacket rtp = new DatagramPacket(new byte[1500], 1500);
            // Always reads at least once, then stops at the first packet whose payload type (byte
            // 1 without the marker bit) is 101, or after 250 packets.
            for (int i = 0; i < 250 && (i == 0 || (rtp.getData()[1] & 0x7f) != 101); i++) {
                media.receive(rtp); // 5 s of 20 ms frames at most
            }
            assertEquals(101, rtp.getData()[1] & 0x7f); // RFC 4733: telephone-event,
            assertEquals(5, rtp.getData()[12]); // the event first in its payload
            call.holdCall(5);
            assertEquals("held", mEvents.next());
            assertTrue(call.isOnHold());
            assertEquals(AudioGroup.MODE_ON_HOLD, mode(call));
            // Resuming is reported as established again, and the group returns to normal mode.
            call.continueCall(5);
            assertEquals("established", mEvents.next());
            assertEquals(AudioGroup.MODE_NORMAL, mode(call));
            assertEquals("established", mEvents.next()); // the far end's hold, answered recvonly
            assertEquals(AudioGroup.MODE_ON_HOLD, mode(call));
            // The far end hangs up on its own, so ended comes without a call to endCall.
            assertEquals("ended", mEvents.next());
            assertEquals(farEnd.output(), 0, farEnd.waitFor(5000));
        }
    }

    /** Registers alice with the far end, which then calls in; takes the call that rings. */
    private SipAudioCall ringingCall(Sipp farEnd) throws Exception {
        // Set by the receiver and read by the test thread.
        AtomicReference<Intent> ring = new AtomicReference<>();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ring.set(intent);
            }
        }, new IntentFilter(INCOMING), Context.RECEIVER_NOT_EXPORTED);
        mManager.open(alice(farEnd, PASS), incomingIntent(), mEvents);
        assertEquals("registering", mEvents.next());
        // The call-in scenarios grant a 3600 s registration.
        assertEquals("done 3600", mEvents.next());
        // Receivers run only when the main looper is idled, so the loop idles it every 20 ms until
        // the ring arrives or 5 s pass.
        for (long end = System.currentTimeMillis() + 5000;
                ring.get() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(SipManager.isIncomingCallIntent(ring.get()));
        SipAudioCall call = mManager.takeAudioCall(ring.get(), mEvents);
        // Taken but not yet answered, the call is still in the incoming state.
        assertEquals(SipSession.State.INCOMING_CALL, call.getState());
        assertEquals("sip:bob@127.0.0.1", call.getPeerProfile().getUriString());
        return call;
    }

    @Test
    public void incomingCallRingsIsAnsweredAndFarEndHangsUp() throws Exception {
        int media = Sipp.freeUdpPort();
        try (Sipp farEnd = new Sipp("call_in_uac.xml", "-rtp_echo", "-mi", "127.0.0.1",
                "-mp", String.valueOf(media))) {
            SipAudioCall call = ringingCall(farEnd);
            // Answers with 5 as the argument, as holdCall and continueCall do in the hold test.
            call.answerCall(5);
            assertEquals("established", mEvents.next());
            assertEquals(media, call.getAudioStream().getRemotePort());
            call.startAudio();
            assertTrue(echoed());
            // The far end hangs up after the echo, with no endCall from us.
            assertEquals("ended", mEvents.next());
            assertEquals(farEnd.output(), 0, farEnd.waitFor(5000));
        }
    }

    @Test
    public void incomingCallRingsUntilTheFarEndCancels() throws Exception {
        // The scenario cancels while the call rings, so nothing answers it.
        try (Sipp farEnd = new Sipp("call_in_cancel_uac.xml")) {
            SipAudioCall call = ringingCall(farEnd);
            assertEquals("ended", mEvents.next());
            // After the cancel, the session is back to ready for a new call.
            assertEquals(SipSession.State.READY_TO_CALL, call.getState());
            assertEquals(farEnd.output(), 0, farEnd.waitFor(5000));
        }
    }

    @Test
    public void busyFarEndEndsTheCallBusy() throws Exception {
        try (Sipp farEnd = new Sipp("busy_uas.xml")) {
            // The returned call is not needed; only its events and the exit code are checked.
            call(farEnd);
            assertEquals("calling", mEvents.next());
            assertEquals("busy", mEvents.next());
            assertEquals(farEnd.output(), 0, farEnd.waitFor(5000));
        }
    }

    @Test
    public void cancelBeforeAnswer() throws Exception {
        try (Sipp farEnd = new Sipp("ring_uas.xml")) {
            SipAudioCall call = call(farEnd);
            assertEquals("calling", mEvents.next());
            assertEquals("ringing back", mEvents.next());
            // Hanging up before any answer still ends the call, and the scenario has to see that
            // exchange to exit 0.
            call.endCall();
            assertEquals("ended", mEvents.next());
            assertEquals(farEnd.output(), 0, farEnd.waitFor(5000));
        }
    }
}
