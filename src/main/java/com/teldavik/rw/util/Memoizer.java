package com.teldavik.rw.util;

import android.content.Context;

import com.teldavik.rw.RwLog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Memoizes expensive value retrievals, retrying until a value is available
 */
public class Memoizer<T> {
  protected static final String TAG = Memoizer.class.getSimpleName();

  protected FutureTask<T> mFuture;
  protected int mTries;
  protected long mWaitPeriod;
  protected TimeUnit mTimeUnit;
  protected Memo<T> mMemo;
  protected Context mContext;

  public Memoizer(
      Memo<T> memo, int tries, long waitPeriod, TimeUnit timeUnit, Context context) {
    mMemo = memo;
    mTries = tries;
    mWaitPeriod = waitPeriod;
    mTimeUnit = timeUnit;

    // A FutureTask runs only once, so getValue replaces a finished one to look the value up anew.
    mFuture = new FutureTask<>(new RetryCallable());
    mContext = context;
  }

  public T getValue() {
    if (mMemo.hasValue()) {
      try {
        return mMemo.getValue(mContext);
      } catch (UnacceptableValueException uave) {
        // no value yet, fall through to the retrying lookup
      }
    }

    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      // A lookup still running is joined; a finished one ran out of retries or its value left
      // the memo (a reset), so a new lookup starts.
      if (mFuture.isDone()) {
        mFuture = new FutureTask<>(new RetryCallable());
      }
      executor.submit(mFuture);
      // Allows one wait period per attempt: tries=3 with a 2 s wait gives 4 attempts and an 8 s
      // budget. On timeout, interruption or exhausted retries, the memo's default is returned.
      return mFuture.get((mTries + 1) * mWaitPeriod, mTimeUnit);
    } catch (InterruptedException e) {
      return mMemo.getDefaultValue(mContext);
    } catch (ExecutionException e) {
      return mMemo.getDefaultValue(mContext);
    } catch (TimeoutException e) {
      return mMemo.getDefaultValue(mContext);
    } finally {
      executor.shutdown();
    }
  }

  private class RetryCallable implements Callable<T> {
    @Override
    public T call() throws Exception {
      int retries = mTries;
      while (true) {
        try {
          RwLog.d(TAG, "getting value");
          T value = mMemo.getValue(mContext);
          RwLog.d(TAG, "got value -> " + value);
          return value;
        } catch (UnacceptableValueException e) {
          RwLog.d(TAG, "value not available");
          // With tries=0 there is a single attempt and no sleep.
          if (retries-- == 0) {
            RwLog.d(TAG, "out of retries");
            throw e;
          }
          RwLog.d(TAG, "sleeping @ " + System.currentTimeMillis());
          mTimeUnit.sleep(mWaitPeriod);
        }
      }
    }
  }

  protected static class UnacceptableValueException extends Exception {
  }
}
