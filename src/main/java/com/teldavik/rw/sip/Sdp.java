/*
 * Reads the audio part of a peer's SDP into fields and writes our own SDP offers and answers.
 * parse fills an Sdp from text, and codec, dtmfType and isHold then read its payload types, rtpmap
 * and direction. answer combines those with our codecs, key and local direction and hands them to
 * encode, which offer also uses. An Sdp holds no state of its own beyond the fields parseAudio
 * fills.
 */
package com.teldavik.rw.sip;

import com.teldavik.rw.rtp.AudioCodec;
import com.teldavik.rw.rtp.AudioCrypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio part of an SDP body (RFC 4566): the first "m=audio" line with its address, payload
 * types, rtpmap/fmtp, telephone-event, crypto (RFC 4568) and direction; and the offers and answers
 * of the calls (RFC 3264).
 */
final class Sdp {
    static final String SENDRECV = "sendrecv";
    static final String SENDONLY = "sendonly";
    static final String RECVONLY = "recvonly";
    static final String INACTIVE = "inactive";
    /**
     * Payload type we put on telephone-event in our offers; answers reuse the peer's type from
     * dtmfType() instead.
     */
    static final int DTMF_TYPE = 101;
    private static final String TELEPHONE_EVENT = "telephone-event/8000";

    String address;
    /**
     * Stays -1, with types empty, when no m=audio line was read, including after a failed parse.
     */
    int port = -1;
    boolean secure;
    final List<Integer> types = new ArrayList<>();
    final Map<Integer, String> rtpmap = new HashMap<>();
    final Map<Integer, String> fmtp = new HashMap<>();
    String cryptoTag;
    AudioCrypto crypto;
    /**
     * Default when the audio section carries no direction attribute.
     */
    String direction = SENDRECV;

    /** The audio of an SDP body; one that doesn't parse gives an Sdp with no audio. */
    static Sdp parse(String text) {
        try {
            return parseAudio(text);
        } catch (RuntimeException e) {
            return new Sdp();
        }
    }

    private static Sdp parseAudio(String text) {
        Sdp sdp = new Sdp();
        boolean audio = false;
        for (String line : text.split("\r?\n")) {
            if (line.startsWith("m=")) {
                // A second m= line after the audio one ends the scan, so only the first audio
                // section counts; a non-audio m= line before it is skipped and the scan goes on.
                if (audio) {
                    break;
                }
                String[] m = line.substring(2).trim().split(" +");
                audio = m[0].equals("audio");
                if (audio) {
                    sdp.port = Integer.parseInt(m[1]);
                    sdp.secure = m[2].equals("RTP/SAVP");
                    for (int i = 3; i < m.length; i++) {
                        sdp.types.add(Integer.parseInt(m[i]));
                    }
                }
            } else if (line.startsWith("c=") && (audio || sdp.address == null)) {
                String[] c = line.substring(2).trim().split(" +");
                sdp.address = c[2];
            } else if (audio && line.startsWith("a=")) {
                String a = line.substring(2).trim();
                int colon = a.indexOf(':');
                String name = colon < 0 ? a : a.substring(0, colon);
                String value = colon < 0 ? "" : a.substring(colon + 1);
                String[] v = value.split(" +", 3);
                if (name.equals("rtpmap") || name.equals("fmtp")) {
                    (name.equals("rtpmap") ? sdp.rtpmap : sdp.fmtp)
                            .put(Integer.parseInt(v[0]), v.length > 1 ? value.substring(v[0].length() + 1).trim() : "");
                } else if (name.equals("crypto") && v.length > 2 && v[1].equals(AudioCrypto.SUITE)
                        && sdp.crypto == null) {
                    sdp.cryptoTag = v[0];
                    sdp.crypto = AudioCrypto.fromInline(v[2].split(" ")[0]);
                } else if (colon < 0 && (a.equals(SENDONLY) || a.equals(RECVONLY)
                        || a.equals(INACTIVE) || a.equals(SENDRECV))) {
                    sdp.direction = a;
                }
            }
        }
        return sdp;
    }

