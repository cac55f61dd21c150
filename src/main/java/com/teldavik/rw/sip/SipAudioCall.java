/*
 * Runs one audio call over a SipSession: builds our SDP offer or answer, sets the AudioStream from
 * the peer's SDP once the session is established, and switches its AudioGroup between normal,
 * muted and on-hold. App calls (makeCall or attachCall, then answerCall, holdCall, continueCall,
 * endCall) drive the session, and the session's events come back on a SIP stack thread through
 * mSessionListener, which updates the shared state and forwards to the app's Listener. attach must
 * run first, since offers and answers read mSession and mStream. Methods that touch the stream and
 * hold flags synchronize on the call.
 */
package com.teldavik.rw.sip;

import android.content.Context;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rtp.AudioCodec;
import com.teldavik.rw.rtp.AudioCrypto;
import com.teldavik.rw.rtp.RtpFactory;
import com.teldavik.rw.rtp.group.AudioGroup;
import com.teldavik.rw.rtp.stream.AudioStream;

import java.io.IOException;
import java.net.InetAddress;

/**
 * An audio call over one {@link SipSession}: the SDP offer and answer, the call's
 * {@link AudioStream} set from the peer's SDP, its {@link AudioGroup}, hold and resume by
 * re-INVITE, mute and DTMF.
 */
public class SipAudioCall {
    private static final String TAG = SipAudioCall.class.getSimpleName();
    /**
     * Timeout handed to answerCall when a re-INVITE arrives during the call.
     */
    private static final int SESSION_TIMEOUT = 5;

    /** Call events, on a SIP stack thread; each one not overridden calls {@link #onChanged}. */
    public static class Listener {
        public void onReadyToCall(SipAudioCall call) { onChanged(call); }
        public void onCalling(SipAudioCall call) { onChanged(call); }
        public void onRinging(SipAudioCall call, SipProfile caller) { onChanged(call); }
        public void onRingingBack(SipAudioCall call) { onChanged(call); }
        public void onCallEstablished(SipAudioCall call) { onChanged(call); }
        public void onCallEnded(SipAudioCall call) { onChanged(call); }
        public void onCallBusy(SipAudioCall call) { onChanged(call); }
        public void onCallHeld(SipAudioCall call) { onChanged(call); }
        public void onError(SipAudioCall call, int errorCode, String errorMessage) { onChanged(call); }
        /**
         * Default target of every other event; does nothing unless overridden.
         */
        public void onChanged(SipAudioCall call) { }
    }

    private final Context mContext;
    private final SipProfile mLocalProfile;
    private SipSession mSession;
    private SipProfile mPeerProfile;
    /**
     * Volatile because the app sets it while SIP stack threads read it.
     */
    private volatile Listener mListener;
    private AudioStream mStream;
    private AudioGroup mGroup;
    /**
     * Our key: made when the profile enables SRTP or the peer offers SRTP; once set, offers carry
     * it and established demands a peer key.
     */
    private AudioCrypto mCrypto;
    /**
     * The peer's offer while ringing, then the SDP that last established the stream.
     */
    private String mPeerSd;
    private boolean mInCall;
    private boolean mHold;
    /**
     * Set from the peer's direction; mHold is our own hold.
     */
    private boolean mPeerHold;
    private boolean mMuted;
    /**
     * Kept after an error so a later setListener with callbackImmediately can replay it.
     */
    private int mErrorCode = SipErrorCode.NO_ERROR;
    private String mErrorMessage;

    public SipAudioCall(Context context, SipProfile localProfile) {
        mContext = context;
        mLocalProfile = localProfile;
    }

    public void setListener(Listener listener) {
        setListener(listener, false);
    }

    /** With callbackImmediately, the listener hears the call's present state at once. */
    public void setListener(Listener listener, boolean callbackImmediately) {
        mListener = listener;
        if (listener == null || !callbackImmediately) {
            return;
        }
        // An error outranks being in the call, which outranks the session's state.
        if (mErrorCode != SipErrorCode.NO_ERROR) {
            listener.onError(this, mErrorCode, mErrorMessage);
        } else if (mInCall) {
            if (mHold) {
                listener.onCallHeld(this);
            } else {
                listener.onCallEstablished(this);
            }
        } else {
            switch (getState()) {
                case SipSession.State.INCOMING_CALL:
                    listener.onRinging(this, mPeerProfile);
                    break;
                case SipSession.State.OUTGOING_CALL:
                    listener.onCalling(this);
                    break;
                case SipSession.State.OUTGOING_CALL_RING_BACK:
                    listener.onRingingBack(this);
                    break;
                default:
                    listener.onReadyToCall(this);
            }
        }
    }

