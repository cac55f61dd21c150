/*
 * Tests the dispatcher that delivers broadcasts to receivers registered either as instances or by
 * class name, under Robolectric so platform broadcasts and main-looper work run in the test JVM.
 * Each test starts from the Application that CoreTestSupport.reset() returns and gets the
 * dispatcher for it. ByName collects what it receives in a static queue that is cleared before
 * each test. Deliveries are read through Recorder.next() and poll() and through timed polls on the
 * queue. Short waits are used to assert that nothing arrives.
 */
package com.teldavik.rw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.teldavik.rw.CoreTestSupport.Recorder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentDispatcherTest {
    private Application app;
    private IntentDispatcher dispatcher;

    /** Registered by class name: instantiated per delivery. */
    public static class ByName implements LocalBroadcastReceiver {
        /**
         * Static because a new ByName is made for each delivery, so instances cannot keep what
         * they received; the test thread reads it with timed polls.
         */
        static final BlockingQueue<Intent> got = new LinkedBlockingQueue<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = CoreTestSupport.reset();
        dispatcher = IntentDispatcher.getInstance(app);
        // The queue is static, so without this it would still hold intents from earlier tests.
        ByName.got.clear();
    }

    /** A platform broadcast reaches RwCoreInternalReceiver (manifest) and is dispatched. */
    @Test
    public void platformBroadcastReachesRegisteredReceiver() throws Exception {
        Recorder r = Recorder.register(app, Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs pending main-looper work so the manifest receiver handles the platform broadcast
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_BOOT_COMPLETED, r.next().getAction());
    }

    @Test
    public void matchesSchemeAndDeliversOncePerReceiver() throws Exception {
        Recorder r = new Recorder();
        // The same receiver and class name are registered twice under equal filters, and the test
        // expects each to receive a single delivery, not one per matching filter.
        for (int i = 0; i < 2; i++) { // two matching filters, one delivery
            IntentFilter pkg = new IntentFilter("a.PKG");
            pkg.addDataScheme("package");
            dispatcher.registerReceiver(r, pkg);
            dispatcher.registerReceiver(ByName.class.getName(), pkg);
        }
        // This filter has no data scheme, so it matches neither of the URI intents sent below.
        dispatcher.registerReceiver(r, new IntentFilter("a.PKG")); // data-less intents only

        // The tel: intent matches no filter, because its scheme differs and the plain filter
        // rejects intents with data. Only the package: intent arrives, once to r and once to a new
        // ByName, and the two null polls confirm there is no second copy.
        dispatcher.sendBroadcast(new Intent("a.PKG", Uri.parse("tel:123")));
        dispatcher.sendBroadcast(new Intent("a.PKG", Uri.parse("package:com.x")));
        assertEquals("package:com.x", r.next().getDataString());
        assertEquals("package:com.x", ByName.got.poll(5, TimeUnit.SECONDS).getDataString());
        assertNull(r.poll());
        assertNull(ByName.got.poll(300, TimeUnit.MILLISECONDS));

        // the record a later match replaced is picked again for the next intent
        IntentFilter cat = new IntentFilter("a.CAT");
        cat.addCategory("c.ONE");
        dispatcher.registerReceiver(r, cat);
        dispatcher.registerReceiver(r, new IntentFilter("a.CAT"));
        dispatcher.sendBroadcast(new Intent("a.CAT"));
        dispatcher.sendBroadcast(new Intent("a.CAT").addCategory("c.ONE"));
        // The != holds only if one received intent has the category and the other does not, so
        // each broadcast reached r exactly once.
        assertTrue("both delivered", r.next().hasCategory("c.ONE") != r.next().hasCategory("c.ONE"));
    }

    @Test
    public void unregisterStopsDeliveryOnEveryFilter() throws Exception {
        // r listens on a.ONE and a.TWO through Recorder.register and on a.THREE directly. other
        // shares a.ONE, so one delivery still shows the broadcasts went out.
        Recorder r = Recorder.register(app, "a.ONE", "a.TWO");
        dispatcher.registerReceiver(r, new IntentFilter("a.THREE"));
        Recorder other = Recorder.register(app, "a.ONE");
        // A single unregister has to remove r from all three of its filters.
        dispatcher.unregisterReceiver(r);
        dispatcher.unregisterReceiver(new Recorder()); // never registered: no-op

        for (String a : new String[] {"a.ONE", "a.TWO", "a.THREE"}) {
            dispatcher.sendBroadcast(new Intent(a));
        }
        // Waiting for other's delivery first gives the dispatcher time to handle the broadcasts
        // before r is checked for none.
        assertEquals("a.ONE", other.next().getAction());
        assertNull(r.poll());
    }

    @Test
    public void explicitComponentOnlyForInternalBroadcasts() throws Exception {
        Recorder r = Recorder.register(app, "a.X");
        // The explicit component names ByName, which was never registered for a.X.
        Intent explicit = new Intent("a.X").setComponent(new ComponentName(app, ByName.class));

        dispatcher.sendBroadcast(explicit); // internal: only the named class, unregistered
        assertEquals("a.X", ByName.got.poll(5, TimeUnit.SECONDS).getAction());
        assertNull(r.poll());

        // When the same intent arrives as an external broadcast, the component is ignored: filters
        // send it to r, and ByName gets nothing.
        dispatcher.handleExternalBroadcast(explicit); // external: filters decide
        assertEquals("a.X", r.next().getAction());
        assertNull(ByName.got.poll(300, TimeUnit.MILLISECONDS));
    }
}
