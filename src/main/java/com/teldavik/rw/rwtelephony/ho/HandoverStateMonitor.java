/*
 * Runs the handover state machine on an Android Handler. Binder callbacks wrap each cookie in a
 * Connection, Phone or CdmaCallWaitingNotification and post it as a message, and handleMessage
 * passes it to the current State object, whose defaults forward events to ProxyController.
 * Subclasses such as InitState and WaitForDisconnect override those callbacks and call changeState
 * to move on. A handover pairs the call being replaced with a ringing call: startHandover posts
 * the start event, doHandover hangs up the first and answers the second, and
 * notifyHandoverCompleted clears the pair, drains queued calls and broadcasts the result.
 */
package com.teldavik.rw.rwtelephony.ho;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.teldavik.rw.IntentDispatcher;
import com.teldavik.rw.RwLog;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants;
import com.teldavik.rw.internal.telephony.interop.cookie.CallWaitingCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.ConnectionCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.PhoneCookie;
import com.teldavik.rw.internal.telephony.interop.proxy.IHandoverMonitor;
import com.teldavik.rw.rwtelephony.RwTelephonyApplication;
import com.teldavik.rw.rwtelephony.RwTelephonyHas;
import com.teldavik.rw.rwtelephony.RwTelephonyService;
import com.teldavik.rw.rwtelephony.ho.interop.CdmaCallWaitingNotification;
import com.teldavik.rw.rwtelephony.ho.interop.Connection;
import com.teldavik.rw.rwtelephony.ho.interop.Phone;
import com.teldavik.rw.rwtelephony.ho.interop.ProxyController;

import java.util.ArrayList;
import java.util.List;

public class HandoverStateMonitor extends Handler {
    /**
     * Delay in milliseconds, so a lost-signal disconnect waits 15 seconds for the handover call
     * before the expiry event reaches the current state.
     */
    private static final int WAIT_FOR_HO_CALL_TIMER_VALUE = 15000;

    // message id
    private static final int EVENT_START_HANDOVER = 103;
    private static final int EVENT_HO_CALL_TIMER_EXPIRED = 104;
    private static final int EVENT_NEW_RINGING_CONNECTION = 105;
    private static final int EVENT_DISCONNECT = 106;
    private static final int EVENT_PRECISE_CALL_STATE_CHANGED = 107;
    private static final int EVENT_INCOMING_RING = 108;
    private static final int EVENT_CALL_WAITING = 109;

    static final String EXTRA_AUTO_ANSWER_END_ACTIVE =
            "android.phone.extra.AUTO_ANSWER_END_ACTIVE";

    // keys for incoming call extras bundle
    static final String EXTRA_IS_REPUBLIC_PHONE = "android.phone.extra.IS_REPUBLIC_PHONE";
    static final String EXTRA_ACTIVE_CALL_ADDRESS = "android.phone.extra.ACTIVE_CALL_ADDRESS";

    // extra for handover hangup reject calls
    static final String EXTRA_REJECT_CALL = "android.phone.extra.REJECT_CALL";
    static final String EXTRA_HANGUP_CALLS = "android.phone.extra.EXTRA_HANGUP_CALLS";

    // Incoming SIP call extras and permission
    static final String ACTION_NEW_SYSTEM_INCOMING_CALL =
            "com.teldavik.rw.NEW_SYSTEM_INCOMING_CALL";
    static final String SYSTEM_INCOMING_PERMISSION =
            "com.teldavik.rw.RW_APP_PERMISSION";
    /**
     * Same permission string as SYSTEM_INCOMING_PERMISSION; receivers of the handover result
     * broadcast must hold it.
     */
    static final String HANDOVER_PERMISSION = "com.teldavik.rw.RW_APP_PERMISSION";


