/*
 * Tests a memoizer that asks a Memo for its value and retries on UnacceptableValueException, up to
 * the given number of extra tries and within a time limit. Otherwise it answers the Memo's
 * default. Flaky scripts failures and slow attempts. A good value is kept for later calls, but a
 * default is not.
 */
package com.teldavik.rw.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoizerTest {
    /** Fails the given number of times, each attempt taking delayMs, then answers "v". */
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
                // An interrupted sleep counts as one more failed attempt.
                throw new Memoizer.UnacceptableValueException();
            }
            // Every attempt counts, failed ones included, so calls tells how many tries the
            // memoizer made.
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

    private static String get(Flaky m, int tries, long waitMs) {
        return new Memoizer<>(m, tries, waitMs, TimeUnit.MILLISECONDS, RuntimeEnvironment.getApplication()).getValue();
    }

    @Test
    public void retriesThenKeepsValue() {
        Flaky m = new Flaky(2, 0);
        Memoizer<String> memo = new Memoizer<>(m, 3, 10, TimeUnit.MILLISECONDS, RuntimeEnvironment.getApplication());
        assertEquals("v", memo.getValue());
        assertEquals("v", memo.getValue());
        // Two failures and one success make three calls; the second getValue is answered from the
        // stored value without a fourth call.
        assertEquals(3, m.calls.get());
    }

    @Test
    public void defaultWhenRetriesOrTimeRunOut() {
        Flaky exhausted = new Flaky(5, 0);
        assertEquals("default", get(exhausted, 2, 10));
        assertEquals("tries + 1 attempts", 3, exhausted.calls.get());
        // Each attempt sleeps 2000 ms against a 50 ms limit, so time runs out before any value
        // arrives.
        assertEquals("out of time", "default", get(new Flaky(0, 2000), 1, 50));

        // With zero retries the single attempt fails and the default comes back; the next call
        // tries again and, past its one failure, gets v.
        Memoizer<String> memo = new Memoizer<>(new Flaky(1, 0), 0, 10, TimeUnit.MILLISECONDS, RuntimeEnvironment.getApplication());
        assertEquals("default", memo.getValue());
        assertEquals("a later call looks the value up anew", "v", memo.getValue());
    }
}
