/*
 * Checks WifiQuality scoring. Each metric (latency, loss, jitter, link speed and signal) is scored
 * on a ladder, the weighted average is rounded to a Quality, and cutoffs tied to the resource
 * default quality can turn the result into NONE. quality() builds a WifiQuality from five
 * measurements through set() and rates it against the test Application.
 */
package com.teldavik.rw;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.teldavik.rw.WifiQuality.Quality;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiQualityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = CoreTestSupport.reset();
    }

    /**
     * Argument order is latency, loss, jitter, link speed, signal, the same order set() takes.
     */
    private Quality quality(double lat, double loss, double jit, double link, double sig) {
        WifiQuality q = new WifiQuality();
        q.set(lat, loss, jit, link, sig);
        return q.getQuality(app);
    }

    @Test
    public void weightedScore() {
        assertEquals(Quality.BEST, quality(50, 0, 5, 300, 5));
        // scores 3,4,2,5,1 weighted 40,40,40,10,20: 2.87 rounds to 3
        assertEquals(Quality.OK, quality(150, 1, 40, 300, 1));
    }

    @Test
    public void cutoffDropsOnlyQualitiesAtOrAboveDefault() {
        // With latency 600 a cutoff fails. GOOD ranks at or above the BAD default, so it becomes
        // NONE, while the HORRIBLE result on the next line ranks below the default and is kept.
        assertEquals("GOOD by score, latency past cutoff", Quality.NONE, quality(600, 0, 5, 300, 5));
        assertEquals("below the default (BAD from resources) stays", Quality.HORRIBLE, quality(600, 15, 49, 300, 5));
        // unmeasured (-1) metrics are left out of the score but fail the link and signal cutoffs
        WifiQuality onlyLatency = new WifiQuality();
        onlyLatency.latency = 50;
        assertEquals(Quality.NONE, onlyLatency.getQuality(app));
        assertEquals(Quality.BAD, Quality.getDefaultQuality(app));
    }

    @Test
    public void ladderRungsAndUnmeasuredValues() {
        assertEquals("equal to a rung passes it", 3, WifiQuality.scoreLatency(160));
        assertEquals(2, WifiQuality.scoreLatency(161));
        assertEquals(3, WifiQuality.scoreLinkSpeed(54));
        assertEquals(5, WifiQuality.scoreLoss(0));
        // A negative input scores 0 on each ladder checked here, so it adds nothing to the
        // weighted sum.
        assertEquals(0, WifiQuality.scoreLoss(-1));
        assertEquals(0, WifiQuality.scoreJitter(-1));
        assertEquals(0, WifiQuality.scoreSignal(-5));
    }

    @Test
    public void qualityNamesAreConstantNames() {
        // Names must match a constant exactly; a different case or an empty string returns the
        // supplied fallback.
        assertEquals(Quality.BEST, Quality.getQuality("BEST", Quality.OK));
        assertEquals(Quality.OK, Quality.getQuality("Best", Quality.OK));
        assertEquals(Quality.OK, Quality.getQuality("", Quality.OK));
    }
}
