/*
 * Contract for persistable queued tasks: parcelable, run with a callback reporting success or
 * retryable failure, identified by id, deduplicated by matches.
 */
package com.teldavik.rw.transact;

import android.content.Context;
import android.os.Parcelable;

import com.squareup.tape.Task;

public interface ParcelableTask extends Parcelable, Task<ParcelableTask.Callback> {
    String getId();
    interface Callback {
        Context getContext();
        void onSuccess();
        void onFailure(boolean requeue);
    }
    boolean wifiOnly();
    boolean matches(ParcelableTask other);
    boolean equals(ParcelableTask other);
}
