/*
 * Carries one request to another app and back. send() broadcasts the subclass's intent as an
 * ordered broadcast with a one-shot PendingIntent targeting FinishRequestReceiver. The request is
 * registered in the static sRequestMap only when that broadcast ends with RESULT_OK. The finishing
 * broadcast looks the request up by id, calls onFinish with its intent and removes it; a failed
 * dispatch or a null intent calls onFinish(null) instead.
 */
package com.teldavik.rw.rwtelephony.carrier;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.teldavik.rw.RwLog;

import java.util.Random;

public abstract class Request {
    protected static final String TAG = Request.class.getSimpleName();
    protected static final String REWRITE_OUTBOUND_MESSAGE_PERMISSION = "com.teldavik.rw.RW_APP_PERMISSION";

    /**
     * Shared across all requests and changed from broadcast receivers; an entry lives from
     * successful dispatch until the finish broadcast arrives.
     */
    protected static SparseArray<Request> sRequestMap = new SparseArray<>();
    protected static Random sRandom = new Random();

    protected Context mContext;
    protected int mId;

    public Request(Context context, int id) {
        mContext = context;
        mId = getUniqueId(id);
    }

    private int getUniqueId(int id) {
        // The seed is scaled by a random int, and overflow wraps around as Java int multiplication
        // does.
        return sRandom.nextInt() * id;
    }

    public int getId() {
        return mId;
    }

    public void send() {
        Intent intent = createRequestIntent();
        if(intent == null) {
            // null intent means the request could not be created
            // e.g. if a filepointer couldn't be resolved
            onFinish(null);
        } else {
            Intent finishIntent = new Intent(mContext, FinishRequestReceiver.class);
            finishIntent.putExtra("id", getId());
            // The id doubles as the PendingIntent request code, so concurrent requests get
            // distinct PendingIntents rather than one replacing another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, getId(), finishIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            intent.putExtra("finishPendingIntent", pendingIntent);

            OutgoingRequestReceiver receiver = new OutgoingRequestReceiver(this);
            mContext.sendOrderedBroadcast(intent, REWRITE_OUTBOUND_MESSAGE_PERMISSION,
                    receiver, null, Activity.RESULT_OK, null, null);
        }
    }

    protected abstract Intent createRequestIntent();
    protected abstract void onFinish(Intent data);

    public static final class FinishRequestReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without an id reads as -1 and is logged as not found unless a request
            // happens to have that id.
            int id = intent.getIntExtra("id", -1);
            Request request = sRequestMap.get(id);
            if (request == null) {
                RwLog.e(TAG, "unable to find request in map");
            } else {
                request.onFinish(intent);
                sRequestMap.remove(request.getId());
            }
        }
    }

    final static class OutgoingRequestReceiver extends BroadcastReceiver {
        Request mRequest;

        public OutgoingRequestReceiver(Request request) {
            mRequest = request;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int result = getResultCode();
            if (result != Activity.RESULT_OK) {
                RwLog.e(TAG, "error sending request to republic: " + result);
                mRequest.onFinish(null);
            } else {
                sRequestMap.put(mRequest.getId(), mRequest);
            }
        }
    }
}
