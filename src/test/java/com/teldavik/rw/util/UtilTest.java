package com.teldavik.rw.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Fails the given number of times, optionally slowly, then answers "v". */
    static class Flaky extends Memo<String> {
        final AtomicInteger calls = new AtomicInteger();
        final int failures;
        final long delayMs;

        Flaky(int failures, long delayMs) {
            this.failures = failures;
            this.delayMs = delayMs;
        }

        @Override
        String getInternalValue(Context context) throws Memoizer.UnacceptableValueException {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                throw new Memoizer.UnacceptableValueException();
            }
            if (calls.incrementAndGet() <= failures) {
                throw new Memoizer.UnacceptableValueException();
            }
            return "v";
        }

        @Override
        String getDefaultValue(Context context) {
            return "default";
        }
    }

    @Test
    public void memoizerRetriesThenKeepsValue() {
        Flaky m = new Flaky(2, 0);
        Memoizer<String> memo = new Memoizer<>(m, 3, 10, TimeUnit.MILLISECONDS, app);
        assertEquals("v", memo.getValue());
        assertEquals("v", memo.getValue());
        assertEquals(3, m.calls.get());
    }

    @Test
    public void memoizerFallsBackToDefault() {
        Flaky exhausted = new Flaky(5, 0);
        assertEquals("default", new Memoizer<>(exhausted, 2, 10, TimeUnit.MILLISECONDS, app).getValue());
        assertEquals("tries + 1 attempts", 3, exhausted.calls.get());
        Flaky slow = new Flaky(0, 2000);
        assertEquals("out of time", "default", new Memoizer<>(slow, 1, 50, TimeUnit.MILLISECONDS, app).getValue());
    }

    @Test
    public void versionsOfInstalledPackages() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.teldavik.rw";
        pi.versionName = "2.1";
        pi.versionCode = 21;
        shadowOf(app.getPackageManager()).installPackage(pi);
        VersionUtils.SemanticVersion v = VersionUtils.getSemanticVersion(app, "com.teldavik.rw");
        assertEquals(0, v.compareTo(new VersionUtils.SemanticVersion("2.1.0.0")));
        assertTrue(v.compareTo(new VersionUtils.SemanticVersion("2.10.0")) < 0);
        assertTrue(v.compareTo(new VersionUtils.SemanticVersion("2.0.9.9")) > 0);
        assertEquals(21, VersionUtils.getVersionCode(app, "com.teldavik.rw"));
        assertEquals(-1, VersionUtils.getVersionCode(app, "com.absent"));
        assertTrue(VersionUtils.userAgentString(app).startsWith(app.getPackageName() + "/"));

        pi.versionName = "2.x";
        shadowOf(app.getPackageManager()).installPackage(pi);
        for (String pkg : new String[] {"com.teldavik.rw", "com.absent"}) {
            try {
                VersionUtils.getSemanticVersion(app, pkg);
                fail(pkg);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void base16Decode() {
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff, 0}, Base16Encoder.decode("0aFF00"));
        for (String bad : new String[] {"abc", "zz"}) {
            try {
                Base16Encoder.decode(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
