/*
 * Publishes an IPhone binder that forwards call control requests (dial, answer, hold, conference,
 * hangup, DTMF, mute, voicemail queries) to a PhoneBase created when a phone service registers.
 * Until one registers, those methods return false, null, -1 or 0, or do nothing. Asynchronous
 * dials are rate limited and then resolved through Horseshoe. The resulting URI either dials a SIP
 * user part on the phone or is handed back as a deferred dial string, and the caller's callbacks
 * are queued through the phone's postRunnable. Outgoing SMS requests are queued and relayed to a
 * separately bound messaging service, and a broadcast receiver timestamps outgoing calls so
 * isInService can report service in airplane mode only briefly after one.
 */
package com.teldavik.rw.rwtelephony.phone;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.teldavik.rw.Common;
import com.teldavik.rw.RwLog;
import com.teldavik.rw.internal.telephony.interop.phone.ConnectionInterop;
import com.teldavik.rw.internal.telephony.interop.phone.IOutgoingDialCallback;
import com.teldavik.rw.internal.telephony.interop.phone.IOutgoingSmsCallback;
import com.teldavik.rw.internal.telephony.interop.phone.IPhone;
import com.teldavik.rw.internal.telephony.interop.phone.IPhoneService;
import com.teldavik.rw.rwtelephony.horseshoe.Horseshoe;
import com.teldavik.rw.rwtelephony.phone.sip.SipPhone;
import com.teldavik.rw.sms.IMessagingCallback;
import com.teldavik.rw.sms.IMessagingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Owns the binder, the SMS relay and the outgoing call receiver. Constructing it registers that
 * receiver with the given context, so each instance adds its own registration.
 */
public class VoipPhoneService {
    private static final String TAG = VoipPhoneService.class.getSimpleName();
    private static final boolean VDBG = true;
    
    /**
     * Minimum gap between accepted asyncDial requests. For example, a request at 10,000 ms elapsed
     * after an accepted one at 7,000 ms is canceled, because 3,000 is less than 5,000.
     */
    private static final long MIN_DELAY_BETWEEN_DIAL_ATTEMPTS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Window after a detected non-emergency outgoing call during which isInService may report
     * service while airplane mode is on.
     */
    private static final long TIME_TO_ALLOW_CALLS_IN_AIRPLANE_MODE = TimeUnit.SECONDS.toMillis(30);

    /**
     * Set only by registerService. Every binder method checks it for null and returns a neutral
     * value until a phone service has registered.
     */
    private PhoneBase mPhone;
    
    private  SmsInterfacer mSmsInterfacer;
    private Context mContext;
    
    /**
     * elapsedRealtime of the last dial that passed the rate limit. Rejected requests do not update
     * it, so repeated attempts do not extend the wait.
     */
    private long mLastOutgoingDialAttempt = -1;
    /**
     * Written by the outgoing call receiver and read by isInService. The value -1 marks an
     * emergency or missing number, which keeps service reported as off in airplane mode.
     */
    private long mLastOutgoingCallAttempt; 
    
    /**
     * Selects between the flash command and a hold swap in switchHoldingAndActive.
     */
    private boolean mIsCdma;
    
