/*
 * Checks Sdp, which writes SDP offers and answers and parses the peer's SDP. Offers list the given
 * codecs plus telephone-event 101, and add a crypto line only when a key is given. Answers pick
 * the first common codec in the peer's order, reuse the peer's payload numbers and crypto tag, and
 * merge both sides' hold state into one direction. peerOffer builds the peer's text. Each produced
 * string is parsed back with Sdp.parse so its fields can be compared, and a null answer marks an
 * offer that cannot be answered.
 */
package com.teldavik.rw.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teldavik.rw.rtp.AudioCodec;
import com.teldavik.rw.rtp.AudioCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SDP offer/answer rules (RFC 3264) with telephone-event and SRTP crypto lines (RFC 4568). */
@RunWith(RobolectricTestRunner.class)
public class SdpTest {
    /**
     * Our codec list; the offers below show it as payload 0 (PCMU) then 8 (PCMA), plus 101 for
     * telephone-event.
     */
    private static final AudioCodec[] G711 = {AudioCodec.PCMU, AudioCodec.PCMA};
    /**
     * A new key for each test instance; parsed keys are compared to it with assertEquals, so
     * AudioCrypto equality must go by value.
     */
    private final AudioCrypto mKey = AudioCrypto.generate();

    private static String peerOffer(String proto, String direction, String crypto) {
        return "v=0\r\no=- 1 1 IN IP4 10.0.0.9\r\ns=-\r\nc=IN IP4 10.0.0.9\r\nt=0 0\r\n"
                + "m=audio 5000 " + proto + " 111 8 0 96\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=fmtp:111 useinbandfec=1\r\na=rtpmap:8 PCMA/8000\r\n"
                + "a=rtpmap:96 telephone-event/8000\r\n" + crypto + "a=" + direction + "\r\n"
                + "m=video 6000 RTP/AVP 97\r\nc=IN IP4 10.0.0.10\r\na=inactive\r\n";
    }

    @Test
    public void offerListsCodecsAndTelephoneEventWithCryptoOnlyWhenSecure() {
        String plain = Sdp.offer("127.0.0.1", 4000, G711, null, Sdp.SENDRECV);
        assertTrue(plain, plain.contains("\r\nc=IN IP4 127.0.0.1\r\n"));
        assertTrue(plain, plain.contains("\r\nm=audio 4000 RTP/AVP 0 8 101\r\n"));
        assertTrue(plain, plain.contains("\r\na=rtpmap:101 telephone-event/8000\r\n"));
        assertFalse(plain, plain.contains("a=crypto"));

        String secure = Sdp.offer("127.0.0.1", 4000, G711, mKey, Sdp.SENDONLY);
        assertTrue(secure, secure.contains("\r\nm=audio 4000 RTP/SAVP 0 8 101\r\n"));
        assertTrue(secure, secure.contains("\r\na=crypto:1 AES_CM_128_HMAC_SHA1_80 "
                + mKey.toInline() + "\r\n"));
        // Reading our own SENDONLY offer back reports it as hold.
        Sdp parsed = Sdp.parse(secure);
        assertEquals(mKey, parsed.crypto);
        assertEquals(101, parsed.dtmfType());
        assertTrue(parsed.isHold());
    }

    @Test
    public void answerTakesFirstCommonCodecAndPeerNumbersWithOurKeyUnderItsTag() {
        AudioCrypto peerKey = AudioCrypto.generate();
        Sdp offer = Sdp.parse(peerOffer("RTP/SAVP", "sendrecv",
                "a=crypto:2 AES_CM_128_HMAC_SHA1_80 " + peerKey.toInline() + "|2^20|1:4\r\n"));
        assertEquals("10.0.0.9", offer.address);
        assertEquals(5000, offer.port);
        assertEquals(peerKey, offer.crypto);
        // The peer's order decides: 111 opus is not in G711, and 8 PCMA is listed before 0 PCMU,
        // so PCMA is picked.
        assertEquals("8 PCMA/8000", offer.codec(G711).toString());
        assertEquals(96, offer.dtmfType());

        // The answer keeps the peer's numbers 8 and 96, not our 101, and carries our key under the
        // peer's tag 2.
        Sdp answer = Sdp.parse(offer.answer("127.0.0.1", 4000, G711, mKey, Sdp.SENDRECV));
        assertTrue(answer.secure);
        assertEquals("[8, 96]", answer.types.toString());
        assertEquals("2", answer.cryptoTag);
        assertEquals(mKey, answer.crypto);
        assertEquals(Sdp.SENDRECV, answer.direction);
    }

    @Test
    public void answerDirectionFollowsBothHolds() {
        // For example, peer sendonly with our sendrecv gives recvonly, and both sides sendonly
        // gives inactive, since neither receives.
        String[][] cases = { // peer's direction, ours, answer
                {"sendonly", Sdp.SENDRECV, "recvonly"}, {"inactive", Sdp.SENDRECV, "inactive"},
                {"sendrecv", Sdp.SENDONLY, "sendonly"}, {"sendonly", Sdp.SENDONLY, "inactive"}};
        for (String[] c : cases) {
            Sdp offer = Sdp.parse(peerOffer("RTP/AVP", c[0], ""));
            assertEquals(c[0], c[2], Sdp.parse(offer.answer("127.0.0.1", 4000, G711, null, c[1])).direction);
        }
    }

    @Test
    public void noAnswerWithoutCommonCodecOrToSecureOfferWithoutKeyOrToGarbage() {
        // An m-line whose port is not a number gives no answer.
        assertNull(Sdp.parse("m=audio x RTP/AVP 0\r\n").answer("127.0.0.1", 4000, G711, null,
                Sdp.SENDRECV));
        // G722 is none of opus, PCMA or PCMU, so there is no common codec.
        assertNull(Sdp.parse(peerOffer("RTP/AVP", "sendrecv", ""))
                .answer("127.0.0.1", 4000, new AudioCodec[] {AudioCodec.G722}, null, Sdp.SENDRECV));
        // An RTP/SAVP offer with no crypto line gets no answer, even though we have a key of our
        // own.
        assertNull(Sdp.parse(peerOffer("RTP/SAVP", "sendrecv", ""))
                .answer("127.0.0.1", 4000, G711, mKey, Sdp.SENDRECV));
    }
}
