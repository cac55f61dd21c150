/*
 * Checks DataConnectivityTaskManager, which keeps ParcelableTasks in a file-backed tape queue and
 * runs them when the network allows. Network state is faked through ShadowConnectivityManager:
 * setUp marks wifi as down, and network switches one network type up or down. The tests cover a
 * queued task that runs on the platform connectivity broadcast, tasks stored in the queue file
 * with duplicates refused by addIfNoneExist, wifi-only tasks that wait for wifi while others run,
 * a failing task that runs once per trigger, and a task that cannot run being dropped without
 * holding up the ones behind it. Tasks run asynchronously, so results are awaited through Recorder
 * or awaitSize.
 */
package com.teldavik.rw.transact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;

import com.squareup.tape.FileObjectQueue;
import com.teldavik.rw.CoreTestSupport;
import com.teldavik.rw.CoreTestSupport.Recorder;
import com.teldavik.rw.RepublicCore;
import com.teldavik.rw.UserProfileUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DataConnectivityTaskManagerTest {
    private Application app;
    private ShadowConnectivityManager cm;

    @Before
    public void setUp() throws Exception {
        app = CoreTestSupport.reset();
        cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wifi starts down; the active network is left as it was.
        network(ConnectivityManager.TYPE_WIFI, false);
    }

    private void network(int type, boolean up) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        cm.setNetworkInfo(type, info);
        // The active network changes when a type comes up, or when mobile goes down, which leaves
        // none; wifi going down leaves it alone.
        if (up || type == ConnectivityManager.TYPE_MOBILE) {
            cm.setActiveNetworkInfo(up ? info : null);
        }
    }

    /**
     * Reads the queue file through a separate queue on the same path, and closes that queue even
     * if reading fails.
     */
    private static List<ParcelableTask> onFile(Context c) throws Exception {
        FileObjectQueue<ParcelableTask> q = new FileObjectQueue<>(
                UserProfileUtils.getDeviceFilesDir(c, "tape_task_queue"), new ParcelableTaskConverter(c));
        try {
            return q.asList();
        } finally {
            q.close();
        }
    }

    /** A task queued offline runs when connectivity returns (platform broadcast). */
    @Test
    public void queuedTaskRunsWhenConnectivityReturns() throws Exception {
        // Offline before init, so the added task cannot run and stays queued.
        network(ConnectivityManager.TYPE_MOBILE, false);
        RepublicCore.Config c = new RepublicCore.ConfigBuilder(app).build();
        c.enableDataConnectivityQueue = true;
        RepublicCore.init(c);
        Recorder r = Recorder.register(app, "t.QUEUED");
        DataConnectivityTaskManager m = DataConnectivityTaskManager.getInstance(app);
        m.add(new BroadcastIntentTask(new Intent("t.QUEUED")));
        assertEquals(1, m.size());
        // Null shows that the task has not been broadcast yet.
        assertNull(r.poll());

        network(ConnectivityManager.TYPE_MOBILE, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the connectivity broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t.QUEUED", r.next().getAction());
    }

    @Test
    public void taskSurvivesTapeFileAndDuplicatesAreDropped() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, false);
        DataConnectivityTaskManager m = DataConnectivityTaskManager.getInstance(app);
        // Carries extra n=7, permission perm and wifi-only, so the stored copy can be checked
        // against it.
        BroadcastIntentTask t = new BroadcastIntentTask(new Intent("t.A").putExtra("n", 7), "perm", true);
        assertTrue(m.addIfNoneExist(t));
        assertFalse("same action, component and wifi-only: a match",
                m.addIfNoneExist(new BroadcastIntentTask(new Intent("t.A"), null, true)));
        // A different wifi-only flag, an explicit component or another action each make a new
        // task; extras and permission, which the refused task lacked, do not count in matching.
        assertTrue(m.addIfNoneExist(new BroadcastIntentTask(new Intent("t.A"), null, false)));
        assertTrue(m.addIfNoneExist(new BroadcastIntentTask(new Intent("t.A").setComponent(new ComponentName("p", "p.C")), null, true)));
        assertTrue(m.addIfNoneExist(new BroadcastIntentTask(new Intent("t.B"), null, true)));

        List<ParcelableTask> read = onFile(app);
        // One task refused and four accepted, read back in the order they were added, so index 0
        // is t.
        assertEquals(4, read.size());
        BroadcastIntentTask back = (BroadcastIntentTask) read.get(0);
        // The cast picks the equals(ParcelableTask) overload rather than Object.equals.
        assertTrue(back.equals((ParcelableTask) t));
        assertTrue(back.matches(t) && back.wifiOnly());

        // the intent and its extras come back from the file and are broadcast as stored
        Recorder r = Recorder.register(app, "t.A");
        // Runs the task directly with a callback whose outcome is ignored; only the broadcast
        // matters.
        back.execute(new ParcelableTask.Callback() {
            public Context getContext() { return app; }
            public void onSuccess() {}
            public void onFailure(boolean requeue) {}
        });
        assertEquals(7, r.next().getIntExtra("n", 0));
    }

    @Test
    public void wifiOnlyTaskWaitsForWifiWithoutBlockingOthers() throws Exception {
        DataConnectivityTaskManager m = DataConnectivityTaskManager.getInstance(app);
        Recorder r = Recorder.register(app, "t.WIFI", "t.ANY");
        // Two identical wifi-only tasks; add, unlike addIfNoneExist, keeps both of them.
        m.add(new BroadcastIntentTask(new Intent("t.WIFI"), null, true));
        m.add(new BroadcastIntentTask(new Intent("t.WIFI"), null, true));
        m.add(new BroadcastIntentTask(new Intent("t.ANY")));
        // The later task that needs no wifi runs even though the wifi-only tasks ahead of it are
        // waiting.
        assertEquals("t.ANY", r.next().getAction());
        assertNull("no wifi-only task runs over mobile data", r.poll());
        // Both wifi-only tasks stay queued; polled because the manager works asynchronously.
        awaitSize(m, 2);

        network(ConnectivityManager.TYPE_WIFI, true);
        // Called directly to trigger a run, without the platform broadcast.
        m.onDataConnectivity();
        assertEquals("t.WIFI", r.next().getAction());
        assertEquals("t.WIFI", r.next().getAction());
        m.add(new BroadcastIntentTask(new Intent("t.WIFI"), null, true));
        assertEquals("added while on wifi: runs at once", "t.WIFI", r.next().getAction());
    }

    /** Fails each time it runs, asking to be retried. */
    public static class RetryTask implements ParcelableTask {
        /**
         * Static, so runs are counted across every instance, including any that CREATOR makes.
         */
        static final AtomicInteger runs = new AtomicInteger();
        public static final Creator<RetryTask> CREATOR = new Creator<RetryTask>() {
            public RetryTask createFromParcel(Parcel in) { return new RetryTask(); }
            public RetryTask[] newArray(int n) { return new RetryTask[n]; }
        };
        public String getId() { return "retry"; }
        public boolean wifiOnly() { return false; }
        public boolean matches(ParcelableTask o) { return equals(o); }
        /**
         * Compares by id only, so any two RetryTasks are equal and match.
         */
        public boolean equals(ParcelableTask o) { return o != null && getId().equals(o.getId()); }
        public int describeContents() { return 0; }
        /**
         * Writes nothing; CREATOR rebuilds the task with no state.
         */
        public void writeToParcel(Parcel p, int flags) {}
        public void execute(Callback c) {
            runs.incrementAndGet();
            // Passing true asks for the task to stay queued.
            c.onFailure(true);
        }
    }

    @Test
    public void retriedTaskRunsOnceATrigger() throws Exception {
        DataConnectivityTaskManager m = DataConnectivityTaskManager.getInstance(app);
        RetryTask.runs.set(0);
        m.add(new RetryTask());
        // The sleeps give the asynchronous runs time to happen; one run for the add and one for
        // the trigger shows that a failed task is not retried in a loop.
        Thread.sleep(500);
        assertEquals(1, RetryTask.runs.get());
        m.onDataConnectivity();
        Thread.sleep(500);
        assertEquals(2, RetryTask.runs.get());
        // Still queued after failing twice.
        assertEquals(1, m.size());
    }

    @Test
    public void taskWithoutActionOrComponentIsDropped() throws Exception {
        DataConnectivityTaskManager m = DataConnectivityTaskManager.getInstance(app);
        Recorder r = Recorder.register(app, "t.AFTER");
        // No intent at all, so nothing can be broadcast; the task added after it must still run.
        m.add(new BroadcastIntentTask(null));
        m.add(new BroadcastIntentTask(new Intent("t.AFTER")));
        assertEquals("t.AFTER", r.next().getAction());
        // The intentless task does not stay in the queue.
        awaitSize(m, 0);
    }

    /**
     * Polls the size every 100 ms, up to 50 times (about 5 s), then asserts, so a timeout fails
     * with the actual size.
     */
    private static void awaitSize(DataConnectivityTaskManager m, int n) throws InterruptedException {
        for (int i = 0; i < 50 && m.size() != n; i++) {
            Thread.sleep(100);
        }
        assertEquals(n, m.size());
    }
}
