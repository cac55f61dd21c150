/*
 * Handles local broadcasts: the trusted-time refresh action forces a refresh through
 * TrustedTimeUtils, and any other action is only logged.
 */
package com.teldavik.rw.time;

import android.content.Context;
import android.content.Intent;

import com.teldavik.rw.LocalBroadcastReceiver;
import com.teldavik.rw.RwLog;

public class TrustedTimeReceiver implements LocalBroadcastReceiver {
    private static final String TAG = TrustedTimeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is the same action string that TrustedTimeUtils.refreshCache broadcasts, queues or
        // schedules after a failed refresh.
        if (intent.getAction().equals("com.teldavik.rw.time.ACTION_REFRESH_TRUSTED_TIME")) {
            RwLog.d(TAG, "refreshing time");
            TrustedTimeUtils.forceRefresh(context);
        } else {
            RwLog.d(TAG, "unknown intent: " + intent.getAction());
        }
    }
}
