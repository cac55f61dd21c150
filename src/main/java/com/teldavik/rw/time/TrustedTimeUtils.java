/*
 * Keeps one lazily created NTP-backed TrustedTime per process and refreshes it on demand.
 * forceRefresh runs one refresh at a time. On success it broadcasts a refreshed notice; on failure
 * it hands off to refreshCache, which re-sends the refresh action. With data connectivity the
 * action goes out by an alarm about 60 seconds later; without it, the action waits as a
 * deduplicated broadcast task in DataConnectivityTaskManager. TrustedTimeReceiver answers that
 * action by calling forceRefresh again, so failures form a retry loop.
 */
package com.teldavik.rw.time;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.NtpTrustedTime;
import android.util.TrustedTime;

import com.teldavik.rw.IntentDispatcher;
import com.teldavik.rw.RwCoreInternalReceiver;
import com.teldavik.rw.RwLog;
import com.teldavik.rw.transact.BroadcastIntentTask;
import com.teldavik.rw.transact.DataConnectivityTaskManager;
import com.teldavik.rw.util.NetworkUtils;

import java.util.concurrent.TimeUnit;

public class TrustedTimeUtils {
    private static final String TAG = TrustedTimeUtils.class.getSimpleName();

    /**
     * Separate locks let getTrustedTime callers hold sInstanceLock only briefly, without waiting
     * behind a network refresh that holds sRefreshLock.
     */
    private static final Object sInstanceLock = new Object();
    private static final Object sRefreshLock = new Object();

    private static TrustedTime sTrustedTime = null;

    public static TrustedTime getTrustedTime(Context context) {
        synchronized (sInstanceLock) {
            if (sTrustedTime == null) {
                // The application context keeps the cached instance from holding on to a
                // shorter-lived context.
                sTrustedTime = NtpTrustedTime.getInstance(context.getApplicationContext());
            }

            return sTrustedTime;
        }
    }

    /* Returns true if the refresh succeeded */
    public static boolean forceRefresh(Context context) {
        boolean res = true;

        synchronized (sRefreshLock) {
            TrustedTime tt = getTrustedTime(context);
            // A refresh counts as successful only if it reports success and a cached time is then
            // available.
            res = tt.forceRefresh() && tt.hasCache();
            if (res) {
                // send an intent to let people know when the time was refreshed
                Intent refreshIntent = new Intent("com.teldavik.rw.time.ACTION_TRUSTED_TIME_REFRESHED");
                IntentDispatcher.getInstance(context).sendBroadcast(refreshIntent);
            } else {
                // Passing true asks for a delayed retry rather than an immediate re-broadcast.
                refreshCache(context, true);
            }
            return  res;
        }
    }

    private static void refreshCache(Context context, boolean delay) {
        Intent i = new Intent("com.teldavik.rw.time.ACTION_REFRESH_TRUSTED_TIME");
        if(NetworkUtils.hasDataConnectivity(context)) {
            if(delay) {
                final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                i.setClass(context, RwCoreInternalReceiver.class);
                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
                // this same action and class, so repeated failures leave only the latest retry
                // alarm.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
                RwLog.i(TAG, "scheduling alarm for refresh in 60 seconds");
                // ELAPSED_REALTIME counts from boot, so changes to the wall clock do not move the
                // alarm, and it does not wake the device.
                am.set(AlarmManager.ELAPSED_REALTIME,
                    com.teldavik.rw.Common.saferElapsedRealtime() + TimeUnit.SECONDS.toMillis(60L),
                    pi);
            } else {
                IntentDispatcher.getInstance(context).sendBroadcast(i);
            }
        } else { // no connectivity: queue the refresh until data is available
            BroadcastIntentTask task = new BroadcastIntentTask(i);
            // Tasks match on component, action and wifi flag, so repeated offline failures keep
            // one queued refresh, not one per failure.
            DataConnectivityTaskManager.getInstance(context).addIfNoneExist(task);
        }
    }
}
