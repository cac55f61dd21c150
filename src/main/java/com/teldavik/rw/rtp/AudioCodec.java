package com.teldavik.rw.rtp;

import java.util.Locale;

/**
 * A codec as negotiated in SDP: {@link #type} is the peer's payload type, {@link #rtpmap} its
 * "name/rate[/channels]" and {@link #fmtp} its format parameters. The local payload type is the
 * number the audio engines give the same codec (the static RTP numbers, and the WebRTC engine's
 * own dynamic ones).
 */
public class AudioCodec {
    public static final AudioCodec PCMU = new AudioCodec(0, "PCMU/8000", null);
    public static final AudioCodec PCMA = new AudioCodec(8, "PCMA/8000", null);
    public static final AudioCodec G722 = new AudioCodec(9, "G722/8000", null);
    public static final AudioCodec ILBC = new AudioCodec(102, "iLBC/8000", null);
    public static final AudioCodec ISAC = new AudioCodec(103, "ISAC/16000", null);
    public static final AudioCodec OPUS = new AudioCodec(111, "opus/48000/2", null);

    private static final AudioCodec[] KNOWN = {PCMU, PCMA, G722, ILBC, ISAC, OPUS};

    public final int type;
    public final String rtpmap;
    public final String fmtp;

    private AudioCodec(int type, String rtpmap, String fmtp) {
        this.type = type;
        this.rtpmap = rtpmap;
        this.fmtp = fmtp;
    }

    /** The number the engines use for this codec, or -1 for a codec they don't know. */
    public int getLocalPayloadType() {
        AudioCodec known = find(rtpmap);
        return known == null ? -1 : known.type;
    }

    /**
     * The codec for an SDP payload type with its rtpmap and fmtp, or null when it isn't one the
     * engines know. A static payload type (0, 8, 9) may come without an rtpmap.
     */
    public static AudioCodec getCodec(int type, String rtpmap, String fmtp) {
        if (type < 0 || type > 127) {
            return null;
        }
        AudioCodec known = null;
        if (rtpmap != null) {
            known = find(rtpmap.trim());
        } else {
            for (AudioCodec codec : KNOWN) {
                if (codec.type == type && type < 96) {
                    known = codec;
                }
            }
        }
        return known == null ? null : new AudioCodec(type, known.rtpmap, fmtp);
    }

    private static AudioCodec find(String rtpmap) {
        String[] parts = rtpmap.toUpperCase(Locale.US).split("/");
        for (AudioCodec codec : KNOWN) {
            String[] known = codec.rtpmap.toUpperCase(Locale.US).split("/");
            if (parts.length >= 2 && known[0].equals(parts[0]) && known[1].equals(parts[1])) {
                return codec;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type + " " + rtpmap + (fmtp == null ? "" : " " + fmtp);
    }
}
