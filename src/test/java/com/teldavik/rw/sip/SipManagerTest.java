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

import com.teldavik.rw.rtp.AudioCodec;
import com.teldavik.rw.server.sip.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The SIP stack against SIPp on 127.0.0.1: registration, calls out and in, hold, DTMF. */
@RunWith(RobolectricTestRunner.class)
public class SipManagerTest {
    private static final String PASS = "s3cret";
    private static final String INCOMING = "com.teldavik.rw.sip.test.INCOMING";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Events mEvents = new Events();
    private SipManager mManager;

    @Before
    public void setUp() {
        SipService.start(mContext);
        mManager = SipManager.newInstance(mContext);
    }

    @After
    public void tearDown() {
        SipService.stop();
    }

    /** Every call and registration event, in order, as short strings. */
    static class Events extends SipAudioCall.Listener implements SipRegistrationListener {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            String e = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event", e);
            return e;
        }

        @Override public void onRegistering(String uri, boolean isDeregister) { queue.add("registering"); }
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

    private SipAudioCall call(Sipp farEnd) throws Exception {
        SipProfile bob = new SipProfile.Builder("bob", "127.0.0.1").build();
        return mManager.makeAudioCall(alice(farEnd, PASS), bob, mEvents, 10);
    }

    private PendingIntent incomingIntent() {
        return PendingIntent.getBroadcast(mContext, 0, new Intent(INCOMING),
                PendingIntent.FLAG_MUTABLE);
    }

    @Test
    public void registersWithDigestRefreshesAndUnregistersOnClose() throws Exception {
        try (Sipp registrar = new Sipp("register_uas.xml", "-key", "user", "alice",
                "-key", "pass", PASS, "-key", "expires", "2")) {
            SipProfile profile = alice(registrar, PASS);
            mManager.open(profile, incomingIntent(), mEvents);
            assertEquals("registering", mEvents.next());
            assertEquals("done 2", mEvents.next());
            assertEquals("registering", mEvents.next()); // the refresh, half way
            assertEquals("done 2", mEvents.next());
            mManager.close(profile.getUriString());
            assertEquals(registrar.output(), 0, registrar.waitFor(5000));
        }
    }

    @Test
    public void registrationWithWrongPasswordFails() throws Exception {
        try (Sipp registrar = new Sipp("register_uas.xml", "-key", "user", "alice",
                "-key", "pass", PASS, "-key", "expires", "60")) {
            mManager.open(alice(registrar, "wrong"), incomingIntent(), mEvents);
            assertEquals("registering", mEvents.next());
            assertEquals("failed 403", mEvents.next());
        }
    }

    @Test
    public void outgoingCallRingsIsEstablishedAndHungUp() throws Exception {
        int media = Sipp.freeUdpPort();
        try (Sipp farEnd = new Sipp("answer_uas.xml", "-rtp_echo", "-mi", "127.0.0.1",
                "-mp", String.valueOf(media))) {
            SipAudioCall call = call(farEnd);
            assertEquals("calling", mEvents.next());
            assertEquals("ringing back", mEvents.next());
            assertEquals("established", mEvents.next());
            assertEquals(media, call.getAudioStream().getRemotePort());
            assertEquals("PCMU/8000", call.getAudioStream().getCodec().rtpmap);
            assertEquals(101, call.getAudioStream().getDtmfType());
            call.startAudio();
            call.endCall();
            assertEquals("ended", mEvents.next());
            assertEquals(farEnd.output(), 0, farEnd.waitFor(5000));
        }
    }

    @Test
    public void holdAndResumeByReinviteThenFarEndHoldsAndHangsUp() throws Exception {
        try (java.net.DatagramSocket media = new java.net.DatagramSocket(0,
                java.net.InetAddress.getByName("127.0.0.1"));
             Sipp farEnd = new Sipp("hold_uas.xml", "-key", "mport",
                     String.valueOf(media.getLocalPort()))) {
            SipAudioCall call = call(farEnd);
            assertEquals("calling", mEvents.next());
            assertEquals("ringing back", mEvents.next());
            assertEquals("established", mEvents.next());
            call.startAudio();
            call.holdCall(5);
            assertEquals("held", mEvents.next());
            assertTrue(call.isOnHold());
            call.continueCall(5);
            assertEquals("established", mEvents.next());
            assertEquals("established", mEvents.next()); // the far end's hold, answered recvonly
            assertEquals("ended", mEvents.next());
            assertEquals(farEnd.output(), 0, farEnd.waitFor(5000));
        }
    }

    @Test
    public void incomingCallRingsIsAnsweredAndFarEndHangsUp() throws Exception {
        AtomicReference<Intent> ring = new AtomicReference<>();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ring.set(intent);
            }
        }, new IntentFilter(INCOMING), Context.RECEIVER_NOT_EXPORTED);
        int media = Sipp.freeUdpPort();
        try (Sipp farEnd = new Sipp("call_in_uac.xml", "-rtp_echo", "-mi", "127.0.0.1",
                "-mp", String.valueOf(media))) {
            mManager.open(alice(farEnd, PASS), incomingIntent(), mEvents);
            assertEquals("registering", mEvents.next());
            assertEquals("done 3600", mEvents.next());
            for (long end = System.currentTimeMillis() + 5000;
                    ring.get() == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(SipManager.isIncomingCallIntent(ring.get()));
            SipAudioCall call = mManager.takeAudioCall(ring.get(), mEvents);
            assertEquals(SipSession.State.INCOMING_CALL, call.getState());
            assertEquals("sip:bob@127.0.0.1", call.getPeerProfile().getUriString());
            call.answerCall(5);
            assertEquals("established", mEvents.next());
            assertEquals(media, call.getAudioStream().getRemotePort());
            call.startAudio();
            assertEquals("ended", mEvents.next());
            assertEquals(farEnd.output(), 0, farEnd.waitFor(5000));
        }
    }

    @Test
    public void busyFarEndEndsTheCallBusy() throws Exception {
        try (Sipp farEnd = new Sipp("busy_uas.xml")) {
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
            call.endCall();
            assertEquals("ended", mEvents.next());
            assertEquals(farEnd.output(), 0, farEnd.waitFor(5000));
        }
    }
}
