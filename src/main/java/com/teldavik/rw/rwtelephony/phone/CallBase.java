package com.teldavik.rw.rwtelephony.phone;

import android.content.Context;
import android.media.AudioManager;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.DisconnectCause;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.State;
import com.teldavik.rw.internal.telephony.interop.phone.ConnectionInterop;
import com.teldavik.rw.rwtelephony.RwTelephonyUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@hide}
 */
public abstract class CallBase<C extends ConnectionBase> {

	protected static final boolean DBG = true;
	protected static final boolean VDBG = false;

	private static final String TAG = CallBase.class.getSimpleName();
	
	private PhoneBase mPhone;
	
	public int mCallType;
	public int mState = State.IDLE;
	public ArrayList<C> mConnections = new ArrayList<C>();
	/**
	 * Lock shared with the phone and passed in by it.
	 */
	protected Object mLock;
	
	public CallBase(final PhoneBase phone, int type, final Object phoneLock) {
		mPhone = phone;
		mCallType = type;
		mLock = phoneLock;
		// The initial state IDLE is reported as soon as the call exists.
		mPhone.notifyPreciseCallStateChanged(mCallType, mState, false);
	}

	public void reset() {
		if (DBG) log("reset");
		mConnections.clear();
		setState(State.IDLE);
	}
	
	/**
	 * Swaps call types with the given call.
	 */
	public void switchWith(CallBase that) {
		if (DBG) log("switchWith " + RwTelephonyUtils.callTypeToString(that.mCallType));
		synchronized (mLock) {
			// Types are swapped under the lock, but the notifications below run after it is
			// released, each with the call's new type.
			mPhone.switchCalls(mCallType, that.mCallType);
			int tmp = mCallType;
			mCallType = that.mCallType;
			that.mCallType = tmp;
		}
		mPhone.notifyPreciseCallStateChanged(mCallType, mState, false);
		mPhone.notifyPreciseCallStateChanged(that.mCallType, that.mState, false);
		mPhone.onConnectionsUpdated();
	}

	public abstract void merge(CallBase that) throws CallStateException;
	
	/**
	 * Returns the live list; the lock covers only reading the field.
	 */
	public List<C> getConnections() {
		synchronized (mLock) {
			return mConnections;
		}
	}
	
	public int getState() {
		return mState;
	}

	public boolean isIdle() {
		return !isAlive();
	}

	public boolean isAlive() {
		// IDLE, DISCONNECTED and DISCONNECTING count as not alive; DISCONNECTED is the state a
		// call gets once all its connections are disconnected.
		return mState != State.IDLE && mState != State.DISCONNECTED &&
				mState != State.DISCONNECTING;
	}

	public boolean isDialingOrAlerting() {
		return mState == State.DIALING || mState == State.ALERTING;
	}

	public boolean isRinging() {
		return mState == State.INCOMING || mState == State.WAITING;
	}

	public abstract ConnectionBase dial(String number) throws CallStateException;
	
	public void rejectCall() throws CallStateException {
		if (DBG) log("rejecting call");
		hangup(0);
	}

	public void acceptCall() throws CallStateException {
		if (DBG) log("accepting ringing call");
		if (this != mPhone.getRingingCall()) {
			throw new CallStateException("acceptCall() in a non-ringing call");
		}
		// Fails for an empty call and for a call with more than one connection.
		if (mConnections.size() != 1) {
			throw new CallStateException("acceptCall() in a conf call");
		}
		mConnections.get(0).acceptCall();
	}

