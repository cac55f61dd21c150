/*
 * Logs through android.util.Log and, for every level except debug, also queues a ContentValues
 * record in a shared bounded queue for a handler to consume. Debug output and the console copy of
 * verbose output appear only when Common.dbg() is true, yet verbose records are always queued.
 * After each record is queued, message 0 is sent to the handler given to setHandler.
 */
package com.teldavik.rw;

import android.content.ContentValues;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

public class RwLog {
    private static final String TAG = RwLog.class.getSimpleName();
    private static Handler mHandler = null;
    /**
     * Holds at most 500 entries; once full, new entries are dropped and older ones stay.
     */
    public static ArrayBlockingQueue<ContentValues> logQueue = new ArrayBlockingQueue<ContentValues>(500);
    private static boolean shouldLogMissingHandler = true;

    public static void d(String tag, String msg) {
        if (Common.dbg()) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (Common.dbg()) {
            Log.d(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        addToQueue("ERROR", tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        // If tr.getMessage() is null, the text "null" is appended.
        addToQueue("ERROR", tag, msg + " " + tr.getMessage());
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        addToQueue("INFO", tag, msg);
    }

    public static void v(String tag, String msg) {
        if (Common.dbg()) {
            Log.v(tag, msg);
        }
        addToQueue("VERBOSE", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        addToQueue("WARNING", tag, msg);
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
        addToQueue("WTF", tag, msg);
    }

    public static void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Synchronized so that queueing, the handler check and the one-time warning flag stay
     * consistent across threads.
     */
    private synchronized static void addToQueue(String level, String tag, String msg) {
        ContentValues value = new ContentValues(6);
        value.put("timestamp", System.currentTimeMillis());
        value.put("thread_id", Thread.currentThread().getId());
        value.put("log_level", level);
        value.put("tag", tag);
        value.put("msg", msg);

        //	queue the entry for the handler to pick up
        try {
            // add throws IllegalStateException when the queue is full.
            logQueue.add(value);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Queue full.  Discarding " + level + ": " + tag + " : " + msg);
        }

        //	without a handler, entries stay queued until one is set
        if (mHandler != null) {
            // Removing before sending keeps at most one message 0 waiting, so a burst of log calls
            // queues a single wake-up.
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessage(0);
        } else {
            // The missing-handler warning is printed only the first time.
            if (shouldLogMissingHandler) {
                Log.w(TAG, "Handler not set");
                shouldLogMissingHandler = false;
            }
        }

    }
}
