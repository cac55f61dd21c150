/*
 * Tests when MultiPathManager turns costly transports on or off from a series of RTP statistics
 * samples. Each sample is a Bundle holding an expansion rate plus per-transport type, used,
 * duplicate and late counts. The group subclass forces multi-transport on and logs each
 * setCostlyTransportsEnabled call in switches instead of acting on it. Expansion is scaled so that
 * 16384 is 1.0, as the 0.05 note at 820 shows, which puts the turn-on threshold between 3276 and
 * 3277, that is at 0.2.
 */
package com.teldavik.rw.webrtc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.teldavik.rw.rtp.group.WebrtcAudioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiPathManagerTest {
    private static final int WIFI = 1, MOBILE = 0;
    private final List<Boolean> switches = new ArrayList<>();
    private WebrtcAudioGroup group;

    @Before
    public void setUp() {
        NativeWebRtcContextRegistry.getInstance().registerLibrary(RuntimeEnvironment.getApplication());
        group = new WebrtcAudioGroup(RuntimeEnvironment.getApplication(), null,
                WebrtcAudioGroup.DISABLE_MULTIPATH_MASTER) {
            @Override
            public boolean isMultiTransportEnabled() {
                return true;
            }

            @Override
            public synchronized void setCostlyTransportsEnabled(boolean enable) {
                switches.add(enable);
            }
        };
    }

    @After
    public void tearDown() {
        // Idling the engine's looper runs whatever the removal left queued there before the next
        // test starts.
        group.remove(null);
        shadowOf(VoiceEngine.getLooper()).idle();
    }

    /** Feeds the same sample n times; each transport gives its type, used and duplicate packets. */
    private static void feed(MultiPathManager manager, int n, int expansion, int... transports) {
        // transports is a flat list of triples: element i lands in column i % 3 at row i / 3. For
        // example, WIFI, 90, 20, MOBILE, 30, 0 gives types {1, 0}, used {90, 30} and duplicates
        // {20, 0}.
        int count = transports.length / 3;
        int[][] columns = new int[3][count];
        for (int i = 0; i < transports.length; i++) {
            columns[i % 3][i / 3] = transports[i];
        }
        Bundle stats = new Bundle();
        stats.putInt("android.net.sip.EXTRA_RTP_EXPANSION_RATE", expansion);
        stats.putIntArray("android.net.sip.TRANSPORT_TYPES", columns[0]);
        stats.putIntArray("android.net.sip.TRANSPORT_USED_PACKETS", columns[1]);
        stats.putIntArray("android.net.sip.TRANSPORT_DUPLICATE_PACKETS", columns[2]);
        stats.putIntArray("android.net.sip.TRANSPORT_LATE_PACKETS", new int[count]);
        for (int i = 0; i < n; i++) {
            manager.onNewStatsReceived(stats);
        }
    }

    @Test
    public void turnsOnAfterFiveSamplesOnlyAboveExpansionThresholdWithoutCell() {
        MultiPathManager manager = new MultiPathManager(group);
        // None of these five samples switches, even at full expansion.
        feed(manager, 5, 16384, WIFI, 0, 0);
        // 3276 is just under 0.2, so there is no switch; the next sample has full expansion but a
        // mobile transport present, so again none.
        feed(manager, 1, 3276, WIFI, 25, 0);
        feed(manager, 1, 16384, WIFI, 0, 0, MOBILE, 0, 0);
        assertEquals(Arrays.asList(), switches);
        // 3277 is just over 0.2 with Wi-Fi alone, so the switch turns on.
        feed(manager, 1, 3277, WIFI, 20, 0);
        assertEquals(Arrays.asList(true), switches);
    }

    @Test
    public void turnsOffWhenExpansionLowAndSmoothedCellShareAtMostTenth() {
        MultiPathManager manager = new MultiPathManager(group);
        feed(manager, 6, 16384, WIFI, 0, 0);
        // cell share (30 - 20) / 120 = 0.083, but expansion stays above 0.05
        feed(manager, 10, 820, WIFI, 90, 20, MOBILE, 30, 0);
        assertEquals(Arrays.asList(true), switches);
        // a high share lifts the average at once; from 0.5 it decays 0.3, 0.18, 0.108, 0.065
        feed(manager, 1, 820, WIFI, 50, 0, MOBILE, 50, 0);
        // Three samples leave the average at 0.108, still above a tenth, so the switch stays on
        // although expansion 819 is below 0.05.
        feed(manager, 3, 819, WIFI, 25, 0, MOBILE, 0, 0);
        assertEquals(Arrays.asList(true), switches);
        feed(manager, 1, 819, WIFI, 25, 0, MOBILE, 0, 0);
        assertEquals(Arrays.asList(true, false), switches);
    }

    @Test
    public void cellAlonePrimaryTurnsOnAtOnceAndStaysOn() {
        MultiPathManager manager = new MultiPathManager(group);
        feed(manager, 5, 0, WIFI, 0, 0);
        // Mobile as the only transport turns the switch on even at zero expansion, and ten such
        // samples record it only once.
        feed(manager, 10, 0, MOBILE, 25, 0);
        assertEquals(Arrays.asList(true), switches);
    }
}