    /** Places the call on a new session (SipManager.makeAudioCall). */
    void makeCall(SipProfile peer, SipSession session, int timeout) throws SipException {
        mPeerProfile = peer;
        // Must precede offer, which reads mSession and mStream.
        attach(session);
        if (mLocalProfile.isSrtpEnabled()) {
            // Generated before the offer so it goes into the crypto line.
            mCrypto = AudioCrypto.generate();
        }
        session.makeCall(peer, offer(Sdp.SENDRECV), timeout);
    }

    /** Takes a ringing incoming session with the peer's offer (SipManager.takeAudioCall). */
    void attachCall(SipSession session, String offer) throws SipException {
        mPeerProfile = session.getPeerProfile();
        mPeerSd = offer;
        attach(session);
    }

    private void attach(SipSession session) throws SipException {
        try {
            // The stream binds to the session's local address, the same one the SDP announces.
            mStream = new AudioStream(InetAddress.getByName(session.getLocalIp()));
        } catch (IOException e) {
            throw new SipException("no audio stream", e);
        }
        mStream.setMultiTransport(false, mLocalProfile.getSrtpSharedSecret(), null);
        mSession = session;
        // Hooked last, so session events find mSession and mStream already set.
        session.setListener(mSessionListener);
    }

    private String offer(String direction) {
        return Sdp.offer(mSession.getLocalIp(), mStream.getLocalPort(), RtpFactory.getCodecs(),
                mCrypto, direction);
    }

    private synchronized String answer(String offer) throws SipException {
        Sdp sdp = Sdp.parse(offer);
        // The peer asks for SRTP that our profile didn't turn on, so a key is made just to answer.
        if (sdp.secure && mCrypto == null) {
            mCrypto = AudioCrypto.generate();
        }
        String answer = sdp.answer(mSession.getLocalIp(), mStream.getLocalPort(),
                RtpFactory.getCodecs(), mCrypto, mHold ? Sdp.SENDONLY : Sdp.SENDRECV);
        if (answer == null) {
            throw new SipException("no codec in common: " + offer);
        }
        return answer;
    }

    public void answerCall(int timeout) throws SipException {
        SipSession session = mSession;
        if (session == null || mPeerSd == null) {
            throw new SipException("no call to answer");
        }
        // answer throws before the session is touched when the offer is unusable.
        session.answerCall(answer(mPeerSd), timeout);
    }

    public void endCall() throws SipException {
        SipSession session = mSession;
        // Released before endCall so the stream is freed even if endCall throws.
        release();
        if (session != null) {
            session.endCall();
        }
    }

    public void holdCall(int timeout) throws SipException {
        synchronized (this) {
            // Does nothing when already held or no call is attached.
            if (mHold || mSession == null) {
                return;
            }
            mHold = true;
            // The group goes on hold at once, before the re-INVITE; its answer returns through
            // onCallEstablished.
            setMode();
        }
        mSession.changeCall(offer(Sdp.SENDONLY), timeout);
    }

    public void continueCall(int timeout) throws SipException {
        synchronized (this) {
            if (!mHold || mSession == null) {
                return;
            }
            mHold = false;
            setMode();
        }
        mSession.changeCall(offer(Sdp.SENDRECV), timeout);
    }

    public synchronized void toggleMute() {
        mMuted = !mMuted;
        setMode();
    }

    public int getState() {
        SipSession session = mSession;
        return session == null ? SipSession.State.READY_TO_CALL : session.getState();
    }

    public synchronized boolean isInCall() { return mInCall; }
    public synchronized boolean isOnHold() { return mHold; }
    public synchronized boolean isMuted() { return mMuted; }
    public SipProfile getPeerProfile() { return mPeerProfile; }
    public synchronized AudioStream getAudioStream() { return mStream; }
    public synchronized AudioGroup getAudioGroup() { return mGroup; }

    /** Moves the call's stream into this group (conference). */
    public synchronized void setAudioGroup(AudioGroup group) {
        // Only a stream already in a group moves now; otherwise startAudio joins it later.
        if (mStream != null && mStream.getGroup() != null) {
            mStream.join(group);
        }
        mGroup = group;
        setMode();
    }

    /** Creates the call's group if it has none and joins the stream to it. */
    public synchronized void startAudio() {
        // Before the call is established there is no peer address for the stream.
        if (!mInCall || mStream == null) {
            return;
        }
        if (mGroup == null) {
            mGroup = RtpFactory.createAudioGroup(mContext, mCrypto);
        }
        mStream.join(mGroup);
        setMode();
    }

