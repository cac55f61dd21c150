/*
 * Runs a SIP-backed phone with three call slots (ringing, foreground and background) that share
 * the PhoneBase lock. The phone registers itself as the SipProfileUtils listener. On each profile
 * update it waits until no slot holds a live call, then closes the old profile and opens the new
 * one with SipManager. Incoming calls arrive as broadcasts to IncomingCallReceiver and are placed
 * in the ringing slot by canTake. Registration events fan out through
 * SipRegistrationListenerReceiver to SipListener, whose in-service flag gates dialing.
 */
package com.teldavik.rw.rwtelephony.phone.sip;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.CallType;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.State;
import com.teldavik.rw.internal.telephony.interop.phone.IPhoneService;
import com.teldavik.rw.rwtelephony.phone.CallStateException;
import com.teldavik.rw.rwtelephony.phone.ConnectionBase;
import com.teldavik.rw.rwtelephony.phone.PhoneBase;
import com.teldavik.rw.sip.SipAudioCall;
import com.teldavik.rw.sip.SipException;
import com.teldavik.rw.sip.SipManager;
import com.teldavik.rw.sip.SipProfile;
import com.teldavik.rw.sip.SipRegistrationListener;
import com.teldavik.rw.sip.SipSession;

public class SipPhone extends PhoneBase<SipCall> implements SipProfileUtils.SipProfileListener {
    private static final boolean DBG = true;
    private static final boolean VDBG = true;

    /**
     * Action of the broadcast SipManager sends for incoming calls; connectToSip puts it in the
     * PendingIntent and the constructor registers IncomingCallReceiver for it, so both must use
     * the same string.
     */
    private static final String INCOMING_CALL_ACTION =
            "com.teldavik.rw.rwtelephony.sip.phone.INCOMING";

    private SipManager mSipManager;
    private SipProfile mProfile;
    /**
     * True only after SipListener sees registration done for the current profile URI; reset to
     * false each time a profile is opened.
     */
    private boolean mIsInService;

    // A call is either ringing (2), foreground (0), or background (1).
    private SipCall mRingingCall = new SipCall(this, CallType.RINGING, mLock);
    private SipCall mForegroundCall = new SipCall(this, CallType.FOREGROUND, mLock);
    private SipCall mBackgroundCall = new SipCall(this, CallType.BACKGROUND, mLock);

    public SipPhone(Context context, IPhoneService phoneService) {
        super(context, phoneService);

        log("new SipPhone");

        // mProfile is seeded here, so the first connectToSip run, posted by sipProfileUpdated
        // below, closes this URI before opening the freshly read profile.
        mProfile = SipProfileUtils.getSipServer(context);
        mSipManager = SipManager.newInstance(context);
        mIsInService = false;

        IntentFilter filter = new IntentFilter();
        filter.addAction(INCOMING_CALL_ACTION);
        context.registerReceiver(new IncomingCallReceiver(), filter);

        SipProfileUtils.setListener(this);
        sipProfileUpdated();
    }

