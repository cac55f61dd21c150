/*
 * Reacts to a connectivity change or the core's init-complete action by telling the shared
 * DataConnectivityTaskManager that data is available, but only when NetworkUtils confirms
 * connectivity; anything else is only logged.
 */
package com.teldavik.rw.transact;

import android.content.Context;
import android.content.Intent;

import com.teldavik.rw.LocalBroadcastReceiver;
import com.teldavik.rw.RwLog;
import com.teldavik.rw.util.NetworkUtils;

/**
 * Runs the queued tasks when data connectivity comes up, and once the core has finished init.
 */
public class DataConnectivityBroadcastReceiver implements LocalBroadcastReceiver {
    private static final String TAG = DataConnectivityBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action alone is not enough, the device must have data now too, so a connectivity
        // change that drops the network falls to the log branch.
        if (("android.net.conn.CONNECTIVITY_CHANGE".equals(action)
                || "com.teldavik.rw.CORE_INIT_COMPLETE".equals(action))
                && NetworkUtils.hasDataConnectivity(context)) {
            DataConnectivityTaskManager manager = DataConnectivityTaskManager.getInstance(context);
            // getInstance can give null here, and then nothing runs.
            if (manager != null) {
                manager.onDataConnectivity();
            }
        } else {
            RwLog.d(TAG, "no data connectivity on " + action);
        }
    }
}
