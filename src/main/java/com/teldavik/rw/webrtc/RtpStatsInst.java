/*
 * Holds an immutable snapshot of three RTP counters, with a labelled multi-line toString for
 * logging.
 */
package com.teldavik.rw.webrtc;

public class RtpStatsInst {
    public final int average_jitter;
    public final int max_jitter;
    public final int discarded_packets;

    private RtpStatsInst(int average_jitter,
                         int max_jitter,
                         int discarded_packets) {
        this.average_jitter = average_jitter;
        this.max_jitter = max_jitter;
        this.discarded_packets = discarded_packets;
    }

    /**
     * Unlike the network stats text, every line here, including the last, ends with a newline.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RtpStats:").append("\n");
        sb.append("   average_jitter:    " + average_jitter).append("\n");
        sb.append("   max_jitter:        " + max_jitter).append("\n");
        sb.append("   discarded_packets: " + discarded_packets).append("\n");
        return sb.toString();
    }
}