    /**
     * Binder handed out by getBinder. Each method logs, checks mPhone, and turns
     * CallStateException into a false, a -1 or a logged no-op instead of passing it to the remote
     * caller.
     */
    private IPhone mBinder = new IPhone.Stub() {
        @Override
        public void registerService(IPhoneService service) throws RemoteException {
            RwLog.d(TAG, "registerService: " + service);
            // Each registration replaces the previous phone with a new SipPhone bound to the given
            // service, and all later calls go to the newest one.
            mPhone = new SipPhone(mContext, service);
        }

        @Override
        public void asyncDial(final String number, final IOutgoingDialCallback callback) throws RemoteException {
            RwLog.d(TAG, "dial: number");
            // Returns at once; the outcome reaches the caller through the callback after the rate
            // limit and Horseshoe resolution in startDial.
            startDial(number, callback);
        }
        
        @Override
        public int dial(String number) throws RemoteException {
            RwLog.d(TAG, "dial: number");
            // -1 is returned when no phone is registered or dialing throws CallStateException.
            int connection = -1;
            if (mPhone != null) {
                try {
                    // Dials directly, without the rate limit and Horseshoe lookup that asyncDial
                    // goes through.
                    connection = mPhone.dial(number);
                } catch (CallStateException e) {
                    RwLog.e(TAG, "error dialing", e);
                }
            }
            
            return connection;
        }

        @Override
        public boolean acceptCall() throws RemoteException {
            RwLog.d(TAG, "acceptCall");
            if (mPhone != null) {
                try {
                    mPhone.acceptCall();
                    return true;
                } catch (CallStateException e) {
                    RwLog.e(TAG, "error accepting", e);
                }
            }
            
            return false;
        }

        @Override
        public boolean rejectCall() throws RemoteException {
            RwLog.d(TAG, "rejectCall");
            if (mPhone != null) {
                try {
                    mPhone.rejectCall();
                    return true;
                } catch (CallStateException e) {
                    RwLog.e(TAG, "error rejecting", e);
                }
            }
            
            return false;
        }

        @Override
        public boolean switchHoldingAndActive() throws RemoteException {
            RwLog.d(TAG, mIsCdma ? "cdmaFlash" : "switchHoldingAndActive");
            if (mPhone != null) {
                try {
                    // On CDMA devices the same request is sent as an emulated flash command
                    // instead of a hold swap.
                    if (mIsCdma) {
                        mPhone.emulateCdmaFlashCommand();
                    } else {
                        mPhone.switchHoldingAndActive();
                    }
                    return true;
                } catch (CallStateException e) {
                    RwLog.e(TAG, "error switching holding and active", e);
                }
            }
            return false;
        }

        @Override
        public boolean conference() throws RemoteException {
            RwLog.d(TAG, "conference");
            if (mPhone != null) {
                try {
                    mPhone.conference();
                    return true;
                } catch (CallStateException e) {
                    RwLog.e(TAG, "error conference", e);
                }
            }
            
            return false;
        }

        @Override
        public boolean hangupConnection(int connectionId) throws RemoteException {
            // Reason 0 is passed as the default hangup code.
            return hangupConnectionWithCode(connectionId, 0);
        }
        
        @Override
        public boolean hangupConnectionWithCode(int connectionId, int reason) throws RemoteException {
            RwLog.d(TAG, "hangupConnection: " + connectionId + " : " + reason);
            if (mPhone != null) {
                try {
                    mPhone.hangupConnection(connectionId, reason);
                    return true;
                } catch (CallStateException e) {
                    RwLog.e(TAG, "error hangup connection", e);
                }
            }
            return false;
        }

        @Override
        public boolean separateConnection(int connectionId) throws RemoteException {
            RwLog.d(TAG, "separateConnection: " + connectionId);
            if (mPhone != null) {
                try {
                    mPhone.separateConnection(connectionId);
                    return true;
                } catch (CallStateException e) {
                    RwLog.e(TAG, "error separate connection", e);
                }
            }
            return false;
        }

        @Override
        public void resetPendingDisconnect(int connectionId) throws RemoteException {
            RwLog.d(TAG, "resetPendingDisconnect: " + connectionId);
            if (mPhone != null) {
                try {
                    mPhone.resetPendingDisconnect(connectionId);
                } catch (CallStateException e) {
                    RwLog.e(TAG, "error resetting disconnect connection", e);
                }
            }
        }
        
        @Override
        public void sendDtmf(char c) throws RemoteException {
            RwLog.d(TAG, "sendDtmf: " + c);
            if (mPhone != null) {
                mPhone.sendDtmf(c);
            }
        }
        
        @Override
        public void setMute(boolean isMuted) throws RemoteException {
            RwLog.d(TAG, "setMute");
            if (mPhone != null) {
                mPhone.setMute(isMuted);
            }
        }

        @Override
        public boolean getMute() throws RemoteException {
            RwLog.d(TAG, "getMute");
            if (mPhone != null) {
                return mPhone.getMute();
            }
            
            return false;
        }
        
        @Override
        public boolean isInService() throws RemoteException {
            RwLog.d(TAG, "isInService");
            boolean isInService = false;
            if (mPhone != null) {
                // In airplane mode, service is reported only within 30 seconds after a
                // non-emergency outgoing call was detected. A call seen at 100,000 ms lets a query
                // at 120,000 ms through (20,000 is within 30,000) but not one at 140,000 ms. A
                // stamp of -1 always blocks it.
                if (isAirplaneModeOn() && (mLastOutgoingCallAttempt < 0 || 
                        (Common.saferElapsedRealtime() - mLastOutgoingCallAttempt) > TIME_TO_ALLOW_CALLS_IN_AIRPLANE_MODE)) {
                    RwLog.d(TAG, "isInService not allowed without outgoing call");
                } else {
                    isInService = mPhone.isInService();
                }
            }
            return isInService;
        }
        
        private boolean isAirplaneModeOn() {
            // A missing setting reads as 0, so airplane mode is then treated as off.
            return Settings.System.getInt(mContext.getContentResolver(), 
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }

        @Override
        public List<ConnectionInterop> getConnections() throws RemoteException {
            RwLog.d(TAG, "getConnections");
            
            // Returns null rather than an empty list when no phone is registered.
            return (mPhone != null ? mPhone.getConnectionsParcelable() : null);
        }

        @Override
        public void clearDisconnected() throws RemoteException {
            RwLog.d(TAG, "clearDisconnected");
            
            if (mPhone != null) {
                mPhone.clearDisconnected();
            }
        }

        @Override
        public void setEchoSuppressionEnabled(boolean enabled) throws RemoteException {
            RwLog.d(TAG, "setEchoSuppressionEnabled");
            if (mPhone != null) {
                mPhone.setEchoSuppressionEnabled(enabled);
            }
        }

        @Override
        public boolean getMessageWaitingIndicator() throws RemoteException {
            RwLog.d(TAG, "getMessageWaitingIndicator");
            return mPhone != null ? mPhone.getMessageWaitingIndicator() : false;
        }

        @Override
        public int getVoiceMessageCount() throws RemoteException {
            RwLog.d(TAG, "getVoiceMessageCount");
            return mPhone != null ? mPhone.getVoiceMessageCount() : 0;
        }

        @Override
        public String getVoicemailNumber() throws RemoteException {
            return mPhone != null ? mPhone.getVoicemailNumber() : null;
        }

        @Override
        public String getLine1Number() throws RemoteException {
            return mPhone != null ? mPhone.getLine1Number() : null;
        }

        @Override
        public void asyncSms(String callingPkg, String number, String text, IOutgoingSmsCallback callback) throws RemoteException {
            RwLog.d(TAG, "asyncSms: " + callingPkg);
            
            // Wraps the request so the messaging service's callbacks reach the system caller. The
            // message is queued even while the service is not yet bound.
            OutboundSmsMessage msg = new OutboundSmsMessage(callingPkg, number, text, callback);
            mSmsInterfacer.addOutboundMessage(msg);
        }

        @Override
        public void sendBurstDtmf(String dtmfString) throws RemoteException {
            RwLog.d(TAG, "sendBurstDtmf: " + dtmfString);
            
            if (mPhone != null && dtmfString != null) {
                // Each character goes out as a single DTMF tone, in string order; a null string is
                // ignored.
                for(char c : dtmfString.toCharArray()) {
                    mPhone.sendDtmf(c);
                }
            }
        }
    };

    /**
     * Holds one queued SMS request. mRwCallback is the object the messaging service receives, and
     * it forwards handled, deferred and canceled results unchanged to the caller's callback.
     */
    private static class OutboundSmsMessage {
        
        String mCallingPkg;
        String mNumber;
        String mText;
        private IOutgoingSmsCallback mSysCallback;
        
        IMessagingCallback mRwCallback = new IMessagingCallback.Stub() {
            
            @Override
            public void onSmsHandled() throws RemoteException {
                mSysCallback.onSmsHandled();
            }
            
            @Override
            public void onSmsDeferred(String number, List<String> texts)
                    throws RemoteException {
                mSysCallback.onSmsDeferred(number, texts);
            }
            
            @Override
            public void onSmsCanceled() throws RemoteException {
                mSysCallback.onSmsCanceled();
            }
        };
        
        public OutboundSmsMessage(String callingPkg, String number, String text, IOutgoingSmsCallback callback) {
            mCallingPkg = callingPkg;
            mNumber = number;
            mText = text;
            mSysCallback = callback;
        }
        
        /**
         * Reports a failed hand-off to the caller as a cancellation; a RemoteException at this
         * point is only logged.
         */
        public void onError() {
            try {
                mSysCallback.onSmsCanceled();
            } catch (RemoteException e) {
                RwLog.e(TAG, "exception sending sms error", e);
            }
        }
    }
    
    /**
     * Queues outbound SMS and delivers them through a bound IMessagingService. All state is
     * guarded by mLock, and mIsConnecting stops a second bindService while one bind is
     * outstanding.
     */
    private static class SmsInterfacer {
        Context mContext;
        IMessagingService mService;
        List<OutboundSmsMessage> mMessageQueue = new ArrayList<OutboundSmsMessage>();
        private Object mLock = new Object();
        private boolean mIsConnecting = false;
        private ServiceConnection mConnection = new ServiceConnection() {
            
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                synchronized (mLock) {
                    // Flushing the queue here delivers every message that was added while the bind
                    // was in progress.
                    mService = IMessagingService.Stub.asInterface(binder);
                    mIsConnecting = false;
                    sendQueuedMessages();
                }
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (mLock) {
                    // After a disconnect, the next addOutboundMessage binds again.
                    mIsConnecting = false;
                    mService = null;
                }   
            }
        };
        
        public SmsInterfacer(Context context) {
            mContext = context;
        }
        
        public void addOutboundMessage(OutboundSmsMessage message) {
            synchronized (mLock) {
                mMessageQueue.add(message);
            }
            
            // Called after the lock block ends; connectToRwService takes the lock again itself.
            connectToRwService();
        }

        private void connectToRwService() {
            synchronized (mLock) {
                // A binder that no longer answers a ping is treated like a missing one, so the
                // service is bound again rather than used.
                if (mService == null || !mService.asBinder().pingBinder()) {
                    if (!mIsConnecting) {
                        RwLog.d(TAG, "connecting to sms send service");
                        mIsConnecting = true;
                        Intent intent = new Intent();
                        intent.setClassName("com.teldavik.rw", "com.teldavik.rw.sms.MessagingService");
                        
                        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                            RwLog.e(TAG, "error binding to sms send service");
                            // On bind failure the messages stay queued, and the next
                            // addOutboundMessage tries to bind again.
                            mIsConnecting = false;
                        }
                    } else {
                        RwLog.d(TAG, "sms queued waiting for service connection");
                        // service is currently connecting, message will be sent through mConnection callback
                    }
                } else {
                    sendQueuedMessages();
                }
            }
        }

