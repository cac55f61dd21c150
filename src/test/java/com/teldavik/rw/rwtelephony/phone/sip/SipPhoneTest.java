/*
 * Drives SipPhone through the IPhone binder with SIPp call scenarios and checks what h.process
 * records: connections by id with state and call type, disconnects with their cause, callStates
 * and phoneState. The helpers poll those records through PhoneHarness.await, so each step waits
 * for the state the phone reports. Tests cover incoming, rejected and busy-rejected INVITEs, call
 * waiting, hold, swap, conference and separate with and without SRTP, DTMF and audio modes, and
 * the timeout after the peer becomes unreachable.
 */
package com.teldavik.rw.rwtelephony.phone.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.teldavik.rw.UserProfileUtils;
import com.teldavik.rw.internal.telephony.interop.phone.ConnectionInterop;
import com.teldavik.rw.internal.telephony.interop.phone.IPhone;
import com.teldavik.rw.rtp.AudioCrypto;
import com.teldavik.rw.rtp.group.AudioGroup;
import com.teldavik.rw.rtp.group.RwAudioGroup;
import com.teldavik.rw.rwtelephony.PhoneHarness;
import com.teldavik.rw.rwtelephony.RwTelephonyService;
import com.teldavik.rw.rwtelephony.RwTelephonySettings;
import com.teldavik.rw.server.sip.SipService;
import com.teldavik.rw.sip.SipErrorCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sip.ListeningPoint;
import javax.sip.SipStack;

@RunWith(RobolectricTestRunner.class)
public class SipPhoneTest {
    private final PhoneHarness h = new PhoneHarness();

    public SipPhoneTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    /** Waits until the phone process was told that connection's state and call type. */
    private void awaitConnection(int id, int state, int callType) {
        // State and call type must match together; a connection not yet reported reads as null and
        // keeps the wait going.
        PhoneHarness.await("connection " + id + " " + state + "/" + callType, () -> {
            ConnectionInterop c = h.process.connection(id);
            return c != null && c.mState == state && c.mCallType == callType;
        });
    }

    private ConnectionInterop awaitDisconnect(int id) {
        PhoneHarness.await("disconnect of " + id, () -> disconnect(id) != null);
        return disconnect(id);
    }

