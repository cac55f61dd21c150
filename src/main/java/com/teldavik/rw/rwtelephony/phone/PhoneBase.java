/*
 * Holds what a phone's three calls share and reports every change to the phone process through the
 * IPhoneService given at construction. Subclasses supply the calls, the dial step and the service
 * check. The operations here take mLock, check the call slots and then act on the CallBase
 * objects; connection lookups and lists walk the foreground, background and ringing calls in that
 * order. The phone state, the message-waiting count and the number overrides live here. Each
 * remote call catches RemoteException and only logs it, so a failure in the phone process is never
 * passed back to the caller.
 */
package com.teldavik.rw.rwtelephony.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.RwSettings;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants;
import com.teldavik.rw.internal.telephony.interop.phone.ConnectionInterop;
import com.teldavik.rw.internal.telephony.interop.phone.IPhoneService;
import com.teldavik.rw.rwtelephony.RwTelephonyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A phone with three call slots (foreground, background, ringing); every change of its calls and
 * connections is told to the phone process through its IPhoneService.
 */
public abstract class PhoneBase<C extends CallBase> {
    /**
     * Static and atomic, so ids are counted across every PhoneBase instance in the process, start
     * at 1, and no two threads get the same id.
     */
    private static final AtomicInteger sNextConnectionId = new AtomicInteger(1);

    /**
     * Taken from the runtime class, so log lines carry the concrete subclass's simple name.
     */
    protected final String TAG = getClass().getSimpleName();
    protected final Context mContext;
    /**
     * Bound to the main looper: anything given to postRunnable runs on the main thread, whichever
     * thread posted it.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Held by the operations that read or change the three calls, so a lookup never sees a slot in
     * the middle of a swap or merge.
     */
    protected final Object mLock = new Object();

    private final IPhoneService mPhoneService;
    /**
     * Starts at IDLE, so updatePhoneState reports only the first move away from idle and each
     * later change.
     */
    private int mPhoneState = RwInteropConstants.PhoneState.IDLE;
    private int mVoiceMessageCount;
    /**
     * Set through setLine1Number; null or empty means the settings value is used instead.
     */
    private String mLine1Override;
    private String mVoicemailOverride;

    public PhoneBase(Context context, IPhoneService phoneService) {
        mContext = context;
        mPhoneService = phoneService;
    }

    public abstract C getRingingCall();
    public abstract C getForegroundCall();
    public abstract C getBackgroundCall();
    public abstract boolean isInService();
    public abstract void switchCalls(int call1, int call2);
    public abstract void setEchoSuppressionEnabled(boolean enable);
    protected abstract boolean isDialAllowed();
    protected abstract int dialInternal(String dialString) throws CallStateException;

    public Context getContext() {
        return mContext;
    }

    /**
     * The isDialAllowed check runs before the subclass's dialInternal, whose return value is
     * passed straight back.
     */
    public int dial(String dialString) throws CallStateException {
        if (!isDialAllowed()) {
            throw new CallStateException("dial not allowed");
        }
        return dialInternal(dialString);
    }

    public void acceptCall() throws CallStateException {
        synchronized (mLock) {
            C ringing = getRingingCall();
            // Throws if the ringing call is not ringing, so answering with nothing incoming fails
            // rather than acting on an empty call.
            if (!ringing.isRinging()) {
                throw new CallStateException("phone not ringing");
            }
            // Always unmute when answering a new call.
            ringing.setMute(false);
            ringing.acceptCall();
        }
    }

    public void rejectCall() throws CallStateException {
        synchronized (mLock) {
            if (!getRingingCall().isRinging()) {
                throw new CallStateException("phone not ringing");
            }
            getRingingCall().rejectCall();
        }
    }

    public void switchHoldingAndActive() throws CallStateException {
        synchronized (mLock) {
            // After switchWith exchanges the two calls, whatever is now in the background is held
            // and whatever is now in front is resumed. The isAlive checks skip an empty slot: with
            // only an active call, the swap leaves the foreground empty, so only hold() runs.
            getForegroundCall().switchWith(getBackgroundCall());
            if (getBackgroundCall().isAlive()) {
                getBackgroundCall().hold();
            }
            if (getForegroundCall().isAlive()) {
                getForegroundCall().unhold();
            }
        }
    }

    /**
     * A CDMA flash answers a waiting call, else swaps the active and held calls.
     */
    public void emulateCdmaFlashCommand() throws CallStateException {
        // No lock is taken here because acceptCall and switchHoldingAndActive each take mLock
        // themselves.
        if (getRingingCall().isRinging()) {
            acceptCall();
        } else {
            switchHoldingAndActive();
        }
    }

