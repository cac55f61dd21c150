package com.teldavik.rw.rtp;

import android.content.Context;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rtp.group.AudioGroup;
import com.teldavik.rw.rtp.group.RwAudioGroup;
import com.teldavik.rw.rtp.group.WebrtcAudioGroup;
import com.teldavik.rw.webrtc.NativeWebRtcContextRegistry;

/**
 * The one place that makes the audio group of the current RTP type. WebRTC is taken only where
 * its native library is there; otherwise the type falls back to RW RTP.
 */
public class RtpFactory {
    private static final String TAG = RtpFactory.class.getSimpleName();

    public enum RtpType {
        WEBRTC_RTP,
        RW_RTP
    }

    private static volatile RtpType sRtpType = RtpType.RW_RTP;
    private static Context sContext;

    public static RtpType getRtpType() {
        return sRtpType;
    }

    public static synchronized void setRtpType(Context context, RtpType type) {
        sContext = context.getApplicationContext();
        NativeWebRtcContextRegistry registry = NativeWebRtcContextRegistry.getInstance();
        if (type == RtpType.WEBRTC_RTP && !NativeWebRtcContextRegistry.isSupported()) {
            RwLog.w(TAG, "webrtc library missing, using RW RTP");
            type = RtpType.RW_RTP;
        }
        if (type == RtpType.WEBRTC_RTP) {
            registry.registerLibrary(sContext);
        } else if (sRtpType == RtpType.WEBRTC_RTP) {
            registry.unregisterLibrary();
        }
        sRtpType = type;
        RwLog.i(TAG, "rtp type: " + type);
    }

    /** The codecs the group of the current type can send, in order of preference. */
    public static AudioCodec[] getCodecs() {
        if (sRtpType == RtpType.WEBRTC_RTP) {
            return new AudioCodec[] {AudioCodec.OPUS, AudioCodec.PCMU, AudioCodec.PCMA};
        }
        return new AudioCodec[] {AudioCodec.PCMU, AudioCodec.PCMA};
    }

    public static AudioGroup createAudioGroup(Context context, AudioCrypto crypto) {
        if (sRtpType == RtpType.WEBRTC_RTP) {
            return new WebrtcAudioGroup(context, crypto);
        }
        return new RwAudioGroup(context, crypto);
    }
}