    static final String EXTRA_SIP_HANGUP_RESPONSE = "android.phone.extra.SIP_HANGUP_RESPONSE";
    static final String EXTRA_REVERSE_HORSESHOE = "android.phone.extra.REVERSE_HORSESHOE";
    static final String EXTRA_ACTIVE_BG_CALL_ADDRESSES = "com.android.phone.EXTRA_ACTIVE_BG_CALL_ADDRESSES";
    static final String EXTRA_ACTIVE_FG_CALL_ADDRESSES = "com.android.phone.EXTRA_ACTIVE_FG_CALL_ADDRESSES";
    // Handover extras
    public static final String EXTRA_HANDOVER_STATUS_SUCCESS = "com.android.phone.EXTRA_HANDOVER_STATUS_SUCCESS";

    // Actions
    public static final String ACTION_VOIP_HANDOVER_COMPLETED =
            "com.teldavik.rw.VOIP_HANDOVER_COMPLETED";
    public static final String ACTION_CONNECTION_DISCONNECTED =
            "com.teldavik.rw.rwtelephony.CONNECTION_DISCONNECTED";
    /**
     * Passed to ProxyController.hangupActiveCall when doHandover ends the replaced call.
     */
    private static final int HANDOVER_HANGUP_CODE = 380;

    private static final String TAG = HandoverStateMonitor.class.getSimpleName();
    /**
     * Holds the call being replaced (first) and the ringing call that takes over (second).
     * doHandover and notifyHandoverCompleted read it directly, so it must be set before the start
     * event runs. The binder's isHandoverInProgress reports whether it is non-null.
     */
    Pair<Connection, Connection> mCurrentHOConnectionPair = null;
    /**
     * Ringing connections queued by states such as WaitForDisconnect; handlePendingCalls takes
     * them oldest first, and State.onDisconnect drops any that hang up before their turn.
     */
    List<Connection> mPendingCallsQueue = new ArrayList<Connection>();
    /**
     * Connections to end once no incoming call is waiting; handlePendingCalls hangs them all up
     * and empties the list.
     */
    List<Connection> mPendingHangupCalls = new ArrayList<Connection> ();
    /**
     * Call state copied from a connection by setTargetState and returned unchanged by
     * getTargetState.
     */
    int mCurrentHOTargetState;

    /**
     * Base for each handover state. The default callbacks forward the event through the monitor,
     * so a subclass overrides only the events it treats differently and can call super to keep the
     * forwarding.
     */
    public static abstract class State {
        protected static final String LOG_TAG = "HandoverStateMonitor";
        protected HandoverStateMonitor mMonitor;

        public State(HandoverStateMonitor monitor) {
            mMonitor = monitor;
        }

        public void onNewRingingConnection(Connection con) {
            mMonitor.notifyNewRingingConnection(con);
        }

        /**
         * Reports the disconnect, then removes what the monitor holds for the connection: its slot
         * in the pending queue and its lost-signal timer. Neither can then raise an incoming
         * intent or an expiry for a dead call. Once the connection's phone is idle, an IDLE phone
         * state with an empty number is also reported.
         */
        public void onDisconnect(Connection con) {
            mMonitor.notifyDisconnect(con);

            /** If this connection was in the pending incoming calls queue, remove it here **/
            if(mMonitor.mPendingCallsQueue.contains(con)) {
                mMonitor.mPendingCallsQueue.remove(con);
            }

            if(mMonitor.isHOCallWaitTimerRunning(con)){
                mMonitor.cancelHOCallWaitTimer(con);
            }

            if(con.getPhoneState() == RwInteropConstants.PhoneState.IDLE){
                mMonitor.notifyPhoneState(RwInteropConstants.PhoneState.IDLE, "");
            }
        }

        public void onPreciseCallStateChanged(Phone phone) {
            mMonitor.notifyPreciseCallStateChanged(phone);
        }
        /**
         * Rings are swallowed by default; only a state that overrides this, such as InitState,
         * forwards them.
         */
        public void onIncomingRing(Phone phone) {
        }

        /**
         * The grace period ended without a handover call, so the connection's pending-disconnect
         * flag is cleared.
         */
        public void onWaitForHoCallTimerExpired(Connection con) {
            if (con.isDisconnectPending()) {
                con.resetPendingDisconnect();
            }
        }

        public void onCdmaCallWaiting(CdmaCallWaitingNotification cw) {
            mMonitor.notifyCallWaiting(cw);
        }
        public abstract String toString();

