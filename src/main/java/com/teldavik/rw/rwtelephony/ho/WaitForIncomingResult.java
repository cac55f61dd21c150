/*
 * Handles the wait after an incoming call has been announced, until a decision for it comes back
 * as a Bundle of extras. While waiting, other ringing connections are queued on the monitor, and a
 * disconnect or call-state change can end the handover early. The decision reaches an
 * IncomingSystemCallProcessor in one of two ways: through IncomingSystemCallReceiver, from a
 * broadcast's result extras, or through AidlProcessor, from a bound remote service's callback.
 * AidlProcessor's binding, service handle, request list and lock are static, so all its instances
 * share one queue and one connection.
 */
package com.teldavik.rw.rwtelephony.ho;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants;
import com.teldavik.rw.rwtelephony.IIncomingCallCallback;
import com.teldavik.rw.rwtelephony.IIncomingCallService;
import com.teldavik.rw.rwtelephony.ho.interop.CdmaCallWaitingNotification;
import com.teldavik.rw.rwtelephony.ho.interop.Connection;
import com.teldavik.rw.rwtelephony.ho.interop.Phone;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WaitForIncomingResult extends HandoverStateMonitor.State {

    public WaitForIncomingResult(HandoverStateMonitor handoverStateMonitor, Connection c) {
        super(handoverStateMonitor);
        mWaitingConnection = c;
    }

    @Override
    public String toString() {
        return WaitForIncomingResult.class.getSimpleName();
    }

    /**
     * The connection the decision is awaited for. onDisconnect compares other connections with it
     * through Connection.equals, which matches on cookie value rather than object identity.
     */
    private Connection mWaitingConnection;

    @Override
    public void onNewRingingConnection(Connection c) {
        logv("onNewRingingConnection()");
        // The new connection is not announced while this decision is pending; it is only added to
        // the monitor's queue, which this state does not read.
        mMonitor.mPendingCallsQueue.add(c);
    }

    @Override
    public void onDisconnect(Connection c) {
        logv("onDisconnect()");
        logv("A call got disconnected...Notifying application");

        // Checked in order. The awaited connection finishes the handover. Any other connection
        // whose disconnect is pending, logged as a lost Wi-Fi signal, starts the monitor's wait
        // timer for it and is not reported. Every other disconnect goes to the base State.
        if (c != null && c.equals(mWaitingConnection)) {
            mMonitor.finishHandover();
        } else if (c.isDisconnectPending()) {
            logv("Wifi signal lost, don't send this notification to application");
            mMonitor.startHOCallWaitTimer(c);
        } else {
            super.onDisconnect(c);
        }
    }

    @Override
    public void onPreciseCallStateChanged(Phone phone) {
        logv("onPreciseCallStateChanged()");
        // Both conditions must hold: all phones are idle and isHOCallWaitTimerRunning(null) is
        // false, so a running wait timer keeps this state waiting. When both hold, finishHandover
        // runs before the base State sees the change.
        if (mMonitor.allPhonesIdle() && !mMonitor.isHOCallWaitTimerRunning(null)) {
            mMonitor.finishHandover();
            super.onPreciseCallStateChanged(phone);
        } else {
            logv("Phone is not completely idle..");
        }
    }

    /**
     * Applies the extras returned for an incoming call. Each path ends in one of three ways: hang
     * up mConnection and move to WaitForDisconnect, start a handover, or finish the handover,
     * telling the phone of the call when no decision came.
     */
    protected static class IncomingSystemCallProcessor {

        private static final String TAG = IncomingSystemCallProcessor.class.getSimpleName();

        private HandoverStateMonitor mMonitor;
        private Connection mConnection;
        private CdmaCallWaitingNotification cwInfo = null;

        public IncomingSystemCallProcessor(HandoverStateMonitor monitor,
                                           Connection c, CdmaCallWaitingNotification cw) {
            mMonitor = monitor;
            mConnection = c;
            this.cwInfo = cw;
        }

        /**
         * True for any non-empty array, even one whose entries name no live call; process checks
         * each address when it looks the connection up.
         */
        public boolean hasCallsToHangup(String[] hangupCallList) {
            if (hangupCallList == null || hangupCallList.length == 0) {
                return false;
            }

            return true;
        }

        /**
         * Keys are read in a fixed order: the reverse-horseshoe address, then the hangup code for
         * SIP phones, then the reject flag, then the hangup list and the handover number. A step
         * that ends the call returns before later keys are read. For example, extras on a SIP call
         * that hold a hangup code of 0 and a handover number only hang the call up, or finish the
         * handover if the call no longer rings.
         */
        public void process(Bundle resultExtras) {
            if (resultExtras == null) {
                RwLog.e(TAG, "no extras to process");

                // Notify Telephony
                notifyPhoneOfIncomingCall();
            } else {
                String reverseHorseshoe = resultExtras.getString(HandoverStateMonitor.EXTRA_REVERSE_HORSESHOE);
                if (reverseHorseshoe != null) {
                    RwLog.d(TAG, "reverse horseshoe detected");
                    // Replaced first, so every later use of mConnection's address in this method,
                    // such as the provider intent and the phone-state notice, sees the new value.
                    mConnection.setAddress(reverseHorseshoe);
                }

                Phone phone = mConnection.getPhone();
                // The SIP hangup code is read only for SIP phones. The default of -1 means
                // none was given; any code of 0 or more hangs the call up with that code.
                if (phone.isVoipPhone()) {

                    // A non-negative SIP response code means the call is to be hung up with it
                    int stat = resultExtras.getInt(HandoverStateMonitor.EXTRA_SIP_HANGUP_RESPONSE,-1);
                    if (stat >= 0) {
                        try {
                            if (mConnection.isRinging()) {
                                mConnection.hangup(stat);
                                // The state change comes after the hangup request, and the return
                                // skips the finishHandover call below.
                                mMonitor.changeState(new WaitForDisconnect(mMonitor, mConnection));
                                return;
                            }
                        } catch (Exception ce) {
                            RwLog.e(TAG, "Call hangup: caught " + ce, ce);
                        }
                        // Reached when the call no longer rings or the hangup threw; the return
                        // keeps the later keys unread.
                        mMonitor.finishHandover();
                        return;
                    }
                }
                // getBoolean gives false for a missing key, so extras without the flag go on to
                // the hangup list and the handover number.
                boolean cancelAnswer = resultExtras.getBoolean(HandoverStateMonitor.EXTRA_REJECT_CALL);

                if(cancelAnswer) {
                    RwLog.d("HandoverStateMonitor", "Rejecting call..");
                    try {
                        if (mConnection.isRinging()) {
                            // TODO: identify handover scenario by the error code
                            mConnection.hangup(-1);
                            mMonitor.changeState(new WaitForDisconnect(mMonitor, mConnection));
                            return;
                        }
                    } catch (Exception ce) {
                        RwLog.e(TAG, "Call hangup: caught " + ce, ce);
                    }

                    //TODO: notify error to system UI
                    mMonitor.finishHandover();
                } else {
                    // Nothing is hung up here: only connections that are found by address and
                    // still alive are added to the monitor's pending-hangup list. This lookup
                    // passes preferActive false, while the handover lookup below passes true.
                    String[] connsToHangup = resultExtras.getStringArray(HandoverStateMonitor.EXTRA_HANGUP_CALLS);
                    if (hasCallsToHangup(connsToHangup)) {
                        for (String callToHangup : connsToHangup) {
                            Connection conn = mMonitor.getConnectionByAddress(callToHangup,false);
                            RwLog.d("HandoverStateMonitor", "Hangup call : " + callToHangup);
                            if (conn != null && conn.isAlive()) {
                                mMonitor.mPendingHangupCalls.add(conn);
                            }
                        }
                    }

                    // A non-empty number names the base call to hand over to mConnection. Null or
                    // empty means no handover was requested.
                    String phNumber = resultExtras.getString(HandoverStateMonitor.EXTRA_AUTO_ANSWER_END_ACTIVE);
                    if (phNumber != null && !phNumber.isEmpty()) {
                        // Launch Handover process
                        RwLog.d("HandoverStateMonitor", "handover callback detected!");
                        Connection baseCon = mMonitor.getConnectionByAddress(phNumber, true);

                        // Check if base call is alive
                        if (baseCon != null && baseCon.isAlive()) {

                            // Notify Horseshoe providers
                            Intent i = new Intent();
                            // Adds mConnection's address to the received bundle itself, which is
                            // then copied into the provider intent.
                            resultExtras.putString(Intent.EXTRA_PHONE_NUMBER, mConnection.getAddress());
                            i.putExtras(resultExtras);
                            mMonitor.notifyProviderViewsReceived(i);

                            // The status notice goes out first. Then the base call's wait timer is
                            // cancelled, the (base, incoming) pair is stored on the monitor and
                            // the target state is set from the base call, all before startHandover
                            // is called.
                            mMonitor.notifyHandoverStatus(new HandoverStatus(HandoverStatus.HANDOVER_STARTED, baseCon, mConnection));
                            mMonitor.cancelHOCallWaitTimer(baseCon);
                            mMonitor.mCurrentHOConnectionPair = new Pair<Connection, Connection>(baseCon, mConnection);

                            mMonitor.setTargetState(baseCon);
                            mMonitor.startHandover();
                        } else {
                            // Base call got disconnected, terminate this connection too
                            if (mConnection.isRinging()) {
                                try {
                                    RwLog.d("HandoverStateMonitor", "Aborting handover call..");
                                    mConnection.hangup(-1);
                                    mMonitor.changeState(new WaitForDisconnect(mMonitor, mConnection));
                                    return;
                                } catch (Exception e) {
                                    RwLog.e("HandoverStateMonitor", "Call hangup exception caught : ", e);
                                }
                            }
                            // Reached when mConnection no longer rings or its hangup threw.
                            mMonitor.finishHandover();
                        }
                    } else {
                        // Since no callback received from UI, assume no horseshoe!
                        // for other cases like-- call waiting, etc
                        notifyPhoneOfIncomingCall();
                    }
                }
            }
        }

        /**
         * finishHandover always runs first. The ring, phone-state and call-state notices go out
         * only if mConnection is still ringing. Call-waiting info, when present, replaces the
         * new-ringing notice.
         */
        private void notifyPhoneOfIncomingCall() {
            RwLog.d("HandoverStateMonitor", "notifying phone of incoming call");

            mMonitor.finishHandover();
            if (mConnection.isRinging()) {
                if (cwInfo != null) {
                    mMonitor.notifyCallWaiting(cwInfo);
                } else {
                    mMonitor.notifyNewRingingConnection(mConnection);
                }

                mMonitor.notifyIncomingRing(mConnection.getPhone());
                mMonitor.notifyPhoneState(RwInteropConstants.PhoneState.RINGING, mConnection.getAddress());
                mMonitor.notifyPreciseCallStateChanged(mConnection.getPhone());
            }
        }
    }

    /**
     * Broadcast path: each receiver owns one processor, built in the constructor for one
     * connection and its call-waiting info.
     */
    public static class IncomingSystemCallReceiver extends BroadcastReceiver {
        IncomingSystemCallProcessor mProcessor;

        public IncomingSystemCallReceiver(HandoverStateMonitor monitor,
                                          Connection c, CdmaCallWaitingNotification cw) {
            mProcessor = new IncomingSystemCallProcessor(monitor, c, cw);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultExtras(false) returns null rather than an empty Bundle when no extras were
            // set, and process handles null by telling the phone of the call.
            mProcessor.process(getResultExtras(false));
        }
    }

    /**
     * Remote path: sendRequest queues a request and binds the incoming-call service if no handle
     * is held, and processRequests sends the queue once a handle exists. Each request's processor
     * gets the service's Bundle through a callback, or null when binding or the remote call fails.
     */
    public static class AidlProcessor {

        private static final String TAG = AidlProcessor.class.getSimpleName();
        /**
         * Null until onServiceConnected sets it, and null again after onServiceDisconnected;
         * sendRequest binds only while it is null.
         */
        private static IIncomingCallService sIncomingCallService;
        private static ServiceConnection sServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "connected to incoming call service");
                sIncomingCallService = IIncomingCallService.Stub.asInterface(service);
                processRequests();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "disconnected from incoming call service");
                sIncomingCallService = null;
            }
        };

        /**
         * Read and changed only under sLock; each request stays here from sendRequest until
         * processRequests sends it.
         */
        private static List<IncomingCallRequest> sRequests = new ArrayList<IncomingCallRequest>();

        private static Object sLock = new Object();

        class IncomingCallRequest {
            String mNumber;
            IncomingSystemCallProcessor mProcessor;
            Bundle mExtras;
        }

        public void sendRequest(Context context, final HandoverStateMonitor monitor, final Connection c, final CdmaCallWaitingNotification cw, final Bundle extras) {
            final IncomingCallRequest request = new IncomingCallRequest();
            request.mProcessor = new IncomingSystemCallProcessor(monitor, c, cw);
            // The address is read now, so a later reverse-horseshoe change to the connection is
            // not what the service receives.
            request.mNumber = c.getAddress();
            request.mExtras = extras;

            // Queued before binding, so onServiceConnected finds the request when it drains the
            // list.
            synchronized (sLock) {
                sRequests.add(request);
            }

            if (sIncomingCallService == null) {
                // connect directly to the implementation
                Intent intent = new Intent();
                intent.setClassName("com.teldavik.rw", "com.teldavik.rw.horseshoe.IncomingCallProcessor$CallService");
                boolean result = context.bindService(intent, sServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
                Log.d(TAG, "connectToIncomingCallImpl bind: " + result);

                // The bind failed, so this request leaves the queue and is answered with null
                // extras once the monitor waits for it, as a remote answer would be.
                if (!result) {
                    Log.e(TAG, "unable to connect to incoming call implementation");
                    synchronized (sLock) {
                        sRequests.remove(request);
                    }
                    // The null answer is posted to the monitor rather than run inside sendRequest.
                    monitor.post(new Runnable() {
                        @Override
                        public void run() {
                            request.mProcessor.process(null);
                        }
                    });
                }
            } else {
                // A handle exists, so this request and any others still queued are sent at once.
                processRequests();
            }

        }

        /**
         * Sends every queued request while holding sLock. A remote failure answers that request
         * with null at once; a successful call is answered later, when the service calls onResult.
         * The finally block removes each request in both cases, through the iterator so the loop
         * can go on.
         */
        private static void processRequests() {
            synchronized (sLock) {
                for (Iterator<IncomingCallRequest> iterator = sRequests.iterator(); iterator.hasNext(); ) {
                    final IncomingCallRequest request = iterator.next();

                    try {
                        sIncomingCallService.onIncomingCall(request.mNumber, request.mExtras,new IIncomingCallCallback.Stub() {
                            @Override
                            public void onResult(Bundle extras) throws RemoteException {
                                Log.d(TAG, "received incoming call response: " + extras);
                                // extras is whatever the service sent back and may be null, which
                                // process handles as no decision.
                                request.mProcessor.process(extras);
                            }
                        });
                    } catch (Exception ex) {
                        Log.e(TAG, "unable to execute remote horseshoe", ex);
                        request.mProcessor.process(null);
                    } finally {
                        iterator.remove();
                    }
                }
            }
        }
    }
}
