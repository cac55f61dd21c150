/*
 * Starts RtpStatsService on its own thread against the harness app and first checks that the
 * service closes a client whose 4-byte length prefix is bad. It then places a call through a SIPp
 * scenario and waits for an RTP stats broadcast with nonzero counters. tearDown interrupts and
 * joins the service thread, and resets the in-memory socket table so the socket name is free for
 * the next test.
 */
package com.teldavik.rw.rwtelephony.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.teldavik.rw.internal.telephony.interop.phone.IOutgoingDialCallback;
import com.teldavik.rw.internal.telephony.interop.phone.IPhone;
import com.teldavik.rw.rwtelephony.PhoneHarness;
import com.teldavik.rw.stubs.InMemoryLocalSocketShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/**
 * RW RTP counters reach the carrier's app as SIP_CALL_RTP_STATS through RtpStatsService as the app
 * inits it; its Lollipop socket reader drops a client that sends a bad frame length.
 */
@RunWith(RobolectricTestRunner.class)
public class RtpStatsServiceTest {
    private final PhoneHarness h = new PhoneHarness();
    private final Thread mServer = new Thread(new RtpStatsService(h.app), "rtp stats");

    public RtpStatsServiceTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        mServer.interrupt();
        mServer.join(2000);
        // the service never closes its server socket, and Robolectric runs no resetter of ours
        InMemoryLocalSocketShadow.reset();
        h.close();
    }

    /**
     * Returns the last SIP_CALL_RTP_STATS broadcast sent so far, because each match overwrites
     * found, or null when none was sent.
     */
    private Intent stats() {
        Intent found = null;
        for (Intent i : shadowOf(h.app).getBroadcastIntents()) {
            if ("com.teldavik.rw.SIP_CALL_RTP_STATS".equals(i.getAction())) found = i;
        }
        return found;
    }

    @Test
    public void callOnRwRtpSendsStatsAndABadFrameLengthDropsItsClient() throws Exception {
        mServer.start();
        LocalSocket bad = new LocalSocket();
        // connect throws until the service thread has bound the socket name, so the connect is
        // retried until it succeeds.
        PhoneHarness.await("stats socket", () -> {
            try {
                bad.connect(new LocalSocketAddress("com/teldavik/rw/rtpstats"));
                return true;
            } catch (Exception notYet) {
                return false;
            }
        });
        bad.setSoTimeout(5000);
        // ByteBuffer writes big-endian, so the header is the four bytes of 1025. read returning -1
        // means the service closed the connection; with the 5 s timeout above, a socket left open
        // fails with an exception instead of hanging.
        bad.getOutputStream().write(ByteBuffer.allocate(4).putInt(1025).array());
        assertEquals(-1, bad.getInputStream().read());

        IPhone phone = h.sipp("phone_uas.xml").register();
        final int[] id = {-1};
        phone.asyncDial("5550123", new IOutgoingDialCallback.Stub() {
            public void onConnectionEstablished(int connectionId) { id[0] = connectionId; }
            public void onConnectionDeferred(String dialString) { }
            public void onConnectionCanceled() { }
        });
        // id[0] stays -1 until onConnectionEstablished runs, so the first check keeps
        // connection(-1) from being looked up.
        PhoneHarness.await("answered", () -> id[0] >= 0 && h.process.connection(id[0]).mState == 1);
        // A positive cumulative sent count shows RTP has actually flowed before the byte count and
        // the other extras are checked.
        PhoneHarness.await("stats", () -> stats() != null
                && stats().getIntExtra("android.net.sip.EXTRA_RTP_CUMM_SENT_COUNT", 0) > 0);
        Intent stats = stats();
        assertTrue(stats.getIntExtra("android.net.sip.EXTRA_RTP_BYTES_SENT_COUNT", 0) > 0);
        assertTrue(stats.hasExtra("android.net.sip.EXTRA_RTP_SSRC"));
        assertTrue(stats.hasExtra("android.net.sip.EXTRA_RTP_JITTER"));
        assertTrue(phone.hangupConnection(id[0]));
    }
}