        public void logd(String msg) {
            RwLog.d(LOG_TAG, toString() + " - " + msg);
        }

        public void logv(String msg) {
            RwLog.v(LOG_TAG, toString() + " - " + msg);
        }

        public Context getContext() {
            return RwTelephonyApplication.getContext();
        }
    }

    /**
     * Declared after the two lists because field initialisers run in textual order. The InitState
     * constructor reads mPendingCallsQueue, which would otherwise still be null.
     */
    private State mCurrentState = new InitState(this);

    /**
     * Only swaps the reference: there are no exit or entry hooks, so any setup a state needs is
     * done in its constructor or by the caller before switching.
     */
    public void changeState(State newState) {
        RwLog.d(TAG, "Changing state from " + mCurrentState.toString() + " to " + newState.toString());
        mCurrentState = newState;
    }

    public boolean allPhonesIdle() {
        return ProxyController.allPhonesIdle();
    }

    public Connection getConnectionByAddress(String address, boolean preferActive) {
        return ProxyController.getConnectionByAddress(address, preferActive);
    }

    boolean hangupActiveCall(Connection conn) {
        return ProxyController.hangupActiveCall(conn, HANDOVER_HANGUP_CODE);
    }

    boolean answerCall(Connection ringingConn) {
        return ProxyController.answerCall(ringingConn);
    }

    /**
     * Links the two connections in ProxyController first, then posts the start event so doHandover
     * runs later on the handler's thread rather than inside the caller.
     */
    public void startHandover() {
        if (mCurrentHOConnectionPair != null) {
            ProxyController.associateHandoverConnection(mCurrentHOConnectionPair.first, mCurrentHOConnectionPair.second);
        }
        sendMessage(obtainMessage(EVENT_START_HANDOVER));
    }

    /**
     * Unmutes the microphone, hangs up the replaced call with HANDOVER_HANGUP_CODE and answers the
     * second connection. A failed hangup is only logged, and the answer is still tried. If the
     * second connection is not ringing or answering fails, the handover is reported as failed at
     * once, which clears the pair and picks the next state through finishHandover; success moves
     * to HandoverInProgress.
     */
    public void doHandover() {
        AudioManager audioManager =getAudioManager();

        audioManager.setMicrophoneMute(false);

        boolean handoverinprogress = false;
        if (!hangupActiveCall(mCurrentHOConnectionPair.first)) {
            RwLog.w(TAG, "end active call failed!");
        }
        Connection ringingConn = mCurrentHOConnectionPair.second;
        if (ringingConn.isRinging()) {
            handoverinprogress =  answerCall(ringingConn);
        }
        if(handoverinprogress) {
            changeState(new HandoverInProgress(this));
        } else  {
            RwLog.e(TAG, "could not answer handover call");
            notifyHandoverCompleted(false);
        }
    }

    private AudioManager getAudioManager() {
        return (AudioManager)mCurrentState.getContext().getSystemService(
                Context.AUDIO_SERVICE);
    }


    /**
     * Returns true after starting the oldest queued incoming call: it is taken from the head,
     * announced with sendSystemIncomingIntent and tracked in a new WaitForIncomingResult, so only
     * one call is offered at a time. With the queue empty it ends every pending hangup and returns
     * false, leaving the caller to choose the state.
     */
    public boolean handlePendingCalls() {
        if (mPendingCallsQueue.size() > 0) {
            Connection con = mPendingCallsQueue.remove(0);
            sendSystemIncomingIntent(con);
            changeState(new WaitForIncomingResult(this, con));
            return true;
        } else {
            // Check if we have a pending hangup now
            if (mPendingHangupCalls.size() > 0) {
                // Walks from the end so removing index i never shifts an entry not yet visited.
                // Each entry is removed even when its hangup throws, so the list always ends
                // empty.
                for (int i = mPendingHangupCalls.size() -1; i >= 0 ; i--) {
                    try {
                        RwLog.d(TAG, "Hanging up call : " + mPendingHangupCalls.get(i).getAddress());
                        mPendingHangupCalls.get(i).hangup(-1);
                    } catch (Exception e) {
                        RwLog.e(TAG, "Caught call state exception on hangup..", e);
                    }
                    mPendingHangupCalls.remove(i);
                }
            }

        }
        return false;
    }

