/*
 * Turns each registration callback for one profile into an ACTION_SIP_REGISTRATION broadcast. The
 * broadcast carries a state string and the profile URI, plus the expiry time on success or the
 * error code and message on failure.
 */
package com.teldavik.rw.rwtelephony.phone.sip;

import android.content.Context;
import android.content.Intent;

import com.teldavik.rw.sip.SipRegistrationListener;

/**
 * Hands each registration event of one profile on as a broadcast to the carrier's main app.
 */
public class RebroadcastSipRegistrationListener implements SipRegistrationListener {
    /**
     * These action and extra names are what receivers match on, so changing any of them breaks
     * every receiver that reads them.
     */
    public static final String ACTION_SIP_REGISTRATION = "com.teldavik.rw.SIP_REGISTRATION";
    public static final String EXTRA_PROFILE_URI = "com.teldavik.rw.EXTRA_PROFILE_URI";
    public static final String EXTRA_STATE = "com.teldavik.rw.EXTRA_REGISTRATION_STATE";
    public static final String EXTRA_EXPIRY_TIME = "com.teldavik.rw.EXTRA_EXPIRY_TIME";
    public static final String EXTRA_ERROR_CODE = "com.teldavik.rw.EXTRA_ERROR_CODE";
    public static final String EXTRA_ERROR_MESSAGE = "com.teldavik.rw.EXTRA_ERROR_MESSAGE";

    private final Context mContext;
    private final String mProfileUri;

    /**
     * profileUri is the fallback for callbacks that give no local profile URI.
     */
    public RebroadcastSipRegistrationListener(Context context, String profileUri) {
        mContext = context;
        mProfileUri = profileUri;
    }

    @Override
    public void onRegistering(String localProfileUri, boolean isDeregister) {
        send(intent(localProfileUri, isDeregister ? "DEREGISTERING" : "REGISTERING"));
    }

    @Override
    public void onRegistrationDone(String localProfileUri, long expiryTime) {
        send(intent(localProfileUri, "REGISTERED").putExtra(EXTRA_EXPIRY_TIME, expiryTime));
    }

    @Override
    public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
        send(intent(localProfileUri, "FAILED").putExtra(EXTRA_ERROR_CODE, errorCode)
                .putExtra(EXTRA_ERROR_MESSAGE, errorMessage));
    }

    /**
     * When the callback's URI is null, the constructor's profile URI goes into the extra instead,
     * so the extra is not left null for that reason.
     */
    private Intent intent(String localProfileUri, String state) {
        return new Intent(ACTION_SIP_REGISTRATION).putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_PROFILE_URI, localProfileUri != null ? localProfileUri : mProfileUri);
    }

    private void send(Intent intent) {
        // Sent with a receiver permission, so only apps holding that permission get the broadcast.
        mContext.sendBroadcast(intent, "com.teldavik.rw.RW_APP_PERMISSION");
    }
}
