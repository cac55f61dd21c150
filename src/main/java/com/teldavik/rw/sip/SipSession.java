package com.teldavik.rw.sip;

/**
 * One SIP dialog of a local profile, as the SIP service runs it: an INVITE out or in, its
 * answers, re-INVITEs, CANCEL and BYE. {@link SipAudioCall} puts the audio on top of it.
 */
public abstract class SipSession {
    public static class State {
        public static final int READY_TO_CALL = 0;
        public static final int REGISTERING = 1;
        public static final int DEREGISTERING = 2;
        public static final int INCOMING_CALL = 3;
        public static final int INCOMING_CALL_ANSWERING = 4;
        public static final int OUTGOING_CALL = 5;
        public static final int OUTGOING_CALL_RING_BACK = 6;
        public static final int OUTGOING_CALL_CANCELING = 7;
        public static final int IN_CALL = 8;
        public static final int ENDING_CALL = 10;
    }

    /** Events of the session, on a SIP stack thread; the SDP is the peer's. */
    public interface Listener {
        void onCalling(SipSession session);

        /** An INVITE came in: the first one of the call, or the peer's re-INVITE during it. */
        void onRinging(SipSession session, SipProfile caller, String sdp);

        void onRingingBack(SipSession session);

        /** The call is up, or changed by a re-INVITE either way. */
        void onCallEstablished(SipSession session, String sdp);

        void onCallEnded(SipSession session);

        void onCallBusy(SipSession session);

        void onError(SipSession session, int errorCode, String errorMessage);
    }

    public abstract int getState();

    /** The address of this device the session's SIP (and so its media) uses. */
    public abstract String getLocalIp();

    public abstract SipProfile getLocalProfile();

    public abstract SipProfile getPeerProfile();

    public abstract void setListener(Listener listener);

    public abstract void makeCall(SipProfile peer, String sdp, int timeoutSeconds)
            throws SipException;

    /** Answers the INVITE that rang (the first, or a re-INVITE) with 200 and this SDP. */
    public abstract void answerCall(String sdp, int timeoutSeconds) throws SipException;

    /** Sends a re-INVITE with this SDP offer. */
    public abstract void changeCall(String sdp, int timeoutSeconds) throws SipException;

    /** BYE when established, CANCEL when calling out, 486 when ringing in. */
    public abstract void endCall() throws SipException;
}
