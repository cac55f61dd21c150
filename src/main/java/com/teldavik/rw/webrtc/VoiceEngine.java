package com.teldavik.rw.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rtp.group.WebrtcAudioGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * Java wrapper for the native voice engine. All engine work runs on one looper thread. The engine
 * is created when the first audio group registers and disposed when the last one unregisters.
 * Every int-returning call gives 0 on success and -1 on error, like the native engine.
 */
public class VoiceEngine {
    private static final String TAG = VoiceEngine.class.getSimpleName();

    public enum RtpDirections {
        INCOMING,
        OUTGOING
    }

    static {
        // the registry loads the native library
        NativeWebRtcContextRegistry.isSupported();
    }

    private static Handler sHandler;
    private static VoiceEngine sEngine;
    private static final Set<WebrtcAudioGroup> sGroups = new HashSet<>();

    /**
     * Handle to the native engine; every native method below acts on it.
     */
    private final long nativeVoiceEngine;

    private VoiceEngine(long engine) {
        nativeVoiceEngine = engine;
    }

    public static synchronized Looper getLooper() {
        if (sHandler == null) {
            HandlerThread thread = new HandlerThread("VoiceEngine");
            thread.start();
            sHandler = new Handler(thread.getLooper());
        }
        return sHandler.getLooper();
    }

    public static void postRunnable(Runnable runnable) {
        getLooper();
        sHandler.post(runnable);
    }

    /**
     * Creates the engine for the first group. It stays null when the native side can't make one
     * (the library was not registered with a context).
     */
    public static synchronized void registerAudioGroup(Context context, WebrtcAudioGroup group) {
        sGroups.add(group);
        if (sEngine == null && NativeWebRtcContextRegistry.isSupported()) {
            long engine = create();
            if (engine == 0) {
                RwLog.e(TAG, "unable to create voice engine");
            } else {
                sEngine = new VoiceEngine(engine);
            }
        }
    }

    public static synchronized void unregisterAudioGroup(WebrtcAudioGroup group) {
        if (sGroups.remove(group) && sGroups.isEmpty() && sEngine != null) {
            sEngine.dispose();
            sEngine = null;
        }
    }

    public static synchronized VoiceEngine getEngine() {
        return sEngine;
    }

    private static native long create();
    private native void dispose();

    /** A new channel number, or -1. */
    public native int createChannel();
    public native int deleteChannel(int channel);

    public native int numOfCodecs();
    public native CodecInst getCodec(int index);
    public native int setSendCodec(int channel, CodecInst codec);
    public native int setRecCodec(int channel, CodecInst codec);
    public native int setOpusMaxPlaybackRate(int channel, int frequencyHz);
    public native int setFECStatus(int channel, boolean enable);
    public native int setBitRate(int channel, int bitsPerSecond);

    /** SRTP master keys and salts (30 bytes each) for what the channel receives and sends. */
    public native int setSrtp(int channel, byte[] receiveKey, byte[] sendKey);

    public native int setSendTelephoneEventType(int channel, int payloadType);
    public native int sendTelephoneEvent(int channel, int event, boolean outOfBand, int lengthMs);

    public native int startSend(int channel);
    public native int stopSend(int channel);
    public native int startListen(int channel);
    public native int stopListen(int channel);
    public native int startPlayout(int channel);
    public native int stopPlayout(int channel);

    public native TransportInst createTransport(int channel);

    public native NetworkStatsInst getNetworkStats(int channel);
    public native AudioDecodingStatsInst getAudioDecodingStats(int channel);

    public native int startDebugRecording(String file);
    public native int stopDebugRecording();
    public native int startRtpDump(int channel, String file, RtpDirections direction);
    public native int stopRtpDump(int channel, RtpDirections direction);
    public native int startPlayingFileLocally(int channel, String file, boolean loop);
    public native int stopPlayingFileLocally(int channel);
    public native int startPlayingFileAsMicrophone(int channel, String file, boolean loop);
    public native int stopPlayingFileAsMicrophone(int channel);
}
