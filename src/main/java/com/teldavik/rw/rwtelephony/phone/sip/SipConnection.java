/*
 * Wraps one SIP audio call for a SipCall. The listener maps SIP session states to call states and
 * SIP error codes to disconnect causes, and every way a call can end goes through the private
 * onCallEnded. Dial, answer, hold, unhold, mute, hang up and separate go to the SIP call with
 * fixed timeouts, and changes from listener events are made under the shared phone lock. If the
 * peer stops answering during a call, a disconnect is marked pending instead of ending the call,
 * and resetPendingDisconnect later ends it as a lost signal.
 */
package com.teldavik.rw.rwtelephony.phone.sip;

import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.DisconnectCause;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.State;
import com.teldavik.rw.rtp.group.AudioGroup;
import com.teldavik.rw.rwtelephony.phone.CallStateException;
import com.teldavik.rw.rwtelephony.phone.ConnectionBase;
import com.teldavik.rw.sip.SipAudioCall;
import com.teldavik.rw.sip.SipErrorCode;
import com.teldavik.rw.sip.SipException;
import com.teldavik.rw.sip.SipProfile;
import com.teldavik.rw.sip.SipSession;

/**
 * A connection over one SIP audio call; its state follows the call's events.
 */
public class SipConnection extends ConnectionBase<SipCall> {
    /**
     * Timeouts passed as they are to the SIP audio call's make, answer, hold and continue
     * requests.
     */
    private static final int TIMEOUT_MAKE_CALL = 15;
    private static final int TIMEOUT_ANSWER_CALL = 8;
    private static final int TIMEOUT_HOLD_CALL = 15;

    private final Object mLock;
    private final SipProfile mPeer;
    private SipAudioCall mSipAudioCall;

