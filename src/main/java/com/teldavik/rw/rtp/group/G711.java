/*
 * Converts between 16-bit linear PCM and one-byte G.711 codes; encode and decode choose the A-law
 * or mu-law path by a flag, and decode widens the byte to 0..255 first.
 */
package com.teldavik.rw.rtp.group;

/** ITU-T G.711 companding: mu-law (PCMU) and A-law (PCMA), one byte per 16-bit sample. */
final class G711 {
    private G711() {}

    static byte encode(boolean alaw, int pcm) {
        return (byte) (alaw ? alaw(pcm) : ulaw(pcm));
    }

    static short decode(boolean alaw, byte code) {
        return (short) (alaw ? unalaw(code & 0xff) : unulaw(code & 0xff));
    }

    private static int ulaw(int pcm) {
        int sign = 0;
        if (pcm < 0) {
            pcm = -pcm;
            sign = 0x80;
        }
        // Clamping to 32635 before adding the 0x84 bias keeps the sum below 32768, so the exponent
        // stays 0..7; for example pcm 1000 becomes 1132, whose top bit is 10, giving exponent 3
        // and mantissa (1132 >> 6) & 15 = 1.
        pcm = Math.min(pcm, 32635) + 0x84;
        int exponent = 31 - Integer.numberOfLeadingZeros(pcm) - 7;
        int mantissa = (pcm >> (exponent + 3)) & 0x0f;
        return ~(sign | (exponent << 4) | mantissa) & 0xff;
    }

    private static int unulaw(int code) {
        code = ~code & 0xff;
        int exponent = (code >> 4) & 0x07;
        int sample = ((((code & 0x0f) << 3) + 0x84) << exponent) - 0x84;
        return (code & 0x80) != 0 ? -sample : sample;
    }

    private static int alaw(int pcm) {
        int p = pcm >> 3;
        int mask = 0xd5;
        if (p < 0) {
            mask = 0x55;
            p = -p - 1;
        }
        // The segment is the bit length of p minus 5, floored at 0, and segments 0 and 1 both take
        // p >> 1 as mantissa; pcm 1000 gives p 125, seg 2, mantissa 15.
        int seg = Math.max(0, 32 - Integer.numberOfLeadingZeros(p) - 5);
        return ((seg << 4) | ((seg < 2 ? p >> 1 : p >> seg) & 0x0f)) ^ mask;
    }

    private static int unalaw(int code) {
        code ^= 0x55;
        int t = (code & 0x0f) << 4;
        int seg = (code & 0x70) >> 4;
        // Segment 0 adds half a step; higher segments add the implicit leading bit plus half a
        // step before shifting.
        t = seg == 0 ? t + 8 : (t + 0x108) << Math.max(0, seg - 1);
        return (code & 0x80) != 0 ? t : -t;
    }
}
