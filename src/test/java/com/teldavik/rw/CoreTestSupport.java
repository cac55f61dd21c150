/*
 * Puts the library's process-wide statics back to their start values and empties its static maps
 * before each test, since Robolectric reuses loaded classes across tests. Recorder registers with
 * IntentDispatcher and queues the intents it is handed, so a test can wait for one or check that
 * none came.
 */
package com.teldavik.rw;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** Test support: resets the library's process-wide state, and records dispatched intents. */
public final class CoreTestSupport {
    /**
     * Only static helpers; no instances.
     */
    private CoreTestSupport() {}

    /** Statics that outlive a test in the shared sandbox: class name, field, value. */
    private static final Object[][] STATICS = {
        {"com.teldavik.rw.IntentDispatcher", "mInstance", null},
        {"com.teldavik.rw.RepublicCore", "mConfig", null},
        {"com.teldavik.rw.RepublicCore", "mContext", null},
        {"com.teldavik.rw.RepublicCore", "sAppUpgradeManager", null},
        {"com.teldavik.rw.Common", "sDeviceId", null},
        {"com.teldavik.rw.Common", "sLastElapsedRealtimeNanos", 0L},
        {"com.teldavik.rw.Common", "sLastElapsedRealtimeNanosStable", false},
        {"com.teldavik.rw.WifiQuality$Quality", "sDefault", null},
        {"com.teldavik.rw.transact.DataConnectivityTaskManager", "sMe", null},
        {"com.teldavik.rw.time.TrustedTimeUtils", "sTrustedTime", null},
        {"android.util.NtpTrustedTime", "sSingleton", null},
        {"com.teldavik.rw.tag.RwTagManager", "sTrackerId", null},
        {"com.teldavik.rw.analytics.RateCallScreen$Starter", "sInCall", false},
        {"com.teldavik.rw.analytics.RateCallScreen$Starter", "sCallStart", -1L},
        {"com.teldavik.rw.RwLog", "mHandler", null},
        {"com.teldavik.rw.WakefulIntentService", "sWifiLock", null},
    };
    /** Static caches: class name, map field. */
    private static final String[][] CACHES = {
        {"android.support.v4.content.FileProvider", "sCache"}, // roots hold an earlier files dir
        {"com.teldavik.rw.WakefulIntentService", "sWakeLockMap"},
        {"com.teldavik.rw.WakefulIntentService", "sServiceExistsMap"},
    };

    /**
     * Each STATICS field must exist and be non-final, or reflection throws and every test fails in
     * setup; statics go first, then the log queue, then the caches.
     */
    public static Application reset() throws Exception {
        for (Object[] s : STATICS) {
            // Value types must fit the field: a primitive field takes its boxed value (0L, false,
            // -1L) but cannot take null.
            setStatic(Class.forName((String) s[0]), (String) s[1], s[2]);
        }
        RwLog.logQueue.clear();
        // Maps are cleared in place, which also works for final fields; each listed field must
        // hold a non-null Map.
        for (String[] c : CACHES) {
            ((java.util.Map<?, ?>) get(Class.forName(c[0]), c[1])).clear();
        }
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The field may be private, hence setAccessible; the null receiver works because the field is
     * static.
     */
    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Records the intents IntentDispatcher hands it. */
    public static class Recorder implements LocalBroadcastReceiver {
        /**
         * A thread-safe queue, so onReceive may run on another thread while the test waits in next
         * or poll.
         */
        public final BlockingQueue<Intent> intents = new LinkedBlockingQueue<>();

        /**
         * The filter matches only the given actions; with none it matches nothing.
         */
        public static Recorder register(Context context, String... actions) {
            IntentFilter f = new IntentFilter();
            for (String a : actions) {
                f.addAction(a);
            }
            Recorder r = new Recorder();
            IntentDispatcher.getInstance(context).registerReceiver(r, f);
            return r;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        /** The next intent, waiting at most 5 s for it. */
        public Intent next() throws InterruptedException {
            // Fails the test if nothing arrives within 5 s, so a missing dispatch never passes
            // silently.
            Intent i = intents.poll(5, TimeUnit.SECONDS);
            assertNotNull("no intent dispatched within 5 s", i);
            return i;
        }

        /** The next intent within a short wait, or null. */
        public Intent poll() throws InterruptedException {
            // Null after 300 ms, used to check that no intent was sent.
            return intents.poll(300, TimeUnit.MILLISECONDS);
        }
    }
}
