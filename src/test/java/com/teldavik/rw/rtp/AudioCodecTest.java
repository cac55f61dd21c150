package com.teldavik.rw.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCodecTest {
    @Test
    public void payloadTypesMapToTheEnginesCodecs() {
        // a static type may come without an rtpmap
        AudioCodec pcmu = AudioCodec.getCodec(0, null, null);
        assertEquals(0, pcmu.getLocalPayloadType());
        // the peer's dynamic number is kept, the engine's own found by rtpmap (any case)
        AudioCodec pcma = AudioCodec.getCodec(96, "pcma/8000", null);
        assertEquals(96, pcma.type);
        assertEquals(8, pcma.getLocalPayloadType());
        AudioCodec opus = AudioCodec.getCodec(109, "opus/48000/2", "stereo=1; useinbandfec=1");
        assertEquals(111, opus.getLocalPayloadType());
        assertEquals("stereo=1; useinbandfec=1", opus.fmtp);
        // unknown: a dynamic type without rtpmap, another codec or rate, a type out of range
        assertNull(AudioCodec.getCodec(97, null, null));
        assertNull(AudioCodec.getCodec(3, "GSM/8000", null));
        assertNull(AudioCodec.getCodec(100, "opus/16000", null));
        assertNull(AudioCodec.getCodec(128, "PCMU/8000", null));
    }
}