        /**
         * Called only once mService has been set. Messages go out in queue order, and a
         * RemoteException cancels just that message. The queue is cleared afterwards either way,
         * so no message is handed to the service twice.
         */
        private void sendQueuedMessages() {
            synchronized (mLock) {
                for (OutboundSmsMessage msg : mMessageQueue) {
                    try {
                        RwLog.d(TAG, "sending sms to sms send service");
                        mService.asyncSms(msg.mCallingPkg, msg.mNumber, msg.mText, msg.mRwCallback);
                    } catch (RemoteException e) {
                        RwLog.e(TAG, "error send sms send hop", e);
                        msg.onError();
                    }
                }
                
                mMessageQueue.clear();
            }
        }
    }
    
    public IPhone getBinder() {
        return mBinder;
    }
    
    public PhoneBase getPhone() {
        return mPhone;
    }
    
    /**
     * Registering the receiver here means outgoing calls are tracked from construction on, before
     * any phone has registered.
     */
    public VoipPhoneService(Context context) {
        mContext = context;
        mSmsInterfacer = new SmsInterfacer(context);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            mIsCdma = (phoneType == TelephonyManager.PHONE_TYPE_CDMA);
        } else {
            Log.e(TAG, "unable to determine whether phone is gsm or cdma");
            // Without a TelephonyManager the device is treated as CDMA, so hold swaps become flash
            // commands.
            mIsCdma = true;
        }
        context.registerReceiver(mOutgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
    }
    
    /**
     * Synchronized so two concurrent asyncDial calls cannot both pass the rate limit check and
     * start two lookups.
     */
    private synchronized void startDial(final String number, final IOutgoingDialCallback callback) throws RemoteException {
    	
        long timeSinceLastDial = SystemClock.elapsedRealtime() - mLastOutgoingDialAttempt;
        if (mPhone == null) {
            RwLog.e(TAG, "phone implementation is null");
            callback.onConnectionCanceled();
        } else if (timeSinceLastDial >= MIN_DELAY_BETWEEN_DIAL_ATTEMPTS) {
            mLastOutgoingDialAttempt = SystemClock.elapsedRealtime();
            // Keypad letters become digits and separators are removed before the lookup, e.g.
            // "555-CALL" becomes "5552255".
            final String strippedNumber = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(number));
            // The phone's current in-service state goes with the request, and the result comes
            // back through OutgoingHorseshoeCallback.
            Horseshoe.requestHorseshoe(mContext, strippedNumber, mPhone.isInService(), new OutgoingHorseshoeCallback(callback));
        } else {
            RwLog.e(TAG, "outgoing call already pending: " + timeSinceLastDial);
            callback.onConnectionCanceled();
        }
    }
    
    /**
     * Turns each Horseshoe outcome into one caller callback: established, deferred or canceled.
     * Each callback is queued through the phone's postRunnable.
     */
    private class OutgoingHorseshoeCallback implements Horseshoe.Callback {
        private final String TAG = OutgoingHorseshoeCallback.class.getSimpleName();
        
        private IOutgoingDialCallback mCallback;
        
        public OutgoingHorseshoeCallback(IOutgoingDialCallback callback) {
            mCallback = callback;
        }
        
        @Override
        public void onCanceled() {
            RwLog.i(TAG, "canceling telephony call");
            
            cancelConnection();
        }
        
        @Override
        public void onResult(final Uri uri) {        	
            // The dial runs in a runnable queued through the phone's postRunnable rather than in
            // this callback.
            mPhone.postRunnable(new Runnable() {

                @Override
                public void run() {
                    boolean success = false;
                    if (VDBG) RwLog.d(TAG, "onHorseshoeResult: " + (uri == null ? "null" : uri.toString()));
                    if (uri == null) {
                        RwLog.e(TAG, "received null horseshoe response - canceling call");
                    } else if (uri.getScheme().equals("sip")) {
                        if (mPhone != null) {
                            try {
                                // The user part of a SIP URI is dialed. "sip:1234@gw" loses
                                // everything up to the first colon, giving "1234@gw", then
                                // everything from the first @ onward, giving "1234".
                                String phoneNumber = uri.toString();
                                
                                if (phoneNumber.contains(":")) {
                                    phoneNumber = phoneNumber.substring(phoneNumber.indexOf(':') + 1);
                                }
                                
                                if (phoneNumber.contains("@")) {
                                    phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf('@'));
                                }
                                
                                int connectionId = mPhone.dial(phoneNumber);
                                // Only a positive id counts as success; 0 and the -1 failure value
                                // from dial lead to cancelConnection.
                                if (connectionId > 0) {
                                    establishConnection(connectionId);
                                    success = true;
                                } else {
                                    RwLog.e(TAG, "received negative connection id");
                                }
                            } catch (Exception e) {
                                RwLog.e(TAG, "unable to dial", e);
                            }
                        } else {
                            RwLog.e(TAG, "phone implementation is null");
                        }
                    } else {
                        // non-SIP results are handed back to the caller as a deferred dial string
                        deferConnection(uri.getSchemeSpecificPart());
                        // A deferred result counts as success, so the cancel branch below is
                        // skipped; "tel:1234" would be handed back as "1234".
                        success = true;
                    }
                    
                    if (!success) {
                        RwLog.e(TAG, "could not establish telephony call");
                        cancelConnection();
                    }
                }
            });
        }
        
        /**
         * Like deferConnection and establishConnection, this posts a further runnable, so the
         * caller callback runs after the current one has finished.
         */
        private void cancelConnection() {
            mPhone.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCallback.onConnectionCanceled();
                    } catch (RemoteException e) {
                        RwLog.e(TAG, "unable to post cancel callback", e);
                    }
                }
            });
        }

        private void deferConnection(final String dialString) {
            mPhone.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCallback.onConnectionDeferred(dialString);
                    } catch (RemoteException e) {
                        RwLog.e(TAG, "unable to post defer callback", e);
                    }
                }
            });
        }
        
        private void establishConnection(final int connectionId) {
            mPhone.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCallback.onConnectionEstablished(connectionId);
                    } catch (RemoteException e) {
                        RwLog.e(TAG, "unable to post establish callback", e);
                    }
                }
            });
        }
    }
    
    /**
     * Classifies each ACTION_NEW_OUTGOING_CALL broadcast. A non-emergency number stamps
     * mLastOutgoingCallAttempt with the current time, while an emergency or missing number sets it
     * to -1.
     */
    private final BroadcastReceiver mOutgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                if (phoneNumber != null && !PhoneNumberUtils.isLocalEmergencyNumber(context, phoneNumber)) {
                    RwLog.i(TAG, "detected normal outgoing call: " + phoneNumber);
                    mLastOutgoingCallAttempt = Common.saferElapsedRealtime();
                } else {
                    RwLog.i(TAG, "detected emergency outgoing call: " + phoneNumber);
                    mLastOutgoingCallAttempt = -1;
                }
            }
        }
    };
}
