package com.teldavik.rw.sip;

/** Hears the registration of one local profile; calls come on a SIP stack thread. */
public interface SipRegistrationListener {
    void onRegistering(String localProfileUri, boolean isDeregister);

    /** @param expiryTime when the registration runs out, in milliseconds since the epoch */
    void onRegistrationDone(String localProfileUri, long expiryTime);

    /** @param errorCode the SIP status of the final answer, or a negative {@link SipErrorCode} */
    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