    final SipAudioCall.Listener mListener = new SipAudioCall.Listener() {
        @Override
        public void onChanged(SipAudioCall call) {
            synchronized (mLock) {
                // A session state stateOf does not map yields the current state, so an event that
                // changes nothing returns early.
                int newState = stateOf(call);
                if (newState == mState) {
                    return;
                }
                if (newState == State.INCOMING) {
                    // While incoming, the connection copies its call's state, which
                    // initIncomingCall set to INCOMING or WAITING.
                    setState(mOwner.getState());
                } else {
                    SipPhone phone = mOwner.getSipPhone();
                    // An answered ringing call becomes the foreground call; a waiting one puts
                    // the active call on hold first.
                    if (mOwner == phone.getRingingCall()) {
                        if (mOwner.getState() == State.WAITING) {
                            try {
                                phone.switchHoldingAndActive();
                            } catch (CallStateException e) {
                                SipConnection.this.onCallEnded(DisconnectCause.LOCAL);
                                return;
                            }
                        }
                        // The swap comes before setState, so the owner is already in the
                        // foreground when it hears about the change below.
                        phone.getForegroundCall().switchWith(mOwner);
                    }
                    setState(newState);
                }
                // The owner hears about every state change that gets past the early return.
                mOwner.onConnectionStateChanged(SipConnection.this);
            }
        }

        @Override
        public void onCallEstablished(SipAudioCall call) {
            onChanged(call);
            // Audio starts only if onChanged left the connection ACTIVE; a call that comes up on
            // hold starts no audio here.
            if (mState == State.ACTIVE) {
                call.startAudio();
                mOwner.setAudioGroupMode();
            }
        }

        @Override
        public void onCallEnded(SipAudioCall call) {
            // A call that ends while still ringing counts as missed; any other end is normal.
            SipConnection.this.onCallEnded(mState == State.INCOMING || mState == State.WAITING
                    ? DisconnectCause.INCOMING_MISSED : DisconnectCause.NORMAL);
        }

        @Override
        public void onCallBusy(SipAudioCall call) {
            SipConnection.this.onCallEnded(DisconnectCause.BUSY);
        }

        @Override
        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
            log("onError: " + SipErrorCode.toString(errorCode) + " " + errorMessage);
            int cause;
            switch (errorCode) {
                case SipErrorCode.PEER_NOT_REACHABLE:
                    // During a call the peer may come back: wait for it rather than ending now.
                    if (mState == State.ACTIVE || mState == State.HOLDING) {
                        // Only the first unreachable error marks the disconnect as pending, and no
                        // error ends the call while it stays pending.
                        if (!mDisconnectPending) {
                            setPendingDisconnect();
                        }
                        return;
                    }
                    cause = DisconnectCause.NUMBER_UNREACHABLE;
                    break;
                case SipErrorCode.SERVER_UNREACHABLE:
                    cause = DisconnectCause.SERVER_UNREACHABLE;
                    break;
                case SipErrorCode.INVALID_REMOTE_URI:
                    cause = DisconnectCause.INVALID_NUMBER;
                    break;
                case SipErrorCode.INVALID_CREDENTIALS:
                    cause = DisconnectCause.INVALID_CREDENTIALS;
                    break;
                case SipErrorCode.CROSS_DOMAIN_AUTHENTICATION:
                    cause = DisconnectCause.OUT_OF_NETWORK;
                    break;
                case SipErrorCode.SERVER_ERROR:
                    cause = DisconnectCause.SERVER_ERROR;
                    break;
                case SipErrorCode.TIME_OUT:
                // Both timeout codes map to TIMED_OUT.
                case SipErrorCode.TRANSACTION_TERMINTED:
                    cause = DisconnectCause.TIMED_OUT;
                    break;
                case SipErrorCode.DATA_CONNECTION_LOST:
                    cause = DisconnectCause.LOST_SIGNAL;
                    break;
                default:
                    cause = DisconnectCause.ERROR_UNSPECIFIED;
            }
            SipConnection.this.onCallEnded(cause);
        }
    };

    public SipConnection(SipCall owner, Object lock, SipProfile peer, String number) {
        super(number);
        mOwner = owner;
        mLock = lock;
        mPeer = peer;
        mOriginalNumber = number;
        // Each connection gets its id when it is built.
        generateNewId();
    }

    private int stateOf(SipAudioCall call) {
        switch (call.getState()) {
            case SipSession.State.INCOMING_CALL:
            case SipSession.State.INCOMING_CALL_ANSWERING:
                return State.INCOMING;
            case SipSession.State.OUTGOING_CALL:
                return State.DIALING;
            case SipSession.State.OUTGOING_CALL_RING_BACK:
                return State.ALERTING;
            case SipSession.State.OUTGOING_CALL_CANCELING:
            case SipSession.State.ENDING_CALL:
                return State.DISCONNECTING;
            case SipSession.State.IN_CALL:
                // IN_CALL splits by the hold flag: a held call maps to HOLDING, otherwise ACTIVE.
                return call.isOnHold() ? State.HOLDING : State.ACTIVE;
            default:
                return mState;
        }
    }

    void initIncomingCall(SipAudioCall call, int newState) {
        mIncoming = true;
        setState(newState);
        mSipAudioCall = call;
        // The listener is attached only after the state and the call are stored, so its first
        // event sees them.
        call.setListener(mListener);
    }

    @Override
    public void dial() throws CallStateException {
        setState(State.DIALING);
        // The connection is DIALING before the SIP call exists; the call that makeAudioCall
        // returns is kept for every later action.
        mSipAudioCall = mOwner.getSipPhone().makeAudioCall(mPeer, TIMEOUT_MAKE_CALL, mListener);
    }

    @Override
    public void acceptCall() throws CallStateException {
        try {
            mSipAudioCall.answerCall(TIMEOUT_ANSWER_CALL);
        } catch (SipException e) {
            throw new CallStateException("acceptCall: " + e);
        }
    }

    @Override
    public void hold() throws CallStateException {
        setState(State.HOLDING);
        try {
            mSipAudioCall.holdCall(TIMEOUT_HOLD_CALL);
        } catch (SipException e) {
            throw new CallStateException("hold: " + e);
        }
    }

    /**
     * Resumes the call, in the given audio group when there is one (a conference).
     */
    void unhold(AudioGroup group) throws CallStateException {
        try {
            mSipAudioCall.continueCall(TIMEOUT_HOLD_CALL);
            // The group is changed only when one is given and differs from the call's current
            // group.
            if (group != null && group != mSipAudioCall.getAudioGroup()) {
                mSipAudioCall.setAudioGroup(group);
            }
        } catch (SipException e) {
            throw new CallStateException("unhold: " + e);
        }
        // ACTIVE is set only after the SIP requests succeed; on a SipException the state is left
        // as it was.
        setState(State.ACTIVE);
    }

    AudioGroup getAudioGroup() {
        return mSipAudioCall == null ? null : mSipAudioCall.getAudioGroup();
    }

    @Override
    public boolean getMute() {
        // With no SIP call yet, the connection reports not muted.
        return mSipAudioCall != null && mSipAudioCall.isMuted();
    }

    @Override
    public void setMute(boolean enable) {
        // toggleMute runs only when the current mute differs from the one asked for, so repeated
        // calls keep the same result.
        if (mSipAudioCall != null && enable != mSipAudioCall.isMuted()) {
            mSipAudioCall.toggleMute();
        }
    }

    /**
     * Ends the call: a given cause wins, else a ringing call counts as rejected and any other as
     * ended here.
     */
    @Override
    public void hangup(int disconnectCause) throws CallStateException {
        synchronized (mLock) {
            // Hanging up a connection that is no longer alive does nothing.
            if (!isAlive()) {
                return;
            }
            // A nonzero cause is used as given. With 0, a WAITING connection gets
            // INCOMING_REJECTED and an ACTIVE one gets LOCAL.
            int cause = disconnectCause != 0 ? disconnectCause
                    : (mState == State.INCOMING || mState == State.WAITING)
                    ? DisconnectCause.INCOMING_REJECTED : DisconnectCause.LOCAL;
            try {
                if (mSipAudioCall != null) {
                    // The listener is removed before endCall, so the end event cannot run
                    // onCallEnded a second time with another cause.
                    mSipAudioCall.setListener(null);
                    mSipAudioCall.endCall();
                }
            } catch (SipException e) {
                throw new CallStateException("hangup: " + e);
            } finally {
                // In finally, so the connection is ended locally even when endCall throws.
                onCallEnded(cause);
            }
        }
    }

    /**
     * Moves this connection out of the conference into the idle background call, in its own audio
     * group, and holds it there.
     */
    @Override
    public void separate() throws CallStateException {
        synchronized (mLock) {
            SipCall bg = mOwner.getSipPhone().getBackgroundCall();
            // Separating needs an idle background call to receive the connection.
            if (bg.getState() != State.IDLE) {
                throw new CallStateException("cannot separate into a busy background call");
            }
            // a group of its own, made as every call's group is, with the key the call offered
            mSipAudioCall.setAudioGroup(null);
            mSipAudioCall.startAudio();
            bg.add(this);
            bg.hold();
        }
    }

    /**
     * A pending disconnect ends as a lost signal, and the SIP call is let go.
     */
    @Override
    public void resetPendingDisconnect() {
        // Read before super.resetPendingDisconnect, which may clear the flag, so the cause and
        // close() follow what was pending on entry.
        boolean pending = mDisconnectPending;
        if (pending) {
            setDisconnectCause(DisconnectCause.LOST_SIGNAL);
        }
        super.resetPendingDisconnect();
        if (pending && mSipAudioCall != null) {
            mSipAudioCall.close();
        }
    }

    private void onCallEnded(int cause) {
        synchronized (mLock) {
            // Ending twice has no effect, because hangup and the listener can both get here.
            if (mState == State.DISCONNECTED) {
                return;
            }
            if (mDisconnectPending) {
                mDisconnectPending = false;
                // The scheduled pending-disconnect runnable is cancelled so it does not fire for a
                // call that is already over.
                mOwner.getSipPhone().removeRunnable(mDisconnectRunnable);
            }
            setDisconnectCause(cause);
            if (mSipAudioCall != null) {
                mSipAudioCall.close();
            }
            setState(State.DISCONNECTED);
            // The owner is told last, after the cause, the closed SIP call and DISCONNECTED are
            // all in place.
            mOwner.onConnectionEnded(this);
        }
    }
}
