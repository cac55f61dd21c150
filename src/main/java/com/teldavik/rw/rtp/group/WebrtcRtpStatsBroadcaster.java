/*
 * Collects jitter buffer, decoding and per-transport statistics for each added stream from the
 * voice engine and packs them into a Bundle. The Bundle goes to the registered listeners and is
 * also sent as a broadcast that only holders of USE_SIP receive. The public methods only post
 * messages to a Handler on the worker looper, so all collection and delivery run on that thread in
 * message order. addChannel starts a per-stream update loop that reposts itself, removeChannel
 * cancels that stream's pending update, and stop cancels all pending work.
 */
package com.teldavik.rw.rtp.group;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.teldavik.rw.Common;
import com.teldavik.rw.webrtc.AudioDecodingStatsInst;
import com.teldavik.rw.webrtc.NetworkStatsInst;
import com.teldavik.rw.webrtc.TransportInst;
import com.teldavik.rw.webrtc.TransportStatsInst;
import com.teldavik.rw.webrtc.VoiceEngine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebrtcRtpStatsBroadcaster {

    final private static String TAG = WebrtcRtpStatsBroadcaster.class.getSimpleName();
    final private static boolean DEBUG = false;
    /**
     * The codes are distinct so that removeMessages can cancel each kind on its own.
     */
    final private static int BROADCAST_RTP_STATS_MSG = 4096;
    final private static int ADD_CHANNEL_MSG = 4097;
    final private static int REMOVE_CHANNEL_MSG = 4098;
    final private static int STOP_MSG = 4099;
    /**
     * Delay in milliseconds between two updates of the same stream, as given to
     * sendMessageDelayed.
     */
    final private static int BROADCAST_RTP_STATS_TIMEOUT = 500;

    private Context mContext;
    private Handler mHandler;
    private List<Listener> mListeners;
    /**
     * Time at which the previous bundle was built for any stream, since all streams share this
     * field. The value -1 means no bundle has been built yet.
     */
    private long mPrevElapsedNanos;

    /**
     * Holds the broadcaster only weakly, so queued or delayed messages do not keep it alive. Once
     * it has been collected, messages are dropped, and because nothing is reposted, every update
     * loop ends.
     */
    public static class StatsBroadcasterHandler extends Handler {

        WeakReference<WebrtcRtpStatsBroadcaster> outer;

        StatsBroadcasterHandler(WebrtcRtpStatsBroadcaster outer, Looper looper) {
            super(looper);
            this.outer = new WeakReference<>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            WebrtcRtpStatsBroadcaster broadcaster = outer.get();
            if (broadcaster != null) {
                switch (msg.what) {
                    case BROADCAST_RTP_STATS_MSG: {
                        broadcaster.broadcastRtpStats((WebrtcAudioGroup.WebrtcStream) msg.obj);

                        // schedule the next update
                        Message newMsg = obtainMessage(BROADCAST_RTP_STATS_MSG, msg.obj);
                        // The next update is reposted with the same stream object so that
                        // REMOVE_CHANNEL_MSG can find it. Adding one stream twice starts two
                        // loops, and a single removal cancels both pending updates.
                        sendMessageDelayed(newMsg, BROADCAST_RTP_STATS_TIMEOUT);
                        break;
                    }
                    case ADD_CHANNEL_MSG:
                        // The first update runs at once instead of after the delay.
                        sendMessage(obtainMessage(BROADCAST_RTP_STATS_MSG, msg.obj));
                        break;
                    case REMOVE_CHANNEL_MSG:
                        removeMessages(BROADCAST_RTP_STATS_MSG, msg.obj);
                        break;
                    case STOP_MSG:
                        // Only messages already queued are dropped, so an addChannel posted after
                        // stop starts a new loop.
                        removeMessages(BROADCAST_RTP_STATS_MSG);
                        removeMessages(ADD_CHANNEL_MSG);
                        removeMessages(REMOVE_CHANNEL_MSG);
                        break;
                }
            }
        }
    }

    public interface Listener {
        void onNewStatsReceived(Bundle stats);
    }

    public WebrtcRtpStatsBroadcaster(Context context, Looper workerLooper) {
        mContext = context;
        mHandler = new StatsBroadcasterHandler(this, workerLooper);
        // Copy-on-write lets addListener run on another thread while the worker thread iterates
        // the list.
        mListeners = new CopyOnWriteArrayList<>();
        mPrevElapsedNanos = -1;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void addChannel(WebrtcAudioGroup.WebrtcStream stream) {
        mHandler.sendMessage(mHandler.obtainMessage(ADD_CHANNEL_MSG, stream));
    }

    public void removeChannel(WebrtcAudioGroup.WebrtcStream stream) {
        mHandler.sendMessage(mHandler.obtainMessage(REMOVE_CHANNEL_MSG, stream));
    }

    public void stop() {
        mHandler.sendMessage(mHandler.obtainMessage(STOP_MSG));
    }

    /**
     * Listeners get the same Bundle on the worker thread before the broadcast is sent. If a
     * listener throws, sendBroadcast is skipped and the stream's next update is never reposted.
     */
    private void broadcastRtpStats(WebrtcAudioGroup.WebrtcStream stream) {
        Intent intent = new Intent("com.teldavik.rw.SIP_CALL_RTP_STATS");

        Bundle stats = rtpStatsMessageToBundle(stream);
        intent.putExtras(stats);
        for (Listener listener : mListeners) {
            listener.onNewStatsReceived(stats);
        }

        mContext.sendBroadcast(intent, Manifest.permission.USE_SIP);
    }

    private Bundle rtpStatsMessageToBundle(WebrtcAudioGroup.WebrtcStream stream) {

        Bundle stats = new Bundle();
        stats.putInt("android.net.sip.WEBRTC_VERSION", 1);
        VoiceEngine engine = VoiceEngine.getEngine();
        // Without an engine the bundle holds only the version key, so receivers can get bundles
        // with no stats.
        if (engine == null) {
            Log.d(TAG, "voice engine was null - skipping stats update");
            return stats;
        }

        NetworkStatsInst networkStats = engine.getNetworkStats(stream.channel);
        AudioDecodingStatsInst audioDecodingStats = engine.getAudioDecodingStats(stream.channel);

        // put the transport stats
        getTransportStats(stream.getConstTransports(), stats);

        stats.putInt("android.net.sip.EXTRA_RTP_CURRENT_BUFFER_SIZE", networkStats.currentBufferSize);
        stats.putInt("android.net.sip.EXTRA_RTP_EXPANSION_RATE", networkStats.currentExpandRate);
        // Decoder calls minus samples added by the jitter buffer; for example, 1000 calls and 40
        // added samples give 960.
        stats.putInt("android.net.sip.EXTRA_RTP_CUMM_RECV_COUNT", audioDecodingStats.calls_to_neteq - networkStats.addedSamples);
        stats.putInt("android.net.sip.EXTRA_RTP_BYTES_RECV_COUNT", 1);
        stats.putInt("android.net.sip.EXTRA_RTP_BYTES_SENT_COUNT", 1);
        stats.putInt("android.net.sip.EXTRA_RTP_RECV_PKT_INDEX", 1);
        stats.putInt("android.net.sip.EXTRA_RTP_SENT_PKT_INDEX", 1);
        stats.putByteArray("android.net.sip.EXTRA_RTP_PKT_MASK", null);
        stats.putLong("android.net.sip.EXTRA_RTP_SSRC", stream.channel);

        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_CURRENT_BUFFER_SIZE", networkStats.currentBufferSize);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_PREFERRED_BUFFER_SIZE", networkStats.preferredBufferSize);
        stats.putBoolean("com.teldavik.rw.EXTRA_WEBRTC_JITTER_PEAKS_FOUND", networkStats.jitterPeaksFound);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_CURRENT_PACKET_LOSS_RATE", networkStats.currentPacketLossRate);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_CURRENT_DISCARD_RATE", networkStats.currentDiscardRate);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_CURRENT_EXPAND_RATE", networkStats.currentExpandRate);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_CURRENT_SPEECH_EXPAND_RATE", networkStats.currentSpeechExpandRate);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_CURRENT_PREEMPTIVE_RATE", networkStats.currentPreemptiveRate);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_CURRENT_ACCELERATE_RATE", networkStats.currentAccelerateRate);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_CLOCK_DRIFT", networkStats.clockDriftPPM);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_MEAN_WAITING_TIME", networkStats.meanWaitingTimeMs);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_MEDIAN_WAITING_TIME", networkStats.medianWaitingTimeMs);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_MIN_WAITING_TIME", networkStats.minWaitingTimeMs);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_MAX_WAITING_TIME", networkStats.maxWaitingTimeMs);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_ADDED_SAMPLES", networkStats.addedSamples);

        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_CALLS_TO_SILENCE", audioDecodingStats.calls_to_silence_generator);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_CALLS_TO_NETEQ", audioDecodingStats.calls_to_neteq);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_DECODED_NORMAL", audioDecodingStats.decoded_normal);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_DECODED_PLC", audioDecodingStats.decoded_plc);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_DECODED_CNG", audioDecodingStats.decoded_cng);
        stats.putInt("com.teldavik.rw.EXTRA_WEBRTC_DECODED_PLC_CNG", audioDecodingStats.decoded_plc_cng);

        long elapsedNanos = Common.saferElapsedRealtimeNanos();

        // The key is left out of the first bundle, while the previous value is still -1. After
        // that it is the gap since the previous bundle; for example, bundles 500 ms apart give
        // about 500000000.
        if (mPrevElapsedNanos >= 0) {
            stats.putLong("android.net.sip.EXTRA_WEBRTC_ELAPSED_NANOS", elapsedNanos - mPrevElapsedNanos);
        }

        mPrevElapsedNanos = elapsedNanos;

        return stats;
    }

    /**
     * Builds four parallel arrays, one slot per enabled transport in lTransports order, so index i
     * describes the same transport in every array. For example, three transports with the second
     * one disabled give length-2 arrays for the first and third. A transport with null stats keeps
     * zero counters but still reports its type.
     */
    private void getTransportStats(TransportInst[] lTransports, Bundle stats) {
        List<TransportInst> transports = new ArrayList<>();
        for (TransportInst t: lTransports) {
            if (t.isEnabled())
                transports.add(t);
        }

        int transportNum = transports.size();
        int[] transportType = new int[transportNum];
        int[] numPacketsLate =  new int[transportNum];
        int[] numPacketsDuplicate =  new int[transportNum];
        int[] numPacketsUsed =  new int[transportNum];

        int index = 0;
        for(TransportInst transport: transports) {
            transportType[index] = getTransportType(transport);

            TransportStatsInst transportStats = transport.getTransportStats();
            if (transportStats != null) {
                numPacketsLate[index] = transportStats.numPacketsLate;
                numPacketsDuplicate[index] = transportStats.numPacketsDuplicate;
                numPacketsUsed[index] = transportStats.numPacketsUsed;
            }

            index++;
        }

        stats.putIntArray("android.net.sip.TRANSPORT_TYPES", transportType);
        stats.putIntArray("android.net.sip.TRANSPORT_USED_PACKETS", numPacketsUsed);
        stats.putIntArray("android.net.sip.TRANSPORT_DUPLICATE_PACKETS", numPacketsDuplicate);
        stats.putIntArray("android.net.sip.TRANSPORT_LATE_PACKETS", numPacketsLate);
    }

    private int getTransportType(TransportInst transport) {
        int result = transport.getNetworkType();
        // type 8: report the type of the active default network instead
        if (result == 8) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo defaultRoute = cm.getActiveNetworkInfo();
            if (defaultRoute != null) {
                result = defaultRoute.getType();
            }
        }
        // When there is no active network, the raw value 8 is returned unchanged.
        return result;
    }
}
