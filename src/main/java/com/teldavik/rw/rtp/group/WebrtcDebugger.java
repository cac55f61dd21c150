/*
 * Reads five Android system properties once, at construction, and each one names a file used to
 * switch on an optional voice engine debug feature: a debug recording, incoming or outgoing RTP
 * dumps, and a file played locally or in place of the microphone. start and stop control the
 * engine-wide recording, and startChannel and stopChannel handle the per-channel features for one
 * channel number. A feature runs only when its property is non-empty, and the stop methods repeat
 * the same checks.
 */
package com.teldavik.rw.rtp.group;

import android.text.TextUtils;
import android.util.Log;

import com.teldavik.rw.webrtc.VoiceEngine;

import java.lang.reflect.Method;

public class WebrtcDebugger {

    private static final String TAG = WebrtcDebugger.class.getSimpleName();
    /**
     * Each value, when set, is passed to the engine as a file name.
     */
    private static final String SYSTEM_KEY_SAVE_RTP_DOWNLINK_FILE = "rtp.save.packet.downlink";
    private static final String SYSTEM_KEY_SAVE_PLAYOUT_FILE = "rtp.save.audio";
    private static final String SYSTEM_KEY_SAVE_RTP_UPLINK_FILE = "rtp.save.packet.uplink";
    private static final String SYSTEM_KEY_INJECT_AUDIO_FILE = "rtp.play.audio";
    private static final String SYSTEM_KEY_INJECT_MICROPHONE_FILE = "rtp.play.microphone";

    private String mSaveDebugRecording;
    private String mSaveDownlinkRtpFile;
    private String mSaveUplinkRtpFile;
    private String mInjectAudioFile;
    private String mInjectMicrophoneFile;

    /**
     * Calls android.os.SystemProperties.get(key, default) through reflection because the class is
     * not in the public SDK. If the lookup or the invocation throws, the error is logged and
     * defaultValue is returned, so a missing property never makes the constructor fail.
     */
    private String get(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            value = (String)get.invoke(null,key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "Exception while getting system property: ", e);
        }

        return value;
    }

    /**
     * Properties are read only here, so a property changed later takes effect only in a new
     * instance.
     */
    public WebrtcDebugger() {
        mSaveDebugRecording = get(SYSTEM_KEY_SAVE_PLAYOUT_FILE, null);
        mSaveDownlinkRtpFile = get(SYSTEM_KEY_SAVE_RTP_DOWNLINK_FILE, null);
        mSaveUplinkRtpFile = get(SYSTEM_KEY_SAVE_RTP_UPLINK_FILE, null);
        mInjectAudioFile = get(SYSTEM_KEY_INJECT_AUDIO_FILE, null);
        mInjectMicrophoneFile = get(SYSTEM_KEY_INJECT_MICROPHONE_FILE, null);
    }

    /**
     * There is no try here, so an exception from the engine propagates to the caller.
     */
    public void start() {
        if (!TextUtils.isEmpty(mSaveDebugRecording)) {
            Log.i(TAG, "starting debug recording: " + mSaveDebugRecording);
            VoiceEngine.getEngine().startDebugRecording(mSaveDebugRecording);
        }
    }

    public void stop() {
        if (!TextUtils.isEmpty(mSaveDebugRecording)) {
            Log.i(TAG, "stopping debug recording: " + mSaveDebugRecording);
            VoiceEngine.getEngine().stopDebugRecording();
        }
    }

    /**
     * The four checks are independent, so any combination can run on one channel. An engine
     * exception propagates and skips the checks after it.
     */
    public void startChannel(int channel) {
        if (!TextUtils.isEmpty(mSaveDownlinkRtpFile)) {
            Log.i(TAG, "starting incoming rtp dump: " + mSaveDownlinkRtpFile);
            VoiceEngine.getEngine().startRtpDump(channel, mSaveDownlinkRtpFile, VoiceEngine.RtpDirections.INCOMING);
        }

        if (!TextUtils.isEmpty(mSaveUplinkRtpFile)) {
            Log.i(TAG, "starting outgoing rtp dump: " + mSaveUplinkRtpFile);
            VoiceEngine.getEngine().startRtpDump(channel, mSaveUplinkRtpFile, VoiceEngine.RtpDirections.OUTGOING);
        }

        if (!TextUtils.isEmpty(mInjectAudioFile)) {
            Log.i(TAG, "starting locally playing audio: " + mInjectAudioFile);
            VoiceEngine.getEngine().startPlayingFileLocally(channel, mInjectAudioFile, true);
        }

        if (!TextUtils.isEmpty(mInjectMicrophoneFile)) {
            Log.i(TAG, "starting microphone playing audio: " + mInjectMicrophoneFile);
            VoiceEngine.getEngine().startPlayingFileAsMicrophone(channel, mInjectMicrophoneFile, true);
        }
    }

    public void stopChannel(int channel) {
        // One try covers all four steps, so a failure skips the later stops. The error is logged,
        // not thrown, so channel teardown in the caller carries on.
        try {
            if (!TextUtils.isEmpty(mSaveDownlinkRtpFile)) {
                Log.i(TAG, "stopping incoming rtp dump: " + mSaveDownlinkRtpFile);
                VoiceEngine.getEngine().stopRtpDump(channel, VoiceEngine.RtpDirections.INCOMING);
            }

            if (!TextUtils.isEmpty(mSaveUplinkRtpFile)) {
                Log.i(TAG, "stopping outgoing rtp dump: " + mSaveUplinkRtpFile);
                VoiceEngine.getEngine().stopRtpDump(channel, VoiceEngine.RtpDirections.OUTGOING);
            }

            if (!TextUtils.isEmpty(mInjectAudioFile)) {
                Log.i(TAG, "stopping locally playing audio: " + mInjectAudioFile);
                VoiceEngine.getEngine().stopPlayingFileLocally(channel);
            }

            if (!TextUtils.isEmpty(mInjectMicrophoneFile)) {
                Log.i(TAG, "stopping microphone playing audio: " + mInjectMicrophoneFile);
                VoiceEngine.getEngine().stopPlayingFileAsMicrophone(channel);
            }
        } catch (Exception e) {
            Log.e(TAG, "error stopping debug capabilities", e);
        }
    }
}