    public void conference() throws CallStateException {
        synchronized (mLock) {
            C fg = getForegroundCall();
            C bg = getBackgroundCall();
            // Merging needs exactly this pair: foreground ACTIVE and background HOLDING. Any other
            // pair, such as two held calls, throws before merge is called.
            if (fg.getState() != RwInteropConstants.State.ACTIVE
                    || bg.getState() != RwInteropConstants.State.HOLDING) {
                throw new CallStateException("conference needs an active and a held call");
            }
            fg.merge(bg);
        }
    }

    public void hangupConnection(int connectionId, int reason) throws CallStateException {
        // findConnection throws CallStateException for an unknown id, so this and the two methods
        // below fail the same way when the connection is gone.
        findConnection(connectionId).hangup(reason);
    }

    public void separateConnection(int connectionId) throws CallStateException {
        findConnection(connectionId).separate();
    }

    public void resetPendingDisconnect(int connectionId) throws CallStateException {
        findConnection(connectionId).resetPendingDisconnect();
    }

    /**
     * Searches foreground, background, then ringing, and returns the first connection whose id
     * matches. The throw sits after the locked block, so the lock is already released when it
     * fails.
     */
    private ConnectionBase findConnection(int connectionId) throws CallStateException {
        synchronized (mLock) {
            for (CallBase call : calls()) {
                for (Object c : call.getConnections()) {
                    // getConnections is used untyped here, so each element is cast to
                    // ConnectionBase.
                    if (((ConnectionBase) c).getId() == connectionId) {
                        return (ConnectionBase) c;
                    }
                }
            }
        }
        throw new CallStateException("no connection " + connectionId);
    }

    private List<CallBase> calls() {
        // A new list on each call, in a fixed order that sets both the search order of
        // findConnection and the order of the list sent to the phone process.
        List<CallBase> calls = new ArrayList<CallBase>();
        calls.add(getForegroundCall());
        calls.add(getBackgroundCall());
        calls.add(getRingingCall());
        return calls;
    }

    public void sendDtmf(char c) {
        C fg = getForegroundCall();
        // DTMF goes only to an ACTIVE foreground call; in any other state the digit is logged and
        // dropped.
        if (fg.getState() != RwInteropConstants.State.ACTIVE) {
            loge("sendDtmf without an active call");
            return;
        }
        try {
            fg.sendDtmf(c);
        } catch (IllegalArgumentException e) {
            // The call's IllegalArgumentException is caught and logged, so a digit it rejects
            // never reaches the caller.
            loge("sendDtmf", e);
        }
    }

    public void setMute(boolean muted) {
        synchronized (mLock) {
            // Mute is set on the foreground call only; a held or ringing call keeps its own
            // setting.
            getForegroundCall().setMute(muted);
        }
    }

    public boolean getMute() {
        return getForegroundCall().getMute();
    }

    public List<ConnectionInterop> getConnectionsParcelable() {
        List<ConnectionInterop> result = new ArrayList<ConnectionInterop>();
        // The list is a snapshot built under the lock; onConnectionsUpdated hands it over after
        // the lock is gone.
        synchronized (mLock) {
            for (CallBase call : calls()) {
                for (Object c : call.getConnections()) {
                    result.add(((ConnectionBase) c).getParcelable());
                }
            }
        }
        return result;
    }

    public void clearDisconnected() {
        clearDisconnected(true);
    }

    /**
     * Drops the disconnected connections of all three calls; with notify, a removal is told to the
     * phone process as a new connection list.
     */
    public void clearDisconnected(boolean notify) {
        boolean modified = false;
        synchronized (mLock) {
            for (CallBase call : calls()) {
                // The non-short-circuit |= still runs clearDisconnected on all three calls after
                // the first one reports a removal.
                modified |= call.clearDisconnected();
            }
            // The phone state is recomputed even when nothing was removed, and inside the lock, so
            // it reflects the slots just cleared.
            updatePhoneState();
        }
        // The connection list goes out only when a connection was actually removed and notify is
        // set, and outside the lock.
        if (notify && modified) {
            onConnectionsUpdated();
        }
    }

    public int getUniqueConnectionId() {
        return sNextConnectionId.getAndIncrement();
    }

    public void notifyPreciseCallStateChanged(int callType, int state) {
        notifyPreciseCallStateChanged(callType, state, true);
    }

    public void notifyPreciseCallStateChanged(int callType, int state, boolean notify) {
        try {
            mPhoneService.notifyPreciseCallStateChanged(callType, state, notify);
        } catch (RemoteException e) {
            loge("notifyPreciseCallStateChanged", e);
        }
    }

