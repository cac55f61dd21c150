/*
 * Decides, from periodic per-transport RTP statistics, whether the audio group's costly (cellular)
 * transports should be switched on or off. Each stats bundle is ignored during a short warm-up and
 * while the group has multi-transport off. After that, its parallel per-transport arrays are read.
 * The cell-only case switches costly transports on at once. With costly transports off, a high
 * expansion rate with no cell transport switches them on. With them on, a smoothed cell balance
 * together with a low expansion rate switches them off. mIsCostlyTransportsEnabled mirrors the
 * last value pushed to the group, and mCellBalanceAvg carries the smoothing between samples.
 */
package com.teldavik.rw.webrtc;

import android.net.ConnectivityManager;
import android.os.Bundle;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rtp.group.WebrtcAudioGroup;
import com.teldavik.rw.rtp.group.WebrtcRtpStatsBroadcaster;
import com.teldavik.rw.stats.ExponentialMovingAverage;

import java.util.Arrays;

/**
 * This class is responsible for dynamically adjusting the costly multipath setting.
 */
public class MultiPathManager implements WebrtcRtpStatsBroadcaster.Listener {
    private static final boolean DBG = true;
    private static final String TAG = MultiPathManager.class.getSimpleName();

    /**
     * Smoothing factor for mCellBalanceAvg, which starts at 0 and is reset to 1 whenever costly
     * transports are enabled.
     */
    private static final double CONTRIBUTION_SMOOTHING = 0.4;
    /**
     * The smoothed cell balance must be at or below this (0.1) before costly transports may be
     * turned off.
     */
    private static final double CELL_DISABLE_CONTRIBUTION = 0.1;
    /**
     * Calls 1 to 5 are ignored and the sixth is the first one used; null bundles count toward this
     * too.
     */
    private static final int MIN_NUMBER_SAMPLES_OBSERVED = 6;

    /**
     * 0.2 in Q14 is 3276 after truncating 3276.8; with no cell transport, an expansion rate above
     * this turns costly transports on.
     */
    private static final int CELL_STREAM_EXPANSION_THRESHOLD = Util.doubleToQ14(0.2);
    /**
     * 0.05 in Q14 is 819 after truncating 819.2; the expansion rate must be at or below this for a
     * turn-off.
     */
    private static final int CELL_DISABLE_STREAM_EXPANSION_THRESHOLD = Util.doubleToQ14(0.05);

    // Internal state
    private boolean mIsCostlyTransportsEnabled;
    private WebrtcAudioGroup mAudioGroup;
    private ExponentialMovingAverage mCellBalanceAvg;
    private int mNumberOfReceivedStats;

    public MultiPathManager(WebrtcAudioGroup audioGroup) {
        mAudioGroup = audioGroup;
        mCellBalanceAvg = new ExponentialMovingAverage(0d, CONTRIBUTION_SMOOTHING);
    }

    @Override
    public void onNewStatsReceived(Bundle stats) {
        // Ignore the first couple of stats so we don't get bogus stats.
        mNumberOfReceivedStats++;
        // The counter is bumped before the null check, so a null bundle still uses up one warm-up
        // slot.
        if (stats == null || mNumberOfReceivedStats < MIN_NUMBER_SAMPLES_OBSERVED) {
            if (DBG) RwLog.d(TAG, "ignoring stats");
            return;
        }

        // With multi-transport off, nothing changes, including mIsCostlyTransportsEnabled.
        if (mAudioGroup.isMultiTransportEnabled()) {
            // The four arrays are parallel, one entry per transport; getInt yields 0 when the key
            // is absent.
            int expansionRate = stats.getInt("android.net.sip.EXTRA_RTP_EXPANSION_RATE");
            int[] transportTypes = stats.getIntArray("android.net.sip.TRANSPORT_TYPES");
            int[] transportUsedPackets = stats.getIntArray("android.net.sip.TRANSPORT_USED_PACKETS");
            int[] transportLatePackets = stats.getIntArray("android.net.sip.TRANSPORT_LATE_PACKETS");
            int[] transportDuplicatePackets = stats.getIntArray("android.net.sip.TRANSPORT_DUPLICATE_PACKETS");

            // All four arrays are required, although the late-packet counts are only logged.
            if (transportTypes != null && transportUsedPackets != null &&
                    transportLatePackets != null && transportDuplicatePackets != null) {
                // switch on costly transports if cell data is the primary network
                if (!mIsCostlyTransportsEnabled && cellTransportPrimary(transportTypes)) {
                    // Once enabled here, the else branch below still runs on this sample, but
                    // shouldTurnOffCostlyTransport returns false while cell is primary, so it
                    // stays on.
                    RwLog.i(TAG, "detected cellular switched to primary transport");
                    setCostlyTransportsEnabled(true);
                }

                // enable costly transport
                if (!mIsCostlyTransportsEnabled) {
                    boolean shouldTurnOn = shouldTurnOnCostlyTransport(expansionRate, transportTypes);
                    if (shouldTurnOn) {
                        RwLog.i(TAG, "turning on cell multi-path: expansion=" + expansionRate);
                        setCostlyTransportsEnabled(true);
                    }
                } else {
                    // disable costly transport
                    double cellBalance = getCellBalance(transportTypes, transportUsedPackets, transportDuplicatePackets);
                    // The balance is recomputed on every sample while costly transports are on,
                    // and fed into the moving average.
                    boolean shouldTurnOff = shouldTurnOffCostlyTransport(expansionRate, transportTypes, cellBalance);
                    if (shouldTurnOff) {
                        RwLog.i(TAG, "turning off cell multi-path: balance=" + mCellBalanceAvg.average());
                        setCostlyTransportsEnabled(false);
                    }
                }

                if (DBG) {
                    String statsStr = String.format("expansion=%05d, balance=%4.2f, num_transports=%d, " +
                                    "usedPackets=%s, dupePackets=%s, latePackets=%s",
                            expansionRate, mCellBalanceAvg.average(), transportTypes.length,
                            Arrays.toString(transportUsedPackets), Arrays.toString(transportDuplicatePackets),
                            Arrays.toString(transportLatePackets));
                    RwLog.d(TAG, statsStr);
                }
            } else {
                RwLog.e(TAG, "multipath enabled, but stats are null");
            }
        }
    }