	public boolean isSpeakerOn() {
		// Reads the device-wide speakerphone setting, not a per-call value.
		return ((AudioManager) mPhone.getContext().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
	}
	
	public abstract void hangup(final int disconnectCause) throws CallStateException;
	
	public void hold() throws CallStateException {
		if (DBG) log("hold");
		// The call reports HOLDING before its connections are held, so if one hold throws, the
		// later connections stay unheld.
		setState(State.HOLDING);
		for (C connection : mConnections) {
			connection.hold();
		}
	}
	public abstract void unhold() throws CallStateException;

	public void setMute(boolean muted) {
		if (DBG) log("setMute: muted=" + muted);
		for (C connection : mConnections) {
			connection.setMute(muted);
		}
	}
	
	public boolean getMute() {
		boolean mute = false;
		if (!mConnections.isEmpty()) {
			// The first connection's mute stands for the whole call; a call with no connections
			// reports false.
			mute = mConnections.get(0).getMute();
		}
		if (DBG) log("getMute: ret=" + mute);
		return mute;
	}
	
	public abstract void sendDtmf(final char c);

	public void add(C conn) {
		if (DBG) log("add " + conn);
		final CallBase call = conn.getCall();
		// Does nothing if the connection already belongs to this call. Otherwise it is moved from
		// its previous call, and changeOwner runs last so the published update carries this call's
		// type.
		if (call != this) {
			if (call != null) {
				call.mConnections.remove(conn);
			}
			mConnections.add(conn);
			conn.changeOwner(this);
		}
	}

	protected int convertDtmf(char c) {
		// '0'-'9' map to 0-9, '*' to 10, '#' to 11 and 'A'-'D' to 12-15. Lowercase letters and any
		// other char throw. For example, '#' gives 11.
		int code = (c - '0');
		if (code < 0 || code > 9) {
			switch (c) {
			case '*': code = 10; break;
			case '#': code = 11; break;
			case 'A': code = 12; break;
			case 'B': code = 13; break;
			case 'C': code = 14; break;
			case 'D': code = 15; break;
			default:
				throw new IllegalArgumentException("invalid DTMF char: " + (int) c);
			}
		}
		return code;
	}
	
	public void setState(int newState) {
		if (mState != newState) {
			if (DBG) log("setState: " + RwTelephonyUtils.stateToString(mState) + " -> " +
					RwTelephonyUtils.stateToString(newState) +
					" with " + mConnections.size() + " connections");
			// Runs before mState changes, so it still sees the old state.
			mPhone.onConnectionsUpdated();
			// ringback tone plays while alerting
			if (newState == State.ALERTING) {
				// State is set before startRingbackTone runs, so the phone already sees ALERTING.
				mState = newState;
				mPhone.startRingbackTone();
			} else if (mState == State.ALERTING) {
				mPhone.stopRingbackTone();
			}
			mState = newState;
			mPhone.notifyPreciseCallStateChanged(mCallType, newState, false);
			mPhone.updatePhoneState();
			mPhone.notifyPreciseCallStateChanged(mCallType, newState);
		}
	}

	protected void log(String s) {
		RwLog.d(TAG, RwTelephonyUtils.callTypeToString(mCallType) + ": " + s);
	}
	
	/**
	 * Removes disconnected connections; returns true if any were removed.
	 */
	boolean clearDisconnected() {
		boolean modified = false;
		for (Iterator<C> it = mConnections.iterator();
				it.hasNext();) {
			final C conn = it.next();
			// Connections in state DISCONNECTED are dropped.
			if (conn.getState() == State.DISCONNECTED) {
				modified = true;
				it.remove();
			}
		}
		// An empty call returns to state IDLE even when nothing was removed.
		if (mConnections.isEmpty()) {
			setState(State.IDLE);
		}
		return modified;
	}

	public int getCallType() {
		return mCallType;
	}

	public void onConnectionStateChanged(C conn) {
		if (DBG) log("onConnectionStateChanged: conn=" + conn);
		// While the call is in state ACTIVE, connection changes do not change the call's state.
		if (mState != State.ACTIVE) {
			setState(conn.getState());
		}
	}

	public void onConnectionEnded(C conn) {
		if (DBG) log("onConnectionEnded: conn=" + conn);
		
		boolean allConnectionsDisconnected = true;
		// When the call is already in state DISCONNECTED, the scan is skipped and the call is
		// treated as fully disconnected.
		if (mState != State.DISCONNECTED) {
			if (DBG) log("checking " + mConnections.size() + " connections to check if all are disconnected");
			for (ConnectionBase c : mConnections) {
				if (DBG) log("  - [" + c + "]");
				if (c.getState() != State.DISCONNECTED) {
					allConnectionsDisconnected = false;
					break;
				}
			}
		}

		// The disconnect is reported before the call state changes.
		mPhone.notifyDisconnect(conn.getParcelable());
		if (allConnectionsDisconnected) {
			// Every connection is disconnected, so the call is disconnected too.
			setState(State.DISCONNECTED);
		}

		// Remove disconnected connections from the calls
		mPhone.clearDisconnected();
	}

	public void onConnectionUpdated(final ConnectionInterop c) {
		mPhone.onConnectionUpdated(c);
	}
	
	boolean hasAliveConnections() {
		return isAlive() && !mConnections.isEmpty();
	}
	
	boolean areAllConnectionsOutgoing() {
		synchronized (mLock) {
			boolean result = true;
			for (C connection : mConnections) {
				// An empty call counts as all outgoing.
				result &= !connection.isIncoming();
			}
			return result;
		}
	}

	void fakeHangup() {
		synchronized (mLock) {
			for (C conn : mConnections) {
				// getParcelable returns a new copy, so only the reported snapshot is marked
				// DISCONNECTED with cause NORMAL; the connection's own state is unchanged.
				ConnectionInterop connectionInfo = conn.getParcelable();
				connectionInfo.mState = State.DISCONNECTED;
				connectionInfo.mDisconnectCause = DisconnectCause.NORMAL;
				mPhone.onConnectionUpdated(connectionInfo);
				mPhone.notifyDisconnect(connectionInfo);
			}
		}
	}

	void forceNotifyUnknownConnections() {
		for (ConnectionBase c : mConnections) {
			int oldId = c.mId;
			c.generateNewId();
			if (DBG) log("faked hangup for connection " + oldId + " remapped to " + c.mId);
		}
		// All ids are changed first, then one update runs, then each connection is reported as
		// unknown under its new id.
		mPhone.onConnectionsUpdated();
		for (ConnectionBase c : mConnections) {
			mPhone.notifyUnknownConnection(c.getParcelable());
		}
	}

	int numConnections() {
		return mConnections.size();
	}

	PhoneBase getPhone() {
		return mPhone;
	}
}
