/*
 * Keeps one connection's state, timestamps and disconnect cause, and hands a ConnectionInterop
 * snapshot of them to the owning call after each state change and owner change. Subclasses supply
 * the signalling (dial, accept, hold, hangup, mute) and drive setState, which records connect,
 * hold and disconnect times before storing the new state and calling onUpdate. The owner must be
 * set through changeOwner before setState, getParcelable or the pending-disconnect methods run,
 * since each of them reaches the owner. A pending disconnect posts a timer on the owner's phone
 * whose expiry calls resetPendingDisconnect.
 */
package com.teldavik.rw.rwtelephony.phone;

import android.os.SystemClock;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.DisconnectCause;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.State;
import com.teldavik.rw.internal.telephony.interop.phone.ConnectionInterop;
import com.teldavik.rw.rwtelephony.RwTelephonyUtils;

import java.util.concurrent.TimeUnit;

/**
 * {@hide}
 */
public abstract class ConnectionBase<CallType extends CallBase> {

	protected static final boolean DBG = true;
	private static final boolean VDBG = false;
	
	private static final String TAG = ConnectionBase.class.getSimpleName();
	/**
	 * 30000 ms, the delay before PendingResetTimeout forces a pending disconnect.
	 */
	private static final long PENDING_DISCONNECT_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

	protected CallType mOwner;
	/**
	 * Stays 0 until generateNewId takes an id from the owner's phone; log lines and snapshots use
	 * it.
	 */
	protected int mId;

	public long mCreateTime; // set on construction
	public long mConnectTime; // set on connect
	public long mDisconnectTime; // set on disconnect
	/**
	 * Taken from SystemClock.elapsedRealtime rather than the wall clock, so durations are not
	 * affected by clock changes; 0 means the connection never reached state ACTIVE.
	 */
	public long mConnectTimeReal;
	/**
	 * -1 while the duration is still running; fixed when the connection enters state DISCONNECTED.
	 */
	public long mDuration = -1;
	/**
	 * elapsedRealtime at the latest entry into state HOLDING; 0 if the connection was never held.
	 */
	public long mHoldingStartTime;
	public int mDisconnectCause = DisconnectCause.NOT_DISCONNECTED;
	protected int mState = State.IDLE;
	protected boolean mIncoming = false;
	/**
	 * True between setPendingDisconnect and resetPendingDisconnect, and copied into each snapshot.
	 */
	protected boolean mDisconnectPending = false;
	protected Runnable mDisconnectRunnable;
	protected String mOriginalNumber;

	public ConnectionBase(String dialString) {
		if (DBG) log("ctor dialString=" + dialString);
		mCreateTime = System.currentTimeMillis();
	}

	public abstract void acceptCall() throws CallStateException;

	public int getDisconnectCause() {
		return mDisconnectCause;
	}

	public void setDisconnectCause(int cause) {
		if (DBG) log("setDisconnectCause: " + mDisconnectCause + " -> " + cause);
		mDisconnectCause = cause;
	}

	/**
	 * Returns 0 before the first ACTIVE state, the running time while mDuration is negative, and
	 * the stored value afterwards. Example: connected at elapsedRealtime 10000 and queried at
	 * 25000, it returns 15000.
	 */
	public long getDurationMillis() {
		if (mConnectTimeReal == 0) {
			return 0;
		}
		if (mDuration < 0) {
			return SystemClock.elapsedRealtime() - mConnectTimeReal;
		}
		return mDuration;
	}

	public abstract void hold() throws CallStateException;
	public abstract void dial() throws CallStateException;

	protected void log(String msg) {
		RwLog.d(TAG, "Connection #" + mId + ": " + msg);
	}

	protected void loge(String msg, Throwable e) {
		if (e == null) {
			RwLog.e(TAG, "Connection #" + mId + ": " + msg);
		} else {
			RwLog.e(TAG, "Connection #" + mId + ": " + msg, e);
		}
	}

	public boolean isAlive() {
		return mState != State.IDLE && mState != State.DISCONNECTED &&
				mState != State.DISCONNECTING;
	}

