/*
 * Exercises RepublicCore.init under Robolectric, starting each test from CoreTestSupport.reset().
 * One test checks that init keeps the config and Application and broadcasts the completion action.
 * The other wires up the analytics provider, LogcatService and the tag manager, then polls the
 * provider until the tracked event shows up as a log row.
 */
package com.teldavik.rw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.teldavik.rw.CoreTestSupport.Recorder;
import com.teldavik.rw.analytics.LogcatService;
import com.teldavik.rw.lib.R;
import com.teldavik.rw.stubs.CarrierAnalyticsProvider;
import com.teldavik.rw.tag.RwTagManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RepublicCoreTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = CoreTestSupport.reset();
    }

    /** Init keeps the config and announces completion to registered receivers. */
    @Test
    public void initAnnouncesCompletion() throws Exception {
        Recorder r = Recorder.register(app, "com.teldavik.rw.CORE_INIT_COMPLETE");
        RepublicCore.Config c = new RepublicCore.ConfigBuilder(app).build();
        RepublicCore.init(c);
        assertEquals("com.teldavik.rw.CORE_INIT_COMPLETE", r.next().getAction());
        assertSame(c, RepublicCore.getConfig());
        assertSame(app, RepublicCore.getContext());
    }

    /**
     * With the tag manager on, hits go out as log lines naming the tracker, and the
     * log forwarder bulk-inserts log lines into the analytics provider.
     */
    @Test
    public void tagHitsAndLogsReachAnalyticsProvider() throws Exception {
        // Registered first so that the forwarder's inserts and the queries in dump() both resolve
        // to this provider under its authority.
        Robolectric.setupContentProvider(CarrierAnalyticsProvider.class, CarrierAnalyticsProvider.AUTHORITY);
        // Tracked before init sets up a tracker; the final assertion checks that this event never
        // appears in the rows.
        RwTagManager.trackEvent("dropped", "before", "init"); // no tracker yet: dropped
        new LogcatService(app).start();
        RepublicCore.init(new RepublicCore.ConfigBuilder(app).enableTagManager(true, R.xml.analytics).build());
        RwTagManager.trackEvent("rate_action", "button_press", "back_button");

        String rows = "";
        // Polls at most 50 times at 100 ms, about 5 s, because the rows arrive asynchronously. It
        // stops as soon as the event shows up.
        for (int i = 0; i < 50 && !rows.contains("rate_action"); i++) {
            Thread.sleep(100);
            rows = dump();
        }
        assertTrue(rows, rows.contains("INFO|RwTagManager|tracker=rwtelephony event=rate_action/button_press/back_button"));
        assertTrue(rows, !rows.contains("dropped"));
    }

    private String dump() {
        StringBuilder sb = new StringBuilder();
        // Columns 2, 3 and 4 of each row are joined with '|', giving the three-field form the
        // assertion searches for.
        try (Cursor c = app.getContentResolver().query(CarrierAnalyticsProvider.LOGCAT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                sb.append(c.getString(2)).append('|').append(c.getString(3)).append('|').append(c.getString(4)).append('\n');
            }
        }
        return sb.toString();
    }
}