    /**
     * The status is built before the pair is cleared because it captures both connections.
     * Clearing the pair first makes isHandoverInProgress report false while finishHandover picks
     * the next state, and the broadcast goes out last.
     */
    public void notifyHandoverCompleted(boolean success) {
        HandoverStatus status = null;
        if (success) {
            status =  new HandoverStatus(HandoverStatus.HANDOVER_SUCCESS,
                    mCurrentHOConnectionPair.first, mCurrentHOConnectionPair.second);
        } else {
            status =  new HandoverStatus(HandoverStatus.HANDOVER_FAILURE,
                    mCurrentHOConnectionPair.first, mCurrentHOConnectionPair.second);
        }

        mCurrentHOConnectionPair = null;
        finishHandover();

        /** Notify the application **/
        notifyHandoverStatus(status);
    }

    /**
     * Picks the state after a handover or rejection. A queued incoming call wins; next comes
     * WaitForLostSignalHo while any connection's wait timer is still pending (a null object
     * matches expiry messages for every connection); otherwise InitState.
     */
    public void finishHandover() {
        if (!handlePendingCalls()) {
            if (isHOCallWaitTimerRunning(null)) {
                changeState(new WaitForLostSignalHo(this));
            } else {
                changeState(new InitState(this));
            }
        }
    }

    public void switchHandoverConnection() {
        if (mCurrentHOConnectionPair != null) {
            ProxyController.switchHandoverConnection(mCurrentHOConnectionPair.first);
        }
    }

    public void setTargetState(Connection actualCon) {
        mCurrentHOTargetState = actualCon.getState();
    }

    public int getTargetState() {
        return mCurrentHOTargetState;
    }

    /**
     * The connection rides in the message object, so the expiry handler receives it back, and
     * cancel and query can target this one connection.
     */
    public void startHOCallWaitTimer(Connection con) {
        RwLog.v(TAG, "start HO call wait timer for " + con.getAddress());
        sendMessageDelayed(obtainMessage(EVENT_HO_CALL_TIMER_EXPIRED, con),
                WAIT_FOR_HO_CALL_TIMER_VALUE);
    }

    /**
     * Removes only pending expiries whose object is this connection; one already delivered is not
     * undone.
     */
    public void cancelHOCallWaitTimer(Connection con) {
        RwLog.v(TAG, "cancel HO call wait timer for " + con.getAddress());
        removeMessages(EVENT_HO_CALL_TIMER_EXPIRED, con);
    }

    public boolean isHOCallWaitTimerRunning(Connection con) {
        return hasMessages(EVENT_HO_CALL_TIMER_EXPIRED, con);
    }

    public Intent getIncomingIntent(Connection con) {
        Intent systemIncomingIntent = new Intent(HandoverStateMonitor.ACTION_NEW_SYSTEM_INCOMING_CALL);
        systemIncomingIntent.putExtras(getIncomingExtras(con));
        return systemIncomingIntent;
    }

    /**
     * Each lookup sits in its own try, so a failure omits only that key. For example, if the
     * background list throws, the bundle still has the foreground list, the phone type and the
     * number.
     */
    public Bundle getIncomingExtras(Connection con) {
        Bundle result = new Bundle();
        try {
            result.putStringArray(
                    HandoverStateMonitor.EXTRA_ACTIVE_FG_CALL_ADDRESSES,
                    RwTelephonyService.getAndroidTelephonyService().getRealForegroundAddressList());

        } catch (Exception ex) {
            RwLog.e(TAG, "unable to get foreground call list");
        }
        try {
            result.putStringArray(
                    HandoverStateMonitor.EXTRA_ACTIVE_BG_CALL_ADDRESSES,
                    RwTelephonyService.getAndroidTelephonyService().getRealBackgroundAddressList());
        } catch (Exception ex) {
            RwLog.e(TAG, "unable to get background call list");
        }

        try {
            result.putBoolean(
                    HandoverStateMonitor.EXTRA_IS_REPUBLIC_PHONE,
                    con.getPhone().isVoipPhone());
        } catch (Exception ex) {
            RwLog.e(TAG, "unable to phone type information");
        }
        result.putString(Intent.EXTRA_PHONE_NUMBER, con.getAddress());
        return result;
    }