    private void connectToSip(SipProfile profile) {
        log("sip phone configured with new profile: " + profile);
        // The old profile is closed so the manager drops its registration before the new one
        // opens; a close failure is only logged and the switch continues.
        if (mProfile != null) {
            log("disconnecting from sip (received new profile)");
            try {
                mSipManager.close(mProfile.getUriString());
            } catch (SipException e) {
                loge("error disconnecting to sip", e);
            }
        }
        mProfile = profile; // handle profile == null after closing current client
        mIsInService = false;
        if (mProfile != null) {
            log("connecting to new sip profile");
            Intent intent = new Intent();
            intent.setAction(INCOMING_CALL_ACTION);
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, Intent.FILL_IN_DATA);
            try {
                // Registration events go both to a rebroadcaster for this profile's URI and to
                // SipListener, which sets mIsInService.
                SipRegistrationListenerReceiver receiver = new SipRegistrationListenerReceiver();
                receiver.addListener(new RebroadcastSipRegistrationListener(mContext,
                        profile.getUriString()));
                receiver.addListener(new SipListener());

                mSipManager.open(profile, pi, receiver);
            } catch (SipException e) {
                loge("error opening sip profile");
            }
        } else {
            log("unable to connect to sip profile (missing profile)");
        }
    }

    @Override
    public void sipProfileUpdated() {
        // A profile switch closes the current registration, so while any slot holds a live call
        // the check reposts itself every 5000 ms until all three are idle.
        if (mRingingCall.isAlive() || mForegroundCall.isAlive() || mBackgroundCall.isAlive()) {
            log("delaying sip configuration until phone call is complete");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sipProfileUpdated();
                }
            }, 5000);
        } else {
            // Posting to mHandler runs connectToSip on the handler's thread, and the profile is
            // reread at that moment, so the newest stored value wins.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    connectToSip(SipProfileUtils.getSipServer(mContext));
                }
            });
        }
    }

    @Override
    public SipCall getRingingCall() {
        return mRingingCall;
    }

    @Override
    public SipCall getForegroundCall() {
        return mForegroundCall;
    }

    @Override
    public SipCall getBackgroundCall() {
        return mBackgroundCall;
    }

    @Override
    protected boolean isDialAllowed() {
        return isInService();
    }

    @Override
    public boolean isInService() {
        log("isInService: " + mIsInService);
        return mIsInService;
    }

    @Override
    protected int dialInternal(String dialString) throws CallStateException {
        log("dialInternal: dialString=" + dialString);

        // If the foreground call is holding, switch it with the background call
        // before dialing.
        clearDisconnected(false);
        if (mForegroundCall.getState() == State.ACTIVE) {
            switchHoldingAndActive();
        }

        // After the optional swap, dialing only proceeds from state IDLE; any other state is
        // refused.
        if (mForegroundCall.getState() != State.IDLE) {
            throw new CallStateException("cannot dial in current state");
        }

        // Each new outgoing call starts unmuted; the connection id is returned, and any dial
        // failure is rethrown as CallStateException.
        mForegroundCall.setMute(false);
        try {
            ConnectionBase c = mForegroundCall.dial(dialString);
            return c.getId();
        } catch (Exception e) {
            loge("dialInternal: ", e);
            throw new CallStateException("dial error: " + e);
        }
    }

    @Override
    public void setEchoSuppressionEnabled(boolean enable) {
        synchronized (mLock) {
            mForegroundCall.setAudioGroupMode();
        }
    }

    @Override
    public void switchCalls(int call1, int call2) {
        // Swaps the objects in two slots in three passes: remember call1's object, store it in
        // call2's slot while keeping call2's old object, then put that object into call1's slot.
        // For example, with FOREGROUND and BACKGROUND, firstCall becomes fg, the background slot
        // becomes fg, and the foreground slot becomes the old bg. Passing the same type twice
        // leaves the slot unchanged.
        synchronized (mLock) {
            SipCall firstCall = null;
            SipCall secondCall = null;
            switch (call1) {
                case CallType.FOREGROUND:
                    firstCall = mForegroundCall;
                    break;
                case CallType.BACKGROUND:
                    firstCall = mBackgroundCall;
                    break;
                case CallType.RINGING:
                    firstCall = mRingingCall;
                    break;
                default:
                    break;
            }
            switch (call2) {
                case CallType.FOREGROUND:
                    secondCall = mForegroundCall;
                    mForegroundCall = firstCall;
                    break;
                case CallType.BACKGROUND:
                    secondCall = mBackgroundCall;
                    mBackgroundCall = firstCall;
                    break;
                case CallType.RINGING:
                    secondCall = mRingingCall;
                    mRingingCall = firstCall;
                    break;
                default:
                    break;
            }
            switch (call1) {
                case CallType.FOREGROUND:
                    mForegroundCall = secondCall;
                    break;
                case CallType.BACKGROUND:
                    mBackgroundCall = secondCall;
                    break;
                case CallType.RINGING:
                    mRingingCall = secondCall;
                    break;
                default:
                    break;
            }
        }
    }

    public boolean canTake(SipAudioCall incomingCall) {
        boolean ret = false;

        // Runs under mLock so the slot checks and the ringing-slot setup cannot interleave with
        // other code holding that lock, such as switchCalls.
        synchronized(mLock) {
            clearDisconnected();
            // A call is refused if one is already ringing, or if foreground and background are
            // both busy, since no slot would be free.
            if (mRingingCall.isAlive()) {
                log("canTake: ret=false, ringingCall not alive");
            } else if (mForegroundCall.isAlive() && mBackgroundCall.isAlive()) {
                log("canTake: ret=false, foreground and background both alive");
            } else {
                try {
                    log("canTake: taking call from: " + incomingCall
                            .getPeerProfile().getUriString());

                    // With a live foreground call, the new call is set up as a waiting call.
                    final boolean makeCallWait = mForegroundCall.isAlive();
                    mRingingCall.initIncomingCall(incomingCall, makeCallWait);

                    // call ended right away, reset the ringing call
                    if (incomingCall.getState() != SipSession.State.INCOMING_CALL) {
                        log("    canTake: call cancelled !!");
                        mRingingCall.reset();
                    }
                    ret = true;
                } catch (Exception e) {
                    log("    canTake: exception e=" + e);
                    mRingingCall.reset();
                    log("canTake: NOT taking !!");
                }
            }

            return ret;
        }
    }

    private class IncomingCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("incoming call: " + intent);

            SipAudioCall incomingCall = null;
            try {
                // No call listener is passed; if takeAudioCall throws, incomingCall stays null and
                // there is nothing to close.
                incomingCall = mSipManager.takeAudioCall(intent, null /*callListener*/);
                boolean took = canTake(incomingCall);
                // canTake never closes a call itself, so a refused call is closed here.
                if (!took) {
                    log("error accepting incoming call - dropping!");
                    incomingCall.close();
                }
            } catch (Exception e) {
                if (incomingCall != null) {
                    incomingCall.close();
                }
            }
        }
    }

    public SipAudioCall makeAudioCall(SipProfile peer, int timeout,
                                      SipAudioCall.Listener listener) throws CallStateException {
        try {
            // mProfile is the local side of the call; SipException is wrapped so callers see only
            // CallStateException.
            return mSipManager.makeAudioCall(mProfile, peer, listener, timeout);
        } catch (SipException e) {
            throw new CallStateException("unable to dial: " + e);
        }
    }

    public SipProfile getProfile() {
        return mProfile;
    }

    private class SipListener implements SipRegistrationListener {
        @Override
        public void onRegistering(String localProfileUri, boolean isDeregister) {
        }

        @Override
        public void onRegistrationDone(String localProfileUri, long expiryTime) {
            // Only events for the current profile URI count, so late callbacks from a profile that
            // connectToSip already closed cannot change mIsInService.
            if (mProfile != null && mProfile.getUriString().equals(localProfileUri)) {
                mIsInService = true;
            }
        }

        @Override
        public void onRegistrationFailed(String localProfileUri, int errorCode,
                                         String errorMessage) {
            if (mProfile != null && mProfile.getUriString().equals(localProfileUri)) {
                mIsInService = false;
            }
        }
    }
}
