package com.teldavik.rw.transact;

import android.content.Context;

import com.teldavik.rw.BackgroundThreadPool;
import com.teldavik.rw.RwLog;
import com.teldavik.rw.UserProfileUtils;
import com.teldavik.rw.util.NetworkUtils;
import com.teldavik.rw.wifi.RwWifiManager;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.TaskQueue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Persistent queue of tasks that run when data connectivity is available.
 * <p/>
 * Tasks are executed from the head of the TapeQueue. A task that succeeds is
 * removed from the queue. A task that fails is removed and, if
 * {@link ParcelableTask.Callback#onFailure(boolean)} is passed true, added
 * again at the end of the queue.
 * <p/>
 * Wifi-only tasks are moved to the end of the queue while wifi is not connected.
 */
public class DataConnectivityTaskManager extends TaskQueue<ParcelableTask> {
    private static final String TAG = DataConnectivityTaskManager.class.getSimpleName();

    /**
     * Process-wide instance. onUnrecoverableError clears it so the next getInstance opens a fresh
     * file.
     */
    private static volatile DataConnectivityTaskManager sMe;

    private Context mContext;
    private FileObjectQueue<ParcelableTask> mQueueDelegate;
    private Lock mPopLock = new ReentrantLock();
    private Object mQueueLock = new Object();

    private DataConnectivityTaskManager(FileObjectQueue<ParcelableTask> delegate, Context context) {
        super(delegate);
        mContext = context.getApplicationContext();
        mQueueDelegate = delegate;
    }

    public static DataConnectivityTaskManager getInstance(Context context) {
        if(sMe == null) {
            synchronized (DataConnectivityTaskManager.class) {
                if(sMe == null) {
                    FileObjectQueue<ParcelableTask> delegate = getDelegate(context);

                    // In the event that the file is blank/garbage
                    if(delegate == null) {
                        // A failed first attempt has already deleted the file, so this attempt
                        // starts with an empty queue and earlier tasks are gone.
                        delegate = getDelegate(context);
                    }

                    if(delegate == null) {
                        RwLog.e(TAG, "unrecoverable error loading tape queue");
                        // Callers get null when even a fresh file cannot be opened.
                        return null;
                    }

                    sMe = new DataConnectivityTaskManager(delegate, context);
                }
            }
        }
        return sMe;
    }

    private static FileObjectQueue<ParcelableTask> getDelegate(Context context) {
        FileObjectQueue.Converter<ParcelableTask> converter
                = new ParcelableTaskConverter(context);

        File queueFile = UserProfileUtils.getDeviceFilesDir(context, "tape_task_queue");
        FileObjectQueue<ParcelableTask> queue = null;
        try {
            queue = new FileObjectQueue<ParcelableTask>(queueFile, converter);
        } catch (IOException e) {
            destroyWorkQueue(context, e);
        }
        return queue;
    }

    private static void destroyWorkQueue(Context context, Exception e) {
        synchronized (DataConnectivityTaskManager.class) {
            RwLog.e(TAG, "destroying the work queue due to an unrecoverable error", e);
            UserProfileUtils.getDeviceFilesDir(context, "tape_task_queue").delete();
        }
    }

    /**
     * The queue is closed under mQueueLock so no queue call touches the file while it is deleted.
     * Lock order is the class lock, then mQueueLock.
     */
    private void onUnrecoverableError(Exception e) {
        synchronized (DataConnectivityTaskManager.class) {
            synchronized (mQueueLock) {
                try { mQueueDelegate.close(); }
                catch (Exception ex) { RwLog.e(TAG, "unable to close queue", ex); }
            }
            destroyWorkQueue(mContext, e);
            sMe = null;
        }
    }

    @Override
    public void add(ParcelableTask pt) {
        requeue(pt);

        // A new task sets no stop marker: a wifi-only one runs if wifi is connected when it
        // reaches the head.
        doWork(null);
    }

    /** Puts a task back at the tail without posting a pass; the running pass posts the next. */
    private void requeue(ParcelableTask pt) {
        synchronized (mQueueLock) {
            super.add(pt);
        }
    }

    /**
     * Adds a task only if no other task in the queue matches specified task.
     * @param pt the task to be added
     * @return true if the task was added, false otherwise
     */
    public boolean addIfNoneExist(ParcelableTask pt) {
        synchronized (mQueueLock) {
            // Scanning and adding within one hold of the lock keeps two concurrent callers from
            // both adding matching tasks.
            List<ParcelableTask> tasks = mQueueDelegate.asList();
            boolean foundIt = false;
            for(ParcelableTask t : tasks) {
                if(pt.matches(t)) {
                    foundIt = true;
                    break;
                }
            }

            boolean added = false;
            if(!foundIt) {
                // add takes mQueueLock again, which is allowed because the monitor is reentrant.
                // It only posts work, so no task runs while the lock is held.
                add(pt);
                added = true;
            }

            return added;
        }
    }

    @Override
    public ParcelableTask peek() {
        synchronized (mQueueLock) {
            return super.peek();
        }
    }

    @Override
    public void remove() {
        synchronized (mQueueLock) {
            super.remove();
        }
    }

    public void onDataConnectivity() {
        doWork(null);
    }

    private void doWork(final ParcelableTask firstWifiTask) {
        // Without connectivity nothing is posted; onDataConnectivity restarts processing.
        if(NetworkUtils.hasDataConnectivity(mContext)) {
            BackgroundThreadPool.getInstance().postRunnable(new Runnable() {
                @Override
                public void run() {
                    // Several passes may be posted at once; mPopLock lets only one of them peek,
                    // execute and remove at a time.
                    mPopLock.lock();
                    ParcelableTask wifiTask = firstWifiTask;
                    final boolean[] requeued = {false};
                    try {
                        ParcelableTask pt = null;
                        try {
                            pt = peek();
                        } catch (Exception e) {
                            // An unreadable head discards the whole queue file and the instance,
                            // and this pass stops.
                            onUnrecoverableError(e);
                            return;
                        }

                        if(pt != null) {
                            boolean addToQueue = false;
                            // A wifi-only head with no wifi is rotated to the tail; the first
                            // one rotated is kept as the marker, so later passes run each other
                            // task once instead of spinning on it.
                            if(pt.wifiOnly() && !pt.equals(firstWifiTask)) {
                                if(!RwWifiManager.isWifiConnected(mContext)) {
                                    addToQueue = true;
                                    if (wifiTask == null) {
                                        wifiTask = pt;
                                    }
                                    remove();
                                    requeue(pt);
                                }
                            }

                            if(!addToQueue) {
                                // equals compares ids, so the rotated task is recognized after
                                // being re-read from the file. equals(null) is false.
                                if (!pt.equals(firstWifiTask)) {
                                    final ParcelableTask finalPt = pt;
                                    // The callbacks remove the current head, so execute must
                                    // report before the lock is released. BroadcastIntentTask
                                    // reports synchronously.
                                    pt.execute(new ParcelableTask.Callback() {
                                        @Override
                                        public Context getContext() {
                                            return mContext;
                                        }

                                        @Override
                                        public void onSuccess() {
                                            remove();
                                        }

                                        @Override
                                        public void onFailure(boolean retry) {
                                            RwLog.w(TAG, "pt: " + finalPt + " failed to execute. requeue: " + retry);
                                            remove();
                                            if (retry) {
                                                // A retried task goes to the tail and, like a
                                                // rotated one, ends the passes when back at the
                                                // head, until the next add or connectivity.
                                                requeue(finalPt);
                                                requeued[0] = true;
                                            }
                                        }
                                    });
                                    if (requeued[0] && wifiTask == null) {
                                        wifiTask = pt;
                                    }
                                } else {
                                    // the requeued wifi-only task is back at the head; stop here
                                    return;
                                }
                            }
                        }
                    } finally {
                        mPopLock.unlock();
                    }

                    // The marker is carried forward; if the rotated task is the only entry, the
                    // next pass stops at it.
                    if (mQueueDelegate.size() > 0) {
                        doWork(wifiTask);
                    }
                }
            });
        }
    }
}
