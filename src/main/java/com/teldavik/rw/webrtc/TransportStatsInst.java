/*
 * Holds immutable per-transport packet and byte counters, returned by TransportInst's native
 * getStats.
 */
package com.teldavik.rw.webrtc;

public class TransportStatsInst {
    public final int numPacketsUsed;
    public final int numPacketsDuplicate;
    public final int numPacketsLate;
    public final int numPacketsError;
    public final int bytesSent;
    public final int bytesReceived;


    /**
     * The six arguments are all ints and must follow the field order, or counters are silently
     * mislabelled.
     */
    private TransportStatsInst(int numPacketsUsed,
                         int numPacketsDuplicate,
                         int numPacketsLate,
                         int numPacketsError,
                         int bytesSent,
                         int bytesReceived) {
        this.numPacketsUsed     = numPacketsUsed;
        this.numPacketsDuplicate   = numPacketsDuplicate;
        this.numPacketsLate = numPacketsLate;
        this.numPacketsError = numPacketsError;
        this.bytesSent          = bytesSent;
        this.bytesReceived = bytesReceived;
    }

    /**
     * Prints only the four packet counters; bytesSent and bytesReceived are left out of the text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TransportStats:").append("\n");
        sb.append("   numPacketsUsed:      " + numPacketsUsed).append("\n");
        sb.append("   numPacketsDuplicate: " + numPacketsDuplicate).append("\n");
        sb.append("   numPacketsLate:      " + numPacketsLate).append("\n");
        sb.append("   numPacketsError:     " + numPacketsError).append("\n");
        return sb.toString();
    }
}
