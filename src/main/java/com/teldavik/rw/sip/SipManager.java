package com.teldavik.rw.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.teldavik.rw.server.sip.SipService;

/**
 * The app's door to the SIP service: opens and closes local profiles (registration and incoming
 * calls), places audio calls and takes the ones that ring.
 */
public class SipManager {
    /** Extras of the incoming-call PendingIntent: the session's Call-ID and the peer's offer. */
    public static final String EXTRA_CALL_ID = "com.teldavik.rw.sip.CALL_ID";
    public static final String EXTRA_OFFER_SD = "com.teldavik.rw.sip.OFFER_SD";

    private final Context mContext;

    private SipManager(Context context) {
        mContext = context;
    }

    public static SipManager newInstance(Context context) {
        return new SipManager(context);
    }

    public static boolean isIncomingCallIntent(Intent intent) {
        return intent != null && intent.getStringExtra(EXTRA_CALL_ID) != null
                && intent.getStringExtra(EXTRA_OFFER_SD) != null;
    }

    /**
     * Opens the profile: registers it when its auto-registration is on, and sends
     * incomingCallIntent (with the extras takeAudioCall reads) for each INVITE to it.
     */
    public void open(SipProfile localProfile, PendingIntent incomingCallIntent,
            SipRegistrationListener listener) throws SipException {
        SipService.get().open(localProfile, incomingCallIntent, listener);
    }

    /** Closes the profile: no more incoming calls; unregisters it, quietly. */
    public void close(String localProfileUri) throws SipException {
        SipService.get().close(localProfileUri);
    }

    public SipAudioCall makeAudioCall(SipProfile localProfile, SipProfile peerProfile,
            SipAudioCall.Listener listener, int timeout) throws SipException {
        SipAudioCall call = new SipAudioCall(mContext, localProfile);
        call.setListener(listener);
        call.makeCall(peerProfile, SipService.get().createSession(localProfile), timeout);
        return call;
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
            throws SipException {
        if (!isIncomingCallIntent(incomingCallIntent)) {
            throw new SipException("not an incoming call intent: " + incomingCallIntent);
        }
        SipSession session = SipService.get().getSession(
                incomingCallIntent.getStringExtra(EXTRA_CALL_ID));
        if (session == null) {
            throw new SipException("no such call: " + incomingCallIntent);
        }
        SipAudioCall call = new SipAudioCall(mContext, session.getLocalProfile());
        call.attachCall(session, incomingCallIntent.getStringExtra(EXTRA_OFFER_SD));
        call.setListener(listener);
        return call;
    }
}