    /** The first offered codec that one of the given codecs matches, with the peer's numbers. */
    AudioCodec codec(AudioCodec[] supported) {
        // The peer's m= order decides the pick, and supported only filters it; the returned codec
        // carries the peer's type and fmtp, compared by rtpmap without regard to case.
        for (int type : types) {
            AudioCodec codec = AudioCodec.getCodec(type, rtpmap.get(type), fmtp.get(type));
            for (AudioCodec s : supported) {
                if (codec != null && codec.rtpmap.equalsIgnoreCase(s.rtpmap)) {
                    return codec;
                }
            }
        }
        return null;
    }

    /** The payload type of telephone-event, or -1. */
    int dtmfType() {
        for (int type : types) {
            if (TELEPHONE_EVENT.equalsIgnoreCase(rtpmap.get(type))) {
                return type;
            }
        }
        return -1;
    }

    /** Whether the peer has put the call on hold: it sends nothing to us. */
    boolean isHold() {
        return direction.equals(SENDONLY) || direction.equals(INACTIVE);
    }

    static String offer(String ip, int port, AudioCodec[] codecs, AudioCrypto crypto,
            String direction) {
        return encode(ip, port, codecs, DTMF_TYPE, "1", crypto, direction);
    }

    /**
     * The answer to this offer: its first codec we have, its telephone-event, our key in a crypto
     * line of its tag when it is secure, the opposite direction. Null when no codec matches.
     */
    String answer(String ip, int port, AudioCodec[] supported, AudioCrypto crypto,
            String localDirection) {
        AudioCodec codec = codec(supported);
        // A secure offer without a crypto line of our suite is refused the same way as one with no
        // common codec.
        if (codec == null || (secure && this.crypto == null)) {
            return null;
        }
        // Mirrors the peer: sendonly becomes recvonly and recvonly becomes sendonly, while
        // sendrecv and inactive stay.
        String dir = direction.equals(SENDONLY) ? RECVONLY : direction.equals(RECVONLY)
                ? SENDONLY : direction;
        if (!localDirection.equals(SENDRECV) && !localDirection.equals(dir)) {
            // Narrows by our side: we send only and the peer offers sendrecv, giving sendonly; we
            // send only and the peer sends only, giving recvonly, which clashes, so inactive.
            dir = dir.equals(SENDRECV) ? localDirection : INACTIVE;
        }
        // Our key goes under the peer's tag, and a plain offer gets RTP/AVP even when a key is
        // passed.
        return encode(ip, port, new AudioCodec[] {codec}, dtmfType(), cryptoTag,
                secure ? crypto : null, dir);
    }

    private static String encode(String ip, int port, AudioCodec[] codecs, int dtmfType,
            String cryptoTag, AudioCrypto crypto, String direction) {
        // Seconds since the epoch serve as both the session id and the version of the o= line.
        long id = System.currentTimeMillis() / 1000;
        // A colon can only be in an IPv6 literal.
        String in = ip.contains(":") ? " IN IP6 " : " IN IP4 ";
        StringBuilder m = new StringBuilder("m=audio ").append(port)
                .append(crypto == null ? " RTP/AVP" : " RTP/SAVP");
        StringBuilder a = new StringBuilder();
        for (AudioCodec codec : codecs) {
            m.append(' ').append(codec.type);
            a.append("a=rtpmap:").append(codec.type).append(' ').append(codec.rtpmap).append("\r\n");
            if (codec.fmtp != null) {
                a.append("a=fmtp:").append(codec.type).append(' ').append(codec.fmtp).append("\r\n");
            }
        }
        // -1 (the peer offered no telephone-event) leaves it out of both the m= line and the
        // attributes.
        if (dtmfType >= 0) {
            m.append(' ').append(dtmfType);
            a.append("a=rtpmap:").append(dtmfType).append(' ').append(TELEPHONE_EVENT).append("\r\n")
                    .append("a=fmtp:").append(dtmfType).append(" 0-15\r\n");
        }
        if (crypto != null) {
            a.append("a=crypto:").append(cryptoTag).append(' ').append(AudioCrypto.SUITE).append(' ')
                    .append(crypto.toInline()).append("\r\n");
        }
        return "v=0\r\no=- " + id + " " + id + in + ip + "\r\ns=-\r\nc=" + in.trim() + " " + ip
                + "\r\nt=0 0\r\n" + m + "\r\n" + a + "a=ptime:20\r\na=" + direction + "\r\n";
    }
}