    public void sendSystemIncomingIntent(Connection con) {
        sendSystemIncomingIntent(con, null);
    }

    /**
     * Offers an incoming call to the application in one of two ways. With sync processing on, it
     * goes synchronously over AIDL. Otherwise it is sent as an ordered broadcast limited to
     * SYSTEM_INCOMING_PERMISSION, starting with RESULT_OK and the caller's address as result data,
     * whose final result goes to IncomingSystemCallReceiver. cw is null for ordinary calls and set
     * for CDMA call waiting.
     */
    public void sendSystemIncomingIntent(Connection con, CdmaCallWaitingNotification cw) {
        Context context = mCurrentState.getContext();
        if (RwTelephonyHas.rwSyncCallProcessing(context)) {
            RwLog.v(TAG, "Communicating " + ACTION_NEW_SYSTEM_INCOMING_CALL);
            Bundle extras = getIncomingExtras(con);
            new WaitForIncomingResult.AidlProcessor().sendRequest(context, this, con, cw, extras);
        } else {
            Intent systemIncomingIntent = getIncomingIntent(con);
            RwLog.v(TAG, "Broadcasting " + ACTION_NEW_SYSTEM_INCOMING_CALL + ": " + systemIncomingIntent);
            context.sendOrderedBroadcast(systemIncomingIntent, SYSTEM_INCOMING_PERMISSION,
                    new WaitForIncomingResult.IncomingSystemCallReceiver(this, con, cw), null,
                    Activity.RESULT_OK, con.getAddress(), null);
        }
    }

    public Connection getConnectionFromInfo(CdmaCallWaitingNotification cw){
        return ProxyController.getConnectionFromInfo(cw);
    }

    /**
     * After forwarding the change, also reports IDLE once every phone is idle, so listeners get
     * the idle phone state without a separate event.
     */
    public void notifyPreciseCallStateChanged(Phone phone) {
        ProxyController.notifyPreciseCallStateChanged(phone);
        if(allPhonesIdle()){
            notifyPhoneState(RwInteropConstants.PhoneState.IDLE,"");
        }
    }

    public void notifyNewRingingConnection(Connection con) {
        ProxyController.notifyNewRingingConnection(con);
    }

    /**
     * Forwards the disconnect, then broadcasts ACTION_CONNECTION_DISCONNECTED with no extras
     * through IntentDispatcher.
     */
    public void notifyDisconnect(Connection con) {
        ProxyController.notifyDisconnect(con);
        Intent i = new Intent(HandoverStateMonitor.ACTION_CONNECTION_DISCONNECTED);
        IntentDispatcher.getInstance(RwTelephonyApplication.getContext()).sendBroadcast(i);
    }

    public void notifyIncomingRing(Phone phone) {
        ProxyController.notifyIncomingRing(phone);
    }

    public void notifyProviderViewsReceived(Intent intent) {
        RwLog.v(TAG, "notifyProviderViewsReceived: not implemented");
    }

    /**
     * Only success and failure produce a broadcast; HANDOVER_STARTED or any other status is logged
     * and dropped.
     */
    public void notifyHandoverStatus(HandoverStatus status) {
        /**
         * Broadcast the handover result to receivers holding the handover permission.
         */
        RwLog.v(TAG, "notifyHandoverStatus: " + status.mCurrentStatus);
        if (status.mCurrentStatus == HandoverStatus.HANDOVER_SUCCESS) {
            Intent intent = new Intent(HandoverStateMonitor.ACTION_VOIP_HANDOVER_COMPLETED);
            intent.putExtra(HandoverStateMonitor.EXTRA_HANDOVER_STATUS_SUCCESS, true);
            mCurrentState.getContext().sendBroadcast(intent, HandoverStateMonitor.HANDOVER_PERMISSION);
        } else if (status.mCurrentStatus == HandoverStatus.HANDOVER_FAILURE) {
            Intent intent = new Intent(HandoverStateMonitor.ACTION_VOIP_HANDOVER_COMPLETED);
            intent.putExtra(HandoverStateMonitor.EXTRA_HANDOVER_STATUS_SUCCESS, false);
            mCurrentState.getContext().sendBroadcast(intent, HandoverStateMonitor.HANDOVER_PERMISSION);
        }
    }