    /** Ends the call quietly and releases its stream. */
    public void close() {
        SipSession session = mSession;
        // Cleared first so the ending session reports nothing to the app.
        mListener = null;
        release();
        if (session != null) {
            session.setListener(null);
            try {
                session.endCall();
            } catch (SipException e) {
                RwLog.w(TAG, "close: " + e);
            }
        }
    }

    private synchronized void release() {
        // Hold and mute flags and mStream itself stay as they are.
        mInCall = false;
        if (mStream != null) {
            mStream.release();
        }
    }

    private void setMode() {
        if (mGroup != null) {
            // Either side's hold outranks mute.
            mGroup.setMode(mHold || mPeerHold ? AudioGroup.MODE_ON_HOLD
                    : mMuted ? AudioGroup.MODE_MUTED : AudioGroup.MODE_NORMAL);
        }
    }

    /** Sets the stream from the peer's SDP; a stream in a group rejoins to take the change. */
    private synchronized void established(String sdp) throws SipException {
        Sdp peer = Sdp.parse(sdp);
        AudioCodec codec = peer.codec(RtpFactory.getCodecs());
        // When we hold a key, the peer must answer with crypto too.
        if (codec == null || peer.address == null || (mCrypto != null && peer.crypto == null)) {
            throw new SipException("unusable SDP: " + sdp);
        }
        AudioGroup group = mStream.getGroup();
        // The stream leaves its group while its peer, codec and key change, then rejoins the same
        // group, which may be none.
        mStream.join(null);
        try {
            mStream.associate(InetAddress.getByName(peer.address), peer.port);
        } catch (IOException e) {
            throw new SipException("bad peer address " + peer.address, e);
        }
        mStream.setCodec(codec);
        mStream.setDtmfType(peer.dtmfType());
        mStream.setCrypto(peer.crypto);
        mStream.join(group);
        mPeerSd = sdp;
        mPeerHold = peer.isHold();
        mInCall = true;
        setMode();
    }

    /** Ends the session on an SDP that can't be used, and reports it as the call's error. */
    private void fail(SipSession session, SipException e) {
        // Unhooked before endCall so the ending session raises no events here; the error then goes
        // through onError so its code and message are kept.
        session.setListener(null);
        try {
            session.endCall();
        } catch (SipException ignored) {
        }
        mSessionListener.onError(session, SipErrorCode.CLIENT_ERROR, e.getMessage());
    }

    private final SipSession.Listener mSessionListener = new SipSession.Listener() {
        @Override
        public void onCalling(SipSession session) {
            Listener l = mListener;
            if (l != null) l.onCalling(SipAudioCall.this);
        }

        @Override
        public void onRinging(SipSession session, SipProfile caller, String sdp) {
            // Ringing before the call is up is the first INVITE, kept for answerCall; once in the
            // call it is a re-INVITE, answered at once.
            if (!isInCall()) {
                mPeerSd = sdp;
                Listener l = mListener;
                if (l != null) l.onRinging(SipAudioCall.this, caller);
                return;
            }
            try {
                session.answerCall(answer(sdp), SESSION_TIMEOUT);
            } catch (SipException e) {
                fail(session, e);
            }
        }

        @Override
        public void onRingingBack(SipSession session) {
            Listener l = mListener;
            if (l != null) l.onRingingBack(SipAudioCall.this);
        }

        @Override
        public void onCallEstablished(SipSession session, String sdp) {
            try {
                established(sdp);
            } catch (SipException e) {
                fail(session, e);
                return;
            }
            Listener l = mListener;
            if (l != null) {
                // Reports our own hold, not the peer's.
                if (isOnHold()) {
                    l.onCallHeld(SipAudioCall.this);
                } else {
                    l.onCallEstablished(SipAudioCall.this);
                }
            }
        }

        @Override
        public void onCallEnded(SipSession session) {
            release();
            Listener l = mListener;
            if (l != null) l.onCallEnded(SipAudioCall.this);
        }

        @Override
        public void onCallBusy(SipSession session) {
            release();
            Listener l = mListener;
            if (l != null) l.onCallBusy(SipAudioCall.this);
        }

        @Override
        public void onError(SipSession session, int errorCode, String errorMessage) {
            // An error inside an established call keeps the stream; any other state frees it.
            if (session.getState() != SipSession.State.IN_CALL) {
                release();
            }
            mErrorCode = errorCode;
            mErrorMessage = errorMessage;
            Listener l = mListener;
            if (l != null) l.onError(SipAudioCall.this, errorCode, errorMessage);
        }
    };
}