    /**
     * Ringing while the ringing call rings, off-hook while another call is alive, else idle; told
     * only on change.
     */
    public void updatePhoneState() {
        int state;
        // Ringing wins over everything: a ringing call with an active foreground call gives
        // RINGING. With nothing ringing, both other calls idle gives IDLE; an active or held call
        // gives OFFHOOK.
        if (getRingingCall().isRinging()) {
            state = RwInteropConstants.PhoneState.RINGING;
        } else if (getForegroundCall().isIdle() && getBackgroundCall().isIdle()) {
            state = RwInteropConstants.PhoneState.IDLE;
        } else {
            state = RwInteropConstants.PhoneState.OFFHOOK;
        }
        // mPhoneState changes before the remote call, so a failed notification is not retried on
        // the next update with the same state.
        if (state != mPhoneState) {
            mPhoneState = state;
            try {
                mPhoneService.notifyPhoneStateChanged(state);
            } catch (RemoteException e) {
                loge("notifyPhoneStateChanged", e);
            }
        }
    }

    public void onConnectionsUpdated() {
        try {
            // Sends the whole connection list, while onConnectionUpdated below sends a single
            // connection.
            mPhoneService.onConnectionsUpdated(getConnectionsParcelable());
        } catch (RemoteException e) {
            loge("onConnectionsUpdated", e);
        }
    }

    public void onConnectionUpdated(ConnectionInterop c) {
        try {
            mPhoneService.onConnectionUpdated(c);
        } catch (RemoteException e) {
            loge("onConnectionUpdated", e);
        }
    }

    public void notifyDisconnect(ConnectionInterop c) {
        try {
            mPhoneService.notifyDisconnect(c);
        } catch (RemoteException e) {
            loge("notifyDisconnect", e);
        }
    }

    public void notifyUnknownConnection(ConnectionInterop c) {
        try {
            mPhoneService.notifyUnknownConnection(c);
        } catch (RemoteException e) {
            loge("notifyUnknownConnection", e);
        }
    }

    public void startRingbackTone() {
        notifyRingbackTone(true);
    }

    public void stopRingbackTone() {
        notifyRingbackTone(false);
    }

    private void notifyRingbackTone(boolean playing) {
        try {
            mPhoneService.notifyRingbackTone(playing);
        } catch (RemoteException e) {
            loge("notifyRingbackTone", e);
        }
    }

    public void postRunnable(Runnable r) {
        mHandler.post(r);
    }

    public void postRunnable(Runnable r, long delayMillis) {
        mHandler.postDelayed(r, delayMillis);
    }

    public void removeRunnable(Runnable r) {
        // Cancels a runnable not yet run on the main-thread handler; a runnable that has already
        // started is not affected.
        mHandler.removeCallbacks(r);
    }

    public int getVoiceMessageCount() {
        return mVoiceMessageCount;
    }

    public boolean getMessageWaitingIndicator() {
        // True for any nonzero count, a negative one included.
        return mVoiceMessageCount != 0;
    }

    public void setVoiceMessageCount(int count) {
        // The count is stored and told to the phone process every time, even when it is unchanged.
        mVoiceMessageCount = count;
        try {
            mPhoneService.notifyMessageWaitingChanged(count);
        } catch (RemoteException e) {
            loge("notifyMessageWaitingChanged", e);
        }
    }

    /**
     * The override when one is set, else the settings document's VoIP number.
     */
    public String getLine1Number() {
        // The settings object can be null, and then a phone with no override has no number.
        RwSettings rws = RwTelephonyApplication.getRwSettings();
        // TextUtils.isEmpty treats "" like null, so an empty override also falls back to settings.
        return !TextUtils.isEmpty(mLine1Override) ? mLine1Override
                : (rws != null ? rws.getVoipNumber() : null);
    }

    public void setLine1Number(String number) {
        mLine1Override = number;
    }

    /**
     * The override when one is set, else the settings document's voicemail access number.
     */
    public String getVoicemailNumber() {
        RwSettings rws = RwTelephonyApplication.getRwSettings();
        return !TextUtils.isEmpty(mVoicemailOverride) ? mVoicemailOverride
                : (rws != null ? rws.getVoicemailAccessNumber() : null);
    }

    public void setVoicemailNumber(String number) {
        mVoicemailOverride = number;
    }

    protected void log(String s) {
        RwLog.d(TAG, s);
    }

    protected void loge(String s) {
        RwLog.e(TAG, s);
    }

    protected void loge(String s, Throwable e) {
        RwLog.e(TAG, s, e);
    }
}
