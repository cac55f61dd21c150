/*
 * Moves queued log entries from RwLog.logQueue into the analytics content provider, under the
 * logcat path, on a background HandlerThread. start() must run once before any messages are sent.
 * It starts the thread, builds a Handler on that thread's looper and passes it to RwLog. Any
 * message drains the whole queue and bulk-inserts it; only message 99 stops the thread by quitting
 * its looper.
 */
package com.teldavik.rw.analytics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.teldavik.rw.RwLog;

import java.util.ArrayList;

public class LogcatService {
    private final static String TAG = LogcatService.class.getSimpleName();

    final static Uri URI = AnalyticsConstants.URI
            .buildUpon()
            .path("logcat")
            .build();

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Context mContext;

    public LogcatService(Context context) {
        mContext = context;
        mHandlerThread = new HandlerThread(TAG);
    }

    public void start() {
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // message 99 stops the handler thread
                if (msg.what == 99) {
                    getLooper().quit();
                    return;
                }

                // Exceptions are logged and swallowed so the handler thread keeps running. Entries
                // already drained when an insert fails are not put back on the queue.
                try {
                    ArrayList<ContentValues> bulkValues =
                            new ArrayList<ContentValues>();
                    if (RwLog.logQueue.size() > 0) {
                        RwLog.logQueue.drainTo(bulkValues);
                        insert(bulkValues);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "execution interrupted "
                            + e.getLocalizedMessage());
                }
            }
        };

        RwLog.setHandler(mHandler);
    }

    public void insert(ArrayList<ContentValues> values) {

        // bulkInsert takes an array, so the list is copied into one of exactly matching size.
        ContentValues[] insertValues = new ContentValues[values.size()];
        values.toArray(insertValues);

        ContentResolver resolver = mContext.getContentResolver();
        resolver.bulkInsert(URI, insertValues);
    }
}