    private ConnectionInterop disconnect(int id) {
        // Scans disconnects under the phoneService monitor and returns the first record with the
        // id, or null; awaitDisconnect polls this and then reads it once more.
        synchronized (h.process.phoneService) {
            for (ConnectionInterop c : h.process.disconnects) {
                if (c.mId == id) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The incoming connection once the ringing call is in that state. */
    private ConnectionInterop awaitRinging(int state) {
        // Waits on callStates[2], then takes the first incoming connection in the given state.
        // get() throws if none is found, and the caller must be bob from the callin scenario.
        PhoneHarness.await("ringing " + state, () -> h.process.callStates[2] == state);
        ConnectionInterop c = h.process.connections.values().stream()
                .filter(x -> x.mIncoming && x.mState == state).findFirst().get();
        assertEquals("bob", c.mOriginalNumber);
        return c;
    }

    /** A SIP INVITE, forwarded to the registered Contact, rings the phone; accepted, it is the active call. */
    @Test
    public void incomingCallRingsAndIsAccepted() throws Exception {
        IPhone phone = h.sipp("callin_uas.xml").register();
        ConnectionInterop c = awaitRinging(5);
        // phoneState is 0 while ringing, 2 once the call is accepted and 1 after the hangup, as
        // asserted across this test.
        assertEquals(0, h.process.phoneState);
        assertTrue(phone.acceptCall());
        awaitConnection(c.mId, 1, 0);
        PhoneHarness.await("off hook", () -> h.process.phoneState == 2);
        // Nothing is ringing after the accept, so a second accept returns false.
        assertFalse(phone.acceptCall());
        assertTrue(phone.hangupConnection(c.mId));
        assertEquals(3, awaitDisconnect(c.mId).mDisconnectCause);
        PhoneHarness.await("idle", () -> h.process.phoneState == 1);
    }

    @Test
    public void incomingCallIsRejected() throws Exception {
        IPhone phone = h.sipp("callin_uas.xml").register();
        ConnectionInterop c = awaitRinging(5);
        assertTrue(phone.rejectCall());
        // A rejected call is recorded with cause 16, unlike the 3 of a local hangup.
        assertEquals(16, awaitDisconnect(c.mId).mDisconnectCause);
        PhoneHarness.await("idle", () -> h.process.phoneState == 1);
        assertTrue(phone.getConnections().isEmpty());
    }

    /** A second INVITE while the phone rings is turned away busy. */
    @Test
    public void inviteWhileRingingIsRejectedBusy() throws Exception {
        h.sipp("callin_uas.xml").register();
        awaitRinging(5);
        // The SIP stack is private to SipService, so reflection reads it to find the UDP port of
        // its first listening point.
        Field stack = SipService.class.getDeclaredField("mStack");
        stack.setAccessible(true);
        int port = ((ListeningPoint) ((SipStack) stack.get(SipService.get())).getListeningPoints().next()).getPort();
        try (DatagramSocket carol = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            String at = "127.0.0.1:" + carol.getLocalPort();
            // A hand-built INVITE from a second caller on an ephemeral local port, sent while the
            // scenario's call still rings.
            byte[] invite = ("INVITE sip:alice@127.0.0.1:" + port + " SIP/2.0\r\nVia: SIP/2.0/UDP " + at
                    + ";branch=z9hG4bKcarol\r\nFrom: <sip:carol@" + at + ">;tag=c\r\nTo: <sip:alice@rw.test>\r\n"
                    + "Call-ID: carol\r\nCSeq: 1 INVITE\r\nContact: <sip:carol@" + at + ">\r\n"
                    + "Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n").getBytes();
            carol.send(new DatagramPacket(invite, invite.length, InetAddress.getByName("127.0.0.1"), port));
            // A 50 ms timeout keeps each poll's receive short. A timeout counts as not yet, and
            // the wait ends on a 486 Busy Here response.
            carol.setSoTimeout(50);
            DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
            PhoneHarness.await("486", () -> {
                try {
                    carol.receive(p);
                } catch (IOException e) {
                    return false;
                }
                return new String(p.getData(), 0, p.getLength()).startsWith("SIP/2.0 486");
            });
        }
    }

    /** An INVITE during a call waits; accepting it holds the active call. */
    @Test
    public void callWaitingHoldsTheActiveCall() throws Exception {
        IPhone phone = h.sipp("callin_uas.xml").register();
        // The dialed call is active first, so the incoming call rings in state 6 instead of the 5
        // seen with no other call.
        int out = phone.dial("5550123");
        awaitConnection(out, 1, 0);
        ConnectionInterop in = awaitRinging(6);
        assertTrue(phone.acceptCall());
        awaitConnection(in.mId, 1, 0);
        // After the accept, the dialed call is reported held with call type 1.
        awaitConnection(out, 2, 1);
        assertEquals(2, h.process.phoneState);
    }

    /** Two calls out: the first put on hold, then the second active. */
    private int[] holdOneDialAnother(IPhone phone) throws Exception {
        int a = phone.dial("5550001");
        awaitConnection(a, 1, 0);
        // With one call active and none held, the switch puts a on hold before b is dialed.
        assertTrue(phone.switchHoldingAndActive());
        awaitConnection(a, 2, 1);
        int b = phone.dial("5550002");
        awaitConnection(b, 1, 0);
        return new int[] {a, b};
    }

    /** Hold/swap, conference, separate and a hangup with its cause, over two calls. */
    @Test
    public void holdSwapConferenceSeparateHangup() throws Exception {
        IPhone phone = h.sipp("phone_uas.xml").register();
        int[] calls = holdOneDialAnother(phone);
        int a = calls[0], b = calls[1];
        assertTrue(phone.switchHoldingAndActive());
        awaitConnection(a, 1, 0);
        awaitConnection(b, 2, 1);

        // Conference brings b back to active beside a and leaves callStates[1] at 0. With nothing
        // left to merge, a second conference returns false.
        assertTrue(phone.conference());
        awaitConnection(b, 1, 0);
        assertEquals(0, h.process.callStates[1]);
        assertFalse(phone.conference());

        assertTrue(phone.separateConnection(b));
        awaitConnection(b, 2, 1);
        awaitConnection(a, 1, 0);
        // The given code 14 becomes b's recorded disconnect cause. b is then gone, so a second
        // hangup of it returns false.
        assertTrue(phone.hangupConnectionWithCode(b, 14));
        assertEquals(14, awaitDisconnect(b).mDisconnectCause);
        assertEquals(1, phone.getConnections().size());
        assertFalse(phone.hangupConnection(b));
    }

    /** With SRTP, the separated call sends with the key it offered, the one its far end decrypts with. */
    @Test
    public void separatedSrtpCallKeepsItsOwnKey() throws Exception {
        // The preference is written before register so that the SRTP scenario's calls are set up
        // with crypto.
        UserProfileUtils.getDeviceSharedPreferences(h.app, RwTelephonySettings.TELEPHONY_SETTINGS,
                Context.MODE_PRIVATE).edit().putBoolean(RwTelephonySettings.SRTP_ENABLED, true).commit();
        IPhone phone = h.sipp("phone_srtp_uas.xml").register();
        int[] calls = holdOneDialAnother(phone);
        int a = calls[0], b = calls[1];
        // After holdOneDialAnother, b is the foreground call, so this is the crypto b offered.
        AudioCrypto offered = ((SipCall) RwTelephonyService.getPhone().getForegroundCall())
                .getAudioGroup().getCrypto();

        assertTrue(phone.conference());
        awaitConnection(a, 1, 0);
        assertTrue(phone.separateConnection(b));
        awaitConnection(b, 2, 1);
        // Once separated, b is the background call and must still hold that same crypto.
        assertEquals(offered, ((SipCall) RwTelephonyService.getPhone().getBackgroundCall())
                .getAudioGroup().getCrypto());
    }

    /** DTMF, one and a burst, reach the far end as RFC 4733 events; mute and echo suppression. */
    @Test
    public void dtmfMuteAndEchoSuppression() throws Exception {
        IPhone phone = h.sipp("phone_uas.xml").register();
        awaitConnection(phone.dial("5550123"), 1, 0);
        phone.sendDtmf('5');
        phone.sendBurstDtmf("1#");
        List<Integer> events = new ArrayList<>();
        DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
        // Reads RTP packets from the far end's media socket. Byte 1 masked with 0x7f is the
        // payload type, here 101 for telephone events, and byte 12, the first after the fixed
        // header, is the event code. An event spans several packets, so a repeat of the last event
        // is skipped; two identical digits in a row would merge. '#' is event 11.
        while (events.size() < 3) {
            h.media.receive(p);
            int event = p.getData()[12] & 0xff;
            if ((p.getData()[1] & 0x7f) == 101 && (events.isEmpty() || events.get(events.size() - 1) != event)) {
                events.add(event);
            }
        }
        assertEquals(List.of(5, 1, 11), events);

        RwAudioGroup group = (RwAudioGroup) ((SipCall) RwTelephonyService.getPhone().getForegroundCall()).getAudioGroup();
        phone.setMute(true);
        assertTrue(phone.getMute());
        assertEquals(AudioGroup.MODE_MUTED, group.getMode());
        phone.setMute(false);
        assertFalse(phone.getMute());
        // Speakerphone is turned on before echo suppression is enabled, and the mode is checked
        // only in that setup.
        h.app.getSystemService(AudioManager.class).setSpeakerphoneOn(true);
        phone.setEchoSuppressionEnabled(true);
        assertEquals(AudioGroup.MODE_ECHO_SUPPRESSION, group.getMode());
    }

    /** The peer unreachable during a call leaves the connection pending for 30 s, then lost. */
    @Test
    public void peerUnreachableDisconnectsAfter30s() throws Exception {
        IPhone phone = h.sipp("phone_uas.xml").register();
        int id = phone.dial("5550123");
        awaitConnection(id, 1, 0);
        SipConnection c = (SipConnection) RwTelephonyService.getPhone().getForegroundCall().getConnections().get(0);
        // The session listener is called directly with PEER_NOT_REACHABLE; the connection is
        // marked pending at once but keeps its state.
        c.mListener.onError(null, SipErrorCode.PEER_NOT_REACHABLE, "no answer to re-INVITE");
        assertTrue(h.process.connection(id).mDisconnectPending);
        // The disconnect is timed on the main looper. After 29 s nothing is recorded, and one more
        // second ends the call with cause 14 and removes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(null, disconnect(id));
        assertEquals(1, h.process.connection(id).mState);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(14, disconnect(id).mDisconnectCause);
        assertTrue(phone.getConnections().isEmpty());
    }
}