	protected void setState(int state) {
		if (state != mState) {
			if (DBG) log("setState: " + RwTelephonyUtils.stateToString(mState) + " -> " +
					RwTelephonyUtils.stateToString(state));
			switch (state) {
			case State.ACTIVE:
				// Only the first entry into state ACTIVE records the connect time, so a later
				// return to state ACTIVE keeps the original.
				if (mConnectTime == 0) {
					mConnectTimeReal = SystemClock.elapsedRealtime();
					mConnectTime = System.currentTimeMillis();
				}
				break;
			case State.HOLDING:
				// Reset every time the connection enters state HOLDING.
				mHoldingStartTime = SystemClock.elapsedRealtime();
				break;
			case State.DISCONNECTED:
				// Runs while mDuration is still -1, so the live running time is what gets frozen
				// here.
				mDuration = getDurationMillis();
				mDisconnectTime = System.currentTimeMillis();
				break;
			default:
				break;
			}
			mState = state;
			onUpdate();
		}
	}
	
	public int getState() {
		return mState;
	}
	
	public boolean isIncoming() {
		return mIncoming;
	}
	
	public abstract boolean getMute();
	public abstract void setMute(final boolean enable);
	
	public abstract void hangup(final int disconnectCause) throws CallStateException;
	public abstract void separate() throws CallStateException;

	/**
	 * Builds a new snapshot on each call, so changing it leaves this connection untouched; the
	 * call type is read from the owner, which must already be set.
	 */
	public ConnectionInterop getParcelable() {
		ConnectionInterop result = new ConnectionInterop();
		result.mId = mId;
		result.mState = mState;
		result.mCallType = getCall().getCallType();
		result.mIncoming = mIncoming;
		result.mOriginalNumber = mOriginalNumber;
		result.mCreateTime = mCreateTime;
		result.mConnectTime = mConnectTime;
		result.mDisconnectTime = mDisconnectTime;
		result.mConnectTimeReal = mConnectTimeReal;
		result.mDuration = mDuration;
		result.mHoldingStartTime = mHoldingStartTime;
		result.mDisconnectCause = mDisconnectCause;
		result.mDisconnectPending = mDisconnectPending;
		return result;
	}

	/**
	 * Needs an owner whose phone hands out the id.
	 */
	public void generateNewId() {
		mId = mOwner.getPhone().getUniqueConnectionId();
	}
	
	public void onUpdate() {
		mOwner.onConnectionUpdated(getParcelable());
	}

	public CallType getCall() {
		return mOwner;
	}

	public int getId() {
		return mId;
	}

	/**
	 * Reports the pending state to the owner before posting the timeout on the owner's phone.
	 */
	public void setPendingDisconnect() {
		mDisconnectPending = true;
		mDisconnectRunnable = new PendingResetTimeout();
		onUpdate();
		// give ourselves a 30 second window to recover from the disconnect
		// condition.  if we don't, assume disconnect.
		mOwner.getPhone().postRunnable(mDisconnectRunnable, PENDING_DISCONNECT_TIMEOUT);
	}

	public void resetPendingDisconnect() {
		// Does nothing unless a disconnect is pending. Otherwise it cancels the timer and ends the
		// connection with state DISCONNECTED, whether it was reached by timeout or by a direct
		// call.
		if (mDisconnectPending) {
			// Cleared first so the snapshot sent by setState already reports no pending
			// disconnect.
			mDisconnectPending = false;
			mOwner.getPhone().removeRunnable(mDisconnectRunnable);
			setState(State.DISCONNECTED);
			mOwner.onConnectionEnded(this);
		}
	}

	/**
	 * Only moves the reference and reports to the new owner; removing the connection from the old
	 * call's list is done by CallBase.add.
	 */
	public void changeOwner(CallType owner) {
		mOwner = owner;
		onUpdate();
	}

	@Override
	public String toString() {
		return "Connection #" + mId + ": state=" + RwTelephonyUtils.stateToString(mState);
	}

	/**
	 * Posted by setPendingDisconnect; when it runs after the timeout it ends the connection
	 * through resetPendingDisconnect.
	 */
	private class PendingResetTimeout implements Runnable {

		@Override
		public void run() {
			loge("lost signal timer expired - forcing connection disconnect", null);
			resetPendingDisconnect();
		}
	}
}
