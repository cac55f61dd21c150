/*
 * Listens on a local socket for length-prefixed protobuf RTP statistics frames, decodes each one
 * with Wire and rebroadcasts its values as Intent extras that only holders of the USE_SIP
 * permission can receive. run() serves one client at a time and calls getRtpStats repeatedly until
 * a read fails or a frame is rejected. It then closes that client and waits for the next. The
 * context and parser are static fields set by init, so every instance shares them, and callback
 * and sendStats rely on init having run first.
 */
package com.teldavik.rw.rwtelephony.phone;

import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Bundle;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rwtelephony.RtpStatsMessage;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class RtpStatsService implements Runnable {

    private static final String TAG = RtpStatsService.class.getSimpleName();

    private static final boolean DBG = false;

    /**
     * Android's LocalServerSocket binds this name in the abstract namespace rather than as a file
     * path.
     */
    private static final String SOCKET_ADDRESS = "com/teldavik/rw/rtpstats";

    /**
     * Upper bound on a frame body. A header that declares more than this ends the client's
     * connection.
     */
    private static final int MAX_RTP_STATS_MESSAGE_SIZE = 1024;

    protected static Context mContext;

    protected static Wire mWireParser;

    public RtpStatsService(Context context) {
        init(context);
    }

    /**
     * Overwrites the shared static state, so a later call with another context changes where
     * broadcasts from every instance go.
     */
    public static void init(Context context) {
        mContext = context;
        mWireParser = new Wire();
    }

    @Override
    public void run() {
        LocalServerSocket localServerSocket;
        try {
            // If binding fails, run returns at once and nothing is served.
            localServerSocket = new LocalServerSocket(SOCKET_ADDRESS);
        } catch (IOException e) {
            RwLog.e(TAG, "unable to start rtp stats monitor", e);
            return;
        }

        RwLog.d(TAG, "starting rtp stats service");

        // The interrupt flag is only checked after a client session has ended.
        while (!Thread.currentThread().isInterrupted()) {
            LocalSocket clientSocket = null;
            InputStream inputStream = null;
            try {
                clientSocket = localServerSocket.accept();
                RwLog.d(TAG, "accepted client");
                inputStream = clientSocket.getInputStream();
                // The loop body is empty on purpose: each call consumes one whole frame, and false
                // ends the session.
                while (getRtpStats(inputStream)) {}
            } catch (Exception e) {
                RwLog.d(TAG, "error processing clients", e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {}
                }
                if (clientSocket != null) {
                    try {
                        clientSocket.close();
                    } catch (Exception ignored) {}
                }
            }
        }
        try {
            localServerSocket.close();
        } catch (Exception ignored) {}
    }

    private boolean getRtpStats(InputStream inputStream) {
        // Each frame starts with a 4-byte size. ByteBuffer reads it big-endian, so bytes 00 00 01
        // 00 give 256.
        byte[] header = read(inputStream, 4);
        if (header == null) {
            return false;
        }
        int messageSize = ByteBuffer.wrap(header).getInt();
        // A header with its high bit set reads as negative, so FF FF FF FF gives -1 and is
        // rejected. 00 00 04 01 gives 1025 and is also rejected.
        if (messageSize < 0 || messageSize > MAX_RTP_STATS_MESSAGE_SIZE) {
            RwLog.e(TAG, "received invalid rtp stats message size: " + messageSize);
            return false;
        }

        // A size of 0 yields an empty array without reading, and it is parsed as a message with no
        // fields set.
        byte[] body = read(inputStream, messageSize);
        if (body == null) {
            return false;
        }
        callback(body);
        return true;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than requested. Returns null on end of
     * stream or an IOException, which makes the caller drop the client.
     */
    private byte[] read(InputStream inputStream, int length) {
        byte[] protocolBuffer = null;
        try {
            protocolBuffer = new byte[length];
            int offset = 0;
            while (offset < length) {
                int count = inputStream.read(protocolBuffer, offset, length - offset);
                if (count < 0) {
                    // stream ended before the full message arrived
                    return null;
                }
                offset += count;
            }
        } catch (IOException e) {
            RwLog.e(TAG, "error reading from input buffer", e);
            protocolBuffer = null;
        }

        return protocolBuffer;
    }

    /**
     * Parse errors are logged and the frame is skipped, but the connection stays open because
     * nothing is reported back to getRtpStats.
     */
    private static void callback(byte[] protocolBuffer) {
        if (mWireParser == null) {
            RwLog.e(TAG, "rtp stats message parser was null");
            return;
        }

        try {
            RtpStatsMessage rtpStatsMessage =
                    mWireParser.parseFrom(protocolBuffer, RtpStatsMessage.class);
            sendStats(rtpStatsMessage);
        } catch (IOException e) {
            RwLog.e(TAG, "error parsing rtp stats", e);
        }
    }

    private static void sendStats(RtpStatsMessage rtpStatsMessage) {
        Intent intent = new Intent("com.teldavik.rw.SIP_CALL_RTP_STATS");
        intent.putExtras(rtpStatsMessageToBundle(rtpStatsMessage));
        // Only receivers holding USE_SIP get this broadcast.
        mContext.sendBroadcast(intent, "android.permission.USE_SIP");
    }

    private static Bundle rtpStatsMessageToBundle(RtpStatsMessage rtpStatsMessage) {
        Bundle bundle = new Bundle();

        // A missing sub-message just leaves its keys out, so receivers must not assume every extra
        // is present.
        RtpStatsMessage.ReceiverStats receiverStats = rtpStatsMessage.receiver_stats;
        if (receiverStats != null) {
            bundle.putInt("android.net.sip.EXTRA_RTP_CUMM_DROP_COUNT",
                    receiverStats.num_cumulative_drop);
            bundle.putInt("android.net.sip.EXTRA_RTP_CUMM_RECV_COUNT", receiverStats.num_cumulative);
            bundle.putInt("android.net.sip.EXTRA_RTP_BYTES_RECV_COUNT", receiverStats.byte_count);
            bundle.putInt("android.net.sip.EXTRA_RTP_DISCARD_PKT_COUNT",
                    receiverStats.num_cumulative_discarded_old);
            bundle.putInt("android.net.sip.EXTRA_RTP_CUMM_DROP_BUFFER_OVERFLOW",
                    receiverStats.num_cumulative_dropped_overflow);
            bundle.putInt("android.net.sip.EXTRA_RTP_RECV_PKT_INDEX", receiverStats.pkt_index);
            // Jitter arrives as an integer scaled by 10000, so 2500 becomes 0.25.
            double jitter = receiverStats.jitter / 10000.0;
            bundle.putDouble("android.net.sip.EXTRA_RTP_JITTER", jitter);
            double maxJitter = receiverStats.max_jitter / 10000.0;
            bundle.putDouble("android.net.sip.EXTRA_RTP_MAX_JITTER", maxJitter);
            bundle.putByteArray("android.net.sip.EXTRA_RTP_PKT_MASK", receiverStats.pkt_mask.toByteArray());
            bundle.putLong("android.net.sip.EXTRA_RTP_SSRC", receiverStats.synchronization_source);
        }

        RtpStatsMessage.SenderStats senderStats = rtpStatsMessage.sender_stats;
        if (senderStats != null) {
            bundle.putInt("android.net.sip.EXTRA_RTP_SENT_PKT_INDEX", senderStats.pkt_index);
            List<Integer> packetTimeStamps = senderStats.pkt_timestamps;
            if (packetTimeStamps != null) {
                // Unboxes the list into an int array because Bundle stores primitive int arrays,
                // not lists.
                int[] timestamps = new int[packetTimeStamps.size()];
                for (int i=0; i<timestamps.length; i++) {
                    timestamps[i] = packetTimeStamps.get(i);
                }
                bundle.putIntArray("android.net.sip.EXTRA_RTP_SENT_PKT_TIMESTAMPS", timestamps);
            }
            bundle.putInt("android.net.sip.EXTRA_RTP_CUMM_SENT_COUNT", senderStats.num_cumulative);
            bundle.putInt("android.net.sip.EXTRA_RTP_BYTES_SENT_COUNT", senderStats.byte_count);
        }

        return bundle;
    }

}
