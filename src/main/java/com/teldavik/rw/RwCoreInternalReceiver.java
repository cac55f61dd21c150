package com.teldavik.rw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands platform broadcasts to the dispatcher as EXTERNAL, so they reach receivers only through
 * filter matching.
 */
public class RwCoreInternalReceiver extends BroadcastReceiver{
    private static final String TAG = RwCoreInternalReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        RwLog.d(TAG, "received: " + intent.getAction());
        // Forward to the dispatcher so registered filters can decide whether to handle the intent.
        IntentDispatcher.getInstance(context).handleExternalBroadcast(intent);
    }
}