    /**
     * Acts only on a change, so the group is not called again with the same value. Resetting the
     * average to 1 on enable means a turn-off needs the smoothed balance to sink to 0.1 first.
     */
    private void setCostlyTransportsEnabled(boolean enabled) {
        if (mIsCostlyTransportsEnabled != enabled) {
            mIsCostlyTransportsEnabled = enabled;
            mAudioGroup.setCostlyTransportsEnabled(enabled);

            if (enabled) {
                mCellBalanceAvg.set(1d);
            }
        }
    }

    /**
     * Cell only gives on. Cell mixed with other transports keeps it off. No cell transport turns
     * it on only when the expansion rate exceeds 3276.
     */
    private boolean shouldTurnOnCostlyTransport(int expansionRate, int[] transportTypes) {
        boolean turnOn;
        if (cellTransportPrimary(transportTypes)) {
            turnOn = true;
        } else if (cellTransportExists(transportTypes)) {
            turnOn = false;
        } else {
            turnOn = expansionRate > CELL_STREAM_EXPANSION_THRESHOLD;
        }
        return turnOn;
    }

    /**
     * Cell only, or no cell transport at all, keeps it on. A mix of cell and other transports
     * consults the smoothed balance.
     */
    private boolean shouldTurnOffCostlyTransport(int expansionRate, int[] transportTypes, double cellBalance) {
        boolean turnOff;
        if (cellTransportPrimary(transportTypes)) {
            // never turn off if costly transports are primary.
            turnOff = false;
        } else {
            if (cellTransportExists(transportTypes)) {
                // The average reflects the current balance, and the bump below lets a rising
                // balance take effect at once.
                double avg = mCellBalanceAvg.average(cellBalance);

                // if our average is less than current balance, bump the average up,
                // this way we turn off the cell balance as quickly as we turn it on.
                if (avg < cellBalance) {
                    mCellBalanceAvg.set(cellBalance);
                    avg = cellBalance;
                }
                // Turns off only if expansion is at most 819 and the average is at most 0.1, e.g.
                // expansion 500 with average 0.08.
                turnOff = (expansionRate <= CELL_DISABLE_STREAM_EXPANSION_THRESHOLD) &&
                        !(avg > CELL_DISABLE_CONTRIBUTION);
            } else {
                turnOff = false;
            }
        }

        return turnOff;
    }

    /**
     * Returns true if any cellular transport exists
     * @param transportTypes the array of transports
     * @return true if any cellular transport exists
     */
    private static boolean cellTransportExists(int[] transportTypes) {
        // An empty array yields false.
        for (int t : transportTypes) {
            if (isCellType(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if only cell transports exist
     * @param transportTypes the array of transports
     * @return true if only cell transports exist
     */
    private static boolean cellTransportPrimary(int[] transportTypes) {
        // Starts true, so an empty array yields true; any non-cell entry makes it false.
        boolean isPrimary = true;
        for (int t : transportTypes) {
            isPrimary &= isCellType(t);
        }
        return isPrimary;
    }

    /**
     * Only TYPE_MOBILE and TYPE_MOBILE_HIPRI count as cellular.
     */
    private static boolean isCellType(int t) {
        switch (t) {
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
            return true;
        default:
            return false;
        }
    }

    /**
     * Subtracts each non-cell transport's duplicates from the cell count. For example, cell used
     * 30, wifi used 70 with 20 duplicates: total 100, cell 30-20=10, balance 0.1. The other arrays
     * must be at least as long as transportPackets.
     */
    private static double getCellBalance(int[] transportTypes, int[] transportPackets,
                                         int[] duplicatePackets) {
        double totalPacketsRecvd = 0;
        double cellPacketsRecvd = 0;
        for (int i = 0; i < transportPackets.length; i++) {
            totalPacketsRecvd += transportPackets[i];
            if (isCellType(transportTypes[i])) {
                cellPacketsRecvd += transportPackets[i];
            } else {
                cellPacketsRecvd -= duplicatePackets[i];
            }
        }

        double balance;
        // A non-positive count clamps to 0, which also avoids dividing by zero.
        if (cellPacketsRecvd <= 0d || totalPacketsRecvd <= 0d) {
            balance = 0d;
        } else {
            balance = cellPacketsRecvd / totalPacketsRecvd;
        }
        return balance;
    }
}
