/*
 * TEMPORARY stand-in on the sip branch for src/main/java/com/teldavik/rw/rtp/RtpFactory.java,
 * which can't compile here before the rtp and webrtc issues land (it names WebrtcAudioGroup and
 * the WebRTC registry). Same members as the SIP stack uses; the lead drops this at merge.
 */
package com.teldavik.rw.rtp;

import android.content.Context;

import com.teldavik.rw.rtp.group.AudioGroup;
import com.teldavik.rw.rtp.group.RwAudioGroup;

public class RtpFactory {
    public static AudioCodec[] getCodecs() {
        return new AudioCodec[] {AudioCodec.PCMU, AudioCodec.PCMA};
    }

    public static AudioGroup createAudioGroup(Context context, AudioCrypto crypto) {
        return new RwAudioGroup(context, crypto);
    }
}
