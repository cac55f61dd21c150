package com.teldavik.rw;

import android.content.Context;
import android.content.Intent;

/** Receives broadcasts delivered through IntentDispatcher.
*/
public interface LocalBroadcastReceiver {
    /**
     * Called on a pool thread with that delivery's own copy of the intent.
     */
    void onReceive(Context context, Intent intent);
}
