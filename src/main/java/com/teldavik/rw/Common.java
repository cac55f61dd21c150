/*
 * Static helpers that decide debug mode from the build type, environment and optional config, and
 * read system properties through reflection. Others release wake and wifi locks while ignoring
 * failures, memoize the device id and keep a copy in default shared preferences. The last group
 * filters elapsedRealtimeNanos against the previously accepted reading. saferElapsedRealtime
 * builds on saferElapsedRealtimeNanos, and both share the static reference fields, so every call
 * updates the same reference value.
 */
package com.teldavik.rw;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.teldavik.rw.util.DeviceIdMemo;
import com.teldavik.rw.util.Memoizer;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class Common {
    public static boolean dbg() {
        RepublicCore.Config config = RepublicCore.getConfig();
        boolean enableDebugging = (config != null) ? config.enableDebugging : false;
        // Debugging is on if any one of the four conditions holds; a missing config counts as not
        // enabling it.
        return isEngBuild() || isUserdebugBuild() || !Env.isProd() || enableDebugging;
    }

    public static boolean isEngBuild() {
        boolean ret = false;
        try {
            ret = Build.TYPE.equals("eng");
        } catch (Exception ex) {
            // Ignored
        }
        return ret;
    }

    public static boolean isUserdebugBuild() {
        boolean ret = false;
        try {
            ret = Build.TYPE.equals("userdebug");
        } catch (Exception ex) {
            // Ignored
        }
        return ret;
    }

    public static String getSystemProp(String item) {
        String ret = null;
        try {
            // SystemProperties is reached by reflection, and any failure along the way is logged
            // and yields null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Class<?>[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            Method m = c.getMethod("get", paramTypes);
            Object[] params = new Object[1];
            params[0] = item;
            // The class object is passed as the receiver, which invoke ignores for a static method
            // such as get.
            ret = (String) m.invoke(c, params);
        } catch (Exception ex) {
            RwLog.e("RepublicLib:Common", "Error getting system property: ", ex);
        }

        return ret;
    }

    public static void wakeLockSafeRelease(PowerManager.WakeLock lock) {
        // The isHeld check avoids releasing an unheld lock, which throws; any other exception from
        // release is swallowed.
        if (lock != null && lock.isHeld()) {
            try {
                lock.release();
            } catch (Exception ex) {
                // Ignore
            }
        }
    }

    public static void wifiLockSafeRelease(WifiManager.WifiLock lock) {
        if (lock != null && lock.isHeld()) {
            try {
                lock.release();
            } catch (Exception ex) {
                // Ignore
            }
        }
    }

    private static Memoizer<String> sDeviceId = null;
    private static Memoizer<String> sMdn = null;

    public static String getDeviceId() {
        // The memoizer is created once on first use and shared by all later calls.
        if (sDeviceId == null) {
            sDeviceId = new Memoizer<>(new DeviceIdMemo(RepublicCore.getContext()), 60, 500, TimeUnit.MILLISECONDS,
                    RepublicCore.getContext());
        }
        return sDeviceId.getValue();
    }

    private static final String DEVICE_ID_PREF_KEY = "device_id";
    public static String getCachedDeviceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when no device id has been stored yet.
        return prefs.getString(DEVICE_ID_PREF_KEY, "");
    }
    public static void setCachedDeviceId(Context context, String deviceId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes the value asynchronously, so the call returns before the write reaches
        // disk.
        prefs.edit().putString(DEVICE_ID_PREF_KEY, deviceId).apply();
    }

    // Reference value used to detect implausible jumps of elapsedRealtimeNanos
    private static long sLastElapsedRealtimeNanos = 0;
    /**
     * True only when the most recent call accepted a reading within MAX_NANOS_DIFF of the
     * reference.
     */
    private static boolean sLastElapsedRealtimeNanosStable = false;

    /**
     * Seven days in nanoseconds: 7*24*3600 = 604800 seconds, times 1e9 gives 6.048e14.
     */
    private static final long MAX_NANOS_DIFF = 7 * 24 * 3600 * 1000000000L;

    public static long saferElapsedRealtimeNanos() {
        int count = 0;
        long first = SystemClock.elapsedRealtimeNanos();

        // Negative readings are retried; count is shared with the range loop below, so the two
        // loops together allow 20 attempts.
        while (first < 0) {
            count++;
            first = SystemClock.elapsedRealtimeNanos();
            if (count >= 20) {
                RwLog.wtf("RepublicLib:Common", "Major failure (#" + count
                        + ") of elapsedRealtimeNanos, forced to return " + first);
                sLastElapsedRealtimeNanosStable = false;
                return first;
            }
        }

        long second;

        // A zero reference means nothing has been accepted yet, so the first reading is taken
        // without a range check.
        if (sLastElapsedRealtimeNanos == 0) {
            // First call, just stash the value & return it
            sLastElapsedRealtimeNanos = first;
            return first;       // Exit!!!
        }

        // For example, with a reference of 1e10 ns a reading of 1e15 ns differs by more than
        // 6.048e14, so it is re-read.
        while (Math.abs(first - sLastElapsedRealtimeNanos) > MAX_NANOS_DIFF) {
            count++;
            first = SystemClock.elapsedRealtimeNanos();

            if (count >= 20) {
                RwLog.wtf("RepublicLib:Common", "Major failure (#" + count
                        + ") of elapsedRealtimeNanos, forced to return " + first);
                // This means we can't trust the last value, so reset now
                if (!sLastElapsedRealtimeNanosStable) {
                    sLastElapsedRealtimeNanos = first;
                }

                sLastElapsedRealtimeNanosStable = false;
                return first;
            }
        }

        sLastElapsedRealtimeNanosStable = true;     // Diff to the last value is plausible
        sLastElapsedRealtimeNanos = first;          // so it is the reference for the next call
        if (count > 0) {
            RwLog.v("RepublicLib:Common", "Number of failures from saferElapsedRealtimeNanos = " +
                    count);
        }
        return first;
    }

    public static long saferElapsedRealtime() {
        // Converting truncates toward zero, so 1,999,999 ns becomes 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(saferElapsedRealtimeNanos());
    }
}
