/*
 * Tests an upgrade manager that watches chosen packages. When one of them is replaced, the manager
 * gives its callbacks the two versions it had recorded, then stores the installed version as the
 * new one. State lives in the default shared preferences under KEY, as a string set of
 * "package:old:new" entries, and a package name may itself hold colons. The first test goes
 * through RepublicCore.init and the manifest receiver and waits with timeouts. The second drives
 * the manager directly from a pre-filled set. The third shows that an upgrade with no callbacks is
 * refused.
 */
package com.teldavik.rw.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.teldavik.rw.CoreTestSupport;
import com.teldavik.rw.RepublicCore;
import com.teldavik.rw.RwCoreInternalReceiver;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpgradeManagerTest {
    private static final String PKG = "com.teldavik.rw";
    private static final String KEY = "AppUpgradeManager:saved_state";
    private Application app;
    private final BlockingQueue<String> upgrades = new LinkedBlockingQueue<>();
    /**
     * Each call is recorded in the same package:old:new shape as a saved entry, so expected
     * strings read alike.
     */
    private final AppUpgradeCallback callback = (pkg, oldVsn, newVsn) -> upgrades.add(pkg + ":" + oldVsn + ":" + newVsn);

    @Before
    public void setUp() throws Exception {
        app = CoreTestSupport.reset();
    }

    private void install(String pkg, int code) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = code;
        // Installing over an existing package name is how these tests change a version; the
        // replace broadcast is sent separately by replaced.
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** As the platform delivers it to the manifest receiver (Robolectric drops the data filter). */
    private void replaced(String pkg) {
        new RwCoreInternalReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg)));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A watched package's upgrades reach the callbacks with the recorded versions. */
    @Test
    public void upgradesOfWatchedPackageReachCallbacks() throws Exception {
        install(PKG, 10);
        install("com.other", 1);
        RepublicCore.Config c = new RepublicCore.ConfigBuilder(app).build();
        c.enableAppUpgradeManager = true;
        c.upgradeManagedPackages.add(PKG);
        c.appUpgradeCallbacks.add(callback);
        RepublicCore.init(c);

        install(PKG, 11);
        replaced("com.other");
        replaced(PKG);
        // The report carries what was recorded at init, 10 for both versions, not the 11 just
        // installed; 11 only reaches storage afterwards.
        assertEquals(PKG + ":10:10", upgrades.poll(5, TimeUnit.SECONDS));
        awaitSaved(PKG + ":10:11");
        install(PKG, 12);
        replaced(PKG);
        assertEquals(PKG + ":10:11", upgrades.poll(5, TimeUnit.SECONDS));
        // Nothing more arrives, so the replace of the unwatched com.other produced no callback.
        assertNull(upgrades.poll(300, TimeUnit.MILLISECONDS));
        awaitSaved(PKG + ":10:12");
    }

    private void awaitSaved(String entry) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, because the save can finish after
        // the callback is seen; the final assert then shows the last value read.
        for (int i = 0; i < 50 && !Collections.singleton(entry).equals(prefs().getStringSet(KEY, null)); i++) {
            Thread.sleep(100);
        }
        assertEquals(Collections.singleton(entry), prefs().getStringSet(KEY, null));
    }

    @Test
    public void savedStateIsReloadedForWatchedPackagesOnly() {
        // com.gone and com.bad are not watched, so the final set must lack them; a:b:1:7 checks
        // that a colon inside a package name survives parsing.
        prefs().edit().putStringSet(KEY, new HashSet<>(Arrays.asList(
                PKG + ":3:5", "com.gone:1:2", "com.bad:-1:2", "a:b:1:7"))).commit();
        install(PKG, 9);
        install("a:b", 7);
        AppUpgradeManager m = new AppUpgradeManager(prefs());
        m.init(app, new HashSet<>(Arrays.asList(PKG, "a:b", "com.new")), Collections.singletonList(callback));
        // Each onUpgrade reports the reloaded versions and then saves the installed code: PKG goes
        // from 3:5 to 3:9, while a:b stays at 1:7 because 7 is installed.
        m.onUpgrade(app, PKG);
        m.onUpgrade(app, "a:b");
        m.onUpgrade(app, "com.new"); // not installed: version -1
        assertEquals(PKG + ":3:5", upgrades.poll());
        assertEquals("a:b:1:7", upgrades.poll());
        assertEquals("com.new:-1:-1", upgrades.poll());
        assertEquals(new HashSet<>(Arrays.asList(PKG + ":3:9", "a:b:1:7", "com.new:-1:-1")),
                prefs().getStringSet(KEY, null));
    }

    /**
     * With an empty callback list, the init and upgrade sequence must end in
     * IllegalStateException.
     */
    @Test(expected = IllegalStateException.class)
    public void upgradeWithoutCallbacksIsRefused() {
        AppUpgradeManager m = new AppUpgradeManager(prefs());
        m.init(app, Collections.singleton(PKG), Collections.<AppUpgradeCallback>emptyList());
        m.onUpgrade(app, PKG);
    }
}
