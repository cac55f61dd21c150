/*
 * Holds one process-wide executor, created on the first getInstance call, that takes
 * fire-and-forget runnables or callables whose results come back as futures. Tasks queue behind up
 * to 12 core threads in a queue bounded at 4096; the pool grows toward 64 threads only once that
 * queue is full.
 */
package com.teldavik.rw;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundThreadPool {
    private static final String TAG = BackgroundThreadPool.class.getSimpleName();

    private ThreadPoolExecutor mThreadPool;
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed pool.
     */
    private static volatile BackgroundThreadPool sInstance;

    private BackgroundThreadPool() {
        // When the queue is full and all 64 threads are busy, the task is logged and AbortPolicy
        // then throws RejectedExecutionException to the caller.
        RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                RwLog.wtf(TAG,"Rejected runnable: "+ r.toString());
                super.rejectedExecution(r, executor);
            }
        };

        mThreadPool = new ThreadPoolExecutor(12, 64, 60, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(4096), rejectedExecutionHandler);
        // Core threads also exit after 60 idle seconds, so an idle pool ends up holding no
        // threads.
        mThreadPool.allowCoreThreadTimeOut(true);
    }

    public void postRunnable(Runnable r) {
        mThreadPool.execute(r);
    }

    public <T> Future<T> submit(Callable<T> c) {
        return mThreadPool.submit(c);
    }

    public static BackgroundThreadPool getInstance() {
        if (sInstance == null) {
            synchronized (BackgroundThreadPool.class) {
                if (sInstance == null) {
                    sInstance = new BackgroundThreadPool();
                }
            }
        }
        return sInstance;
    }
}