    public void notifyCallWaiting(CdmaCallWaitingNotification cw) {
        ProxyController.notifyCallWaiting(cw);
    }

    public void notifyPhoneState(int state,
                                 String inComingNumber) {
        ProxyController.notifyPhoneState(state, inComingNumber);
    }

    /**
     * Every event except the start of a handover goes to the current state's callback. The start
     * is handled by the monitor itself, whatever the state. Unknown ids are logged and passed to
     * the base Handler.
     */
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case EVENT_START_HANDOVER:
                RwLog.d(TAG, " - event: start handover" + " - current state: " + mCurrentState.toString());
                doHandover();
                break;
            case EVENT_HO_CALL_TIMER_EXPIRED:
                RwLog.d(TAG, " - event: handover timer expired" + " - current state: " + mCurrentState.toString());
                mCurrentState.onWaitForHoCallTimerExpired((Connection) msg.obj);
                break;
            case EVENT_NEW_RINGING_CONNECTION:
                RwLog.d(TAG, " - event: new ringing connection" + " - current state: " + mCurrentState.toString());
                mCurrentState.onNewRingingConnection((Connection) msg.obj);
                break;
            case EVENT_DISCONNECT:
                RwLog.d(TAG, " - event: connection disconnect" + " - current state: " + mCurrentState.toString());
                mCurrentState.onDisconnect((Connection) msg.obj);
                break;
            case EVENT_PRECISE_CALL_STATE_CHANGED:
                RwLog.d(TAG, " - event: precise call state changed" + " - current state: " + mCurrentState.toString());
                mCurrentState.onPreciseCallStateChanged((Phone) msg.obj);
                break;
            case EVENT_INCOMING_RING:
                RwLog.d(TAG, " - event: incoming ring" + " - current state: " + mCurrentState.toString());
                mCurrentState.onIncomingRing((Phone) msg.obj);
                break;
            case EVENT_CALL_WAITING:
                RwLog.d(TAG, " - event: call waiting" + " - current state: " + mCurrentState.toString());
                mCurrentState.onCdmaCallWaiting((CdmaCallWaitingNotification) msg.obj);
                break;
            default:
                RwLog.e(TAG, " handleMessage (" + msg.what + ") Cannot handle this message");
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Each callback only wraps the cookie and posts it, so state logic runs on this handler's
     * thread instead of the calling thread. isHandoverInProgress is the one query answered
     * directly, from the pair field.
     */
    private IHandoverMonitor mBinder = new IHandoverMonitor.Stub() {

        @Override
        public void onNewRingingConnection(ConnectionCookie con) {
            sendMessage(obtainMessage(EVENT_NEW_RINGING_CONNECTION, Connection.create(con)));
        }

        @Override
        public void onDisconnect(ConnectionCookie con) {
            sendMessage(obtainMessage(EVENT_DISCONNECT, Connection.create(con)));
        }

        @Override
        public void onPreciseCallStateChanged(PhoneCookie phone) {
            sendMessage(obtainMessage(EVENT_PRECISE_CALL_STATE_CHANGED, new Phone(phone)));
        }

        @Override
        public void onIncomingRing(PhoneCookie phone) {
            sendMessage(obtainMessage(EVENT_INCOMING_RING, new Phone(phone)));
        }

        @Override
        public void onCdmaCallWaiting(CallWaitingCookie cw) {
            sendMessage(obtainMessage(EVENT_CALL_WAITING, new CdmaCallWaitingNotification(cw)));
        }

        @Override
        public boolean isHandoverInProgress() {
            return (mCurrentHOConnectionPair != null);
        }
    };

    public IHandoverMonitor getBinder() { return mBinder; }
}
