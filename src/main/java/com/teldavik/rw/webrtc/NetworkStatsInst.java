/*
 * Holds an immutable snapshot of network statistics as public final fields, fifteen of them, with
 * one boolean and the rest ints. toString renders it as a labelled multi-line block for logging.
 */
package com.teldavik.rw.webrtc;

public class NetworkStatsInst {
    public final int currentBufferSize;
    public final int preferredBufferSize;
    public final boolean jitterPeaksFound;
    public final int currentPacketLossRate;
    public final int currentDiscardRate;
    public final int currentExpandRate;
    public final int currentSpeechExpandRate;
    public final int currentPreemptiveRate;
    public final int currentAccelerateRate;
    public final int clockDriftPPM;
    public final int meanWaitingTimeMs;
    public final int medianWaitingTimeMs;
    public final int minWaitingTimeMs;
    public final int maxWaitingTimeMs;
    public final int addedSamples;


    /**
     * The constructor is private and no factory is declared here. The argument order must match
     * the field order exactly; since all but jitterPeaksFound are ints, swapped arguments would
     * compile and silently mislabel values.
     */
    private NetworkStatsInst(int currentBufferSize,
                     int preferredBufferSize,
                     boolean jitterPeaksFound,
                     int currentPacketLossRate,
                     int currentDiscardRate,
                     int currentExpandRate,
                     int currentSpeechExpandRate,
                     int currentPreemptiveRate,
                     int currentAccelerateRate,
                     int clockDriftPPM,
                     int meanWaitingTimeMs,
                     int medianWaitingTimeMs,
                     int minWaitingTimeMs,
                     int maxWaitingTimeMs,
                     int addedSamples) {
        this.currentBufferSize     = currentBufferSize;
        this.preferredBufferSize   = preferredBufferSize;
        this.jitterPeaksFound      = jitterPeaksFound;
        this.currentPacketLossRate = currentPacketLossRate;
        this.currentDiscardRate    = currentDiscardRate;
        this.currentExpandRate     = currentExpandRate;
        this.currentSpeechExpandRate = currentSpeechExpandRate;
        this.currentPreemptiveRate = currentPreemptiveRate;
        this.currentAccelerateRate = currentAccelerateRate;
        this.clockDriftPPM         = clockDriftPPM;
        this.meanWaitingTimeMs     = meanWaitingTimeMs;
        this.medianWaitingTimeMs   = medianWaitingTimeMs;
        this.minWaitingTimeMs      = minWaitingTimeMs;
        this.maxWaitingTimeMs      = maxWaitingTimeMs;
        this.addedSamples          = addedSamples;
    }

    /**
     * Prints one labelled line per field. currentSpeechExpandRate appears under the label
     * currentSpeechExpRate. The last line has no trailing newline.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NetworkStats:").append("\n");
             sb.append("   currentBufferSize:     " + currentBufferSize).append("\n");
             sb.append("   preferredBufferSize:   " + preferredBufferSize).append("\n");
             sb.append("   jitterPeaksFound:      " + jitterPeaksFound).append("\n");
             sb.append("   currentPacketLossRate: " + currentPacketLossRate).append("\n");
             sb.append("   currentDiscardRate:    " + currentDiscardRate).append("\n");
             sb.append("   currentExpandRate:     " + currentExpandRate).append("\n");
             // The label differs from the field name, so searching logs for the field name will
             // not match.
             sb.append("   currentSpeechExpRate:  " + currentSpeechExpandRate).append("\n");
             sb.append("   currentPreemptiveRate: " + currentPreemptiveRate).append("\n");
             sb.append("   currentAccelerateRate: " + currentAccelerateRate).append("\n");
             sb.append("   clockDriftPPM:         " + clockDriftPPM).append("\n");
             sb.append("   meanWaitingTimeMs:     " + meanWaitingTimeMs).append("\n");
             sb.append("   medianWaitingTimeMs:   " + medianWaitingTimeMs).append("\n");
             sb.append("   minWaitingTimeMs:      " + minWaitingTimeMs).append("\n");
             sb.append("   maxWaitingTimeMs:      " + maxWaitingTimeMs).append("\n");
             sb.append("   addedSamples:          " + addedSamples);
        return sb.toString();
    }
}
