/*
 * Checks trusted-time refresh against a local NtpResponder, with the NTP server and its timeout
 * set through Settings.Global. A refresh broadcast, sent through IntentDispatcher to a core
 * started with trusted time enabled, must query the server exactly once and move the trusted clock
 * by the server's offset. A refresh that cannot reach the server must return false. While online
 * it schedules a retry alarm aimed at RwCoreInternalReceiver; while offline it queues one retry in
 * the data-connectivity queue and does not add a second one.
 */
package com.teldavik.rw.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.teldavik.rw.CoreTestSupport;
import com.teldavik.rw.CoreTestSupport.Recorder;
import com.teldavik.rw.IntentDispatcher;
import com.teldavik.rw.RepublicCore;
import com.teldavik.rw.RwCoreInternalReceiver;
import com.teldavik.rw.stubs.NtpResponder;
import com.teldavik.rw.transact.DataConnectivityTaskManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TrustedTimeUtilsTest {
    private static final String REFRESH = "com.teldavik.rw.time.ACTION_REFRESH_TRUSTED_TIME";
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Resets core state and returns the application each test runs in.
        app = CoreTestSupport.reset();
        // A timeout of 1000 keeps a query to an unreachable server short.
        Settings.Global.putString(app.getContentResolver(), "ntp_timeout", "1000");
    }

    private void useServer(int port) {
        Settings.Global.putString(app.getContentResolver(), "ntp_server", "ntp://127.0.0.1:" + port);
    }

    /** A refresh request, dispatched to the core, sets the time from the NTP server. */
    @Test
    public void refreshRequestTakesServerTime() throws Exception {
        // Answers with a clock 3,600,000 ms (one hour) ahead of the local one.
        try (NtpResponder ntp = new NtpResponder(3_600_000L)) {
            useServer(ntp.port());
            RepublicCore.Config c = new RepublicCore.ConfigBuilder(app).build();
            c.enableTrustedTime = true;
            RepublicCore.init(c);
            Recorder r = Recorder.register(app, "com.teldavik.rw.time.ACTION_TRUSTED_TIME_REFRESHED");
            IntentDispatcher.getInstance(app).sendBroadcast(new Intent(REFRESH));
            // Waits for the refreshed broadcast before reading the trusted time.
            r.next();
            long ahead = TrustedTimeUtils.getTrustedTime(app).currentTimeMillis() - System.currentTimeMillis();
            // Allows 5 s of slack; for example, a clock 3,601,200 ms ahead passes.
            assertTrue("ahead by " + ahead, Math.abs(ahead - 3_600_000L) < 5_000);
            assertEquals(1, ntp.requests());
        }
    }

    @Test
    public void failedRefreshRetriesByAlarmOrQueue() throws Exception {
        // Opened and closed at once, so nothing listens on its port and the query fails.
        NtpResponder gone = new NtpResponder(0);
        gone.close();
        useServer(gone.port());
        // The network is still up at this point, so the retry goes to an alarm.
        assertFalse(TrustedTimeUtils.forceRefresh(app));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent carries the same refresh action, addressed directly to the
        // internal receiver.
        Intent retry = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(REFRESH, retry.getAction());
        assertEquals(RwCoreInternalReceiver.class.getName(), retry.getComponent().getClassName());

        // offline: the retry waits in the data-connectivity queue instead
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the two failed refreshes leave a single queued task.
        assertFalse(TrustedTimeUtils.forceRefresh(app));
        assertFalse(TrustedTimeUtils.forceRefresh(app));
        assertEquals("one queued refresh", 1, DataConnectivityTaskManager.getInstance(app).size());
    }
}
