/*
 * Drives one call's SIP dialog through its states: an outgoing call (INVITE with an optional
 * no-answer timer, then CANCEL), an incoming call (ring then answerCall), a re-INVITE (changeCall)
 * and the end of the call (endCall or BYE). SipService feeds it replies, requests, timeouts and
 * digest retries from its stack listener. The session sits in the service's Call-ID map from the
 * INVITE until finish, which runs once and reports the call as ended, busy or failed to the
 * listener. Most transaction and dialog fields are set under the object's lock, while mState is
 * volatile and is read without it.
 */
package com.teldavik.rw.server.sip;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.sip.SipErrorCode;
import com.teldavik.rw.sip.SipException;
import com.teldavik.rw.sip.SipProfile;
import com.teldavik.rw.sip.SipSession;

import gov.nist.javax.sip.Utils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.address.Address;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

/** A call's SIP dialog on the service's stack. */
class SipSessionImpl extends SipSession {
    private static final String TAG = SipSessionImpl.class.getSimpleName();
    /**
     * A local code passed to finish() only to pick onCallBusy over onError.
     */
    private static final int BUSY = 1;

    private final SipService mService;
    private final SipProfile mLocalProfile;
    private final SipProvider mProvider;
    /**
     * The To tag used on every response this side sends to a request whose To has no tag yet.
     */
    private final String mTag = Utils.getInstance().generateTag();
    private volatile int mState = State.READY_TO_CALL;
    private volatile Listener mListener;
    private SipProfile mPeerProfile;
    private String mCallId;
    private Dialog mDialog;
    private ClientTransaction mInviteCt;
    private ServerTransaction mInviteSt;
    private String mPeerSdp;
    /**
     * Set by answerCall and taken by the next ACK, which then reports the call as established.
     */
    private boolean mAnswered;
    /**
     * Makes finish() one-shot. A 2xx that arrives after it is hung up with a BYE.
     */
    private boolean mEnded;

    SipSessionImpl(SipService service, SipProfile localProfile, SipProvider provider) {
        mService = service;
        mLocalProfile = localProfile;
        mProvider = provider;
    }

    @Override public int getState() { return mState; }
    @Override public String getLocalIp() { return mProvider.getListeningPoint("udp").getIPAddress(); }
    @Override public SipProfile getLocalProfile() { return mLocalProfile; }
    @Override public SipProfile getPeerProfile() { return mPeerProfile; }
    @Override public void setListener(Listener listener) { mListener = listener; }

    @Override
    public synchronized void makeCall(SipProfile peer, String sdp, int timeout) throws SipException {
        mPeerProfile = peer;
        try {
            Address to = mService.address(peer);
            CallIdHeader callId = mProvider.getNewCallId();
            mCallId = callId.getCallId();
            // The first INVITE has CSeq 1 and gets its Route and Contact from the service.
            Request r = mService.request(Request.INVITE, mLocalProfile, to.getURI(), to, mProvider,
                    callId, 1);
            r.setContent(sdp, mService.mHeaderFactory.createContentTypeHeader("application", "sdp"));
            // Entered before sending so in-dialog requests from the peer find the session; it is
            // removed again if sending fails.
            mService.mSessions.put(mCallId, this);
            mState = State.OUTGOING_CALL;
            mInviteCt = mService.send(mProvider, r, this);
            mDialog = mInviteCt.getDialog();
        } catch (Exception e) {
            mService.mSessions.remove(mCallId);
            mState = State.READY_TO_CALL;
            throw new SipException("INVITE to " + peer + " failed", e);
        }
        // This runs still inside the lock, so onCalling reaches the listener before onResponse can
        // report ringing or an answer.
        Listener l = mListener;
        if (l != null) {
            l.onCalling(this);
        }
        if (timeout > 0) {
            // Worked: with timeout 30 the check runs 30 s later. It acts only if the call is still
            // unanswered; it then sends CANCEL and reports TIME_OUT, and the later 487 finds the
            // session already finished.
            mService.mTimer.schedule(() -> {
                if (mState == State.OUTGOING_CALL || mState == State.OUTGOING_CALL_RING_BACK) {
                    cancel();
                    finish(SipErrorCode.TIME_OUT, "no answer in " + timeout + " s");
                }
            }, timeout, TimeUnit.SECONDS);
        }
    }

    /** Rings an incoming INVITE (180) and returns the peer's offer. */
    synchronized String ring(ServerTransaction st, SipProfile caller) throws Exception {
        mInviteSt = st;
        mPeerProfile = caller;
        mDialog = st.getDialog();
        mCallId = ((CallIdHeader) st.getRequest().getHeader(CallIdHeader.NAME)).getCallId();
        // The offer is the request body as UTF-8, or "" when the INVITE has none.
        mPeerSdp = content(st.getRequest());
        mState = State.INCOMING_CALL;
        // The 180 carries this side's To tag and Contact.
        respond(st, Response.RINGING, null);
        return mPeerSdp;
    }

    @Override
    public synchronized void answerCall(String sdp, int timeout) throws SipException {
        // Each INVITE is answered only once, since the transaction is cleared after the 200.
        if (mInviteSt == null) {
            throw new SipException("no INVITE to answer");
        }
        try {
            respond(mInviteSt, Response.OK, sdp);
        } catch (Exception e) {
            throw new SipException("answer failed", e);
        }
        mInviteSt = null;
        mAnswered = true;
        // For an answered re-INVITE the state stays IN_CALL; only the first answer moves
        // INCOMING_CALL forward.
        if (mState == State.INCOMING_CALL) {
            mState = State.INCOMING_CALL_ANSWERING;
        }
    }

    @Override
    public synchronized void changeCall(String sdp, int timeout) throws SipException {
        if (mState != State.IN_CALL) {
            throw new SipException("not in a call");
        }
        try {
            // The dialog sets the Call-ID, tags and next CSeq; the Contact is then replaced with
            // this provider's own.
            Request r = mDialog.createRequest(Request.INVITE);
            r.setHeader(mService.contact(mLocalProfile, mProvider));
            r.setContent(sdp, mService.mHeaderFactory.createContentTypeHeader("application", "sdp"));
            ClientTransaction ct = mProvider.getNewClientTransaction(r);
            // The application data routes the re-INVITE's replies and timeouts back here through
            // the service.
            ct.setApplicationData(this);
            mDialog.sendRequest(ct);
        } catch (Exception e) {
            throw new SipException("re-INVITE failed", e);
        }
    }

    @Override
    public void endCall() throws SipException {
        switch (mState) {
            case State.OUTGOING_CALL:
            case State.OUTGOING_CALL_RING_BACK:
                // No finish here: the call ends when the 487 or a late 200 arrives, or in cancel()
                // if the CANCEL cannot be sent.
                cancel();
                return;
            case State.INCOMING_CALL:
                try {
                    // An unanswered incoming call is rejected with 486.
                    respond(mInviteSt, Response.BUSY_HERE, null);
                } catch (Exception e) {
                    RwLog.w(TAG, "reject: " + e);
                }
                break;
            case State.INCOMING_CALL_ANSWERING:
            case State.IN_CALL:
                bye();
                break;
            default:
        }
        finish(SipErrorCode.NO_ERROR, null);
    }

    private synchronized void cancel() {
        // Set before the CANCEL goes out, so replies and timeouts treat the call as cancelled.
        mState = State.OUTGOING_CALL_CANCELING;
        try {
            mService.send(mProvider, mInviteCt.createCancel(), this);
        } catch (Exception e) {
            RwLog.w(TAG, "CANCEL: " + e);
            finish(SipErrorCode.NO_ERROR, null);
        }
    }

    private synchronized void bye() {
        try {
            // Failures are only logged; the callers finish the session either way.
            ClientTransaction ct = mProvider.getNewClientTransaction(mDialog.createRequest(Request.BYE));
            ct.setApplicationData(this);
            mDialog.sendRequest(ct);
        } catch (Exception e) {
            RwLog.w(TAG, "BYE: " + e);
        }
    }

    /** The retry of a challenged INVITE replaces it. */
    synchronized void challenged(ClientTransaction old, ClientTransaction retry) {
        // Only the initial INVITE is tracked, so only it is replaced; the retry has its own
        // transaction and dialog.
        if (old == mInviteCt) {
            mInviteCt = retry;
            mDialog = retry.getDialog();
        }
    }

    void onResponse(Response response, ClientTransaction ct) {
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        int code = response.getStatusCode();
        Listener l;
        synchronized (this) { // waits for makeCall to report the call before its responses
            l = mListener;
        }
        // Only replies to INVITEs matter; replies to CANCEL, BYE and other methods are dropped.
        if (!cseq.getMethod().equals(Request.INVITE)) {
            return;
        }
        if (code < 200) {
            // 100 Trying changes nothing, and any 180-199 moves an unanswered call to ring-back
            // once.
            if (code >= 180 && mState == State.OUTGOING_CALL) {
                mState = State.OUTGOING_CALL_RING_BACK;
                if (l != null) {
                    l.onRingingBack(this);
                }
            }
            return;
        }
        if (code < 300) {
            try {
                Dialog dialog = ct.getDialog();
                // A 2xx to an INVITE, the first one or a re-INVITE, is ACKed here using the CSeq
                // of the reply.
                dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
                mDialog = dialog;
            } catch (Exception e) {
                RwLog.w(TAG, "ACK: " + e);
            }
            // An answer that arrives after a cancel or after the session ended is hung up straight
            // away.
            if (mState == State.OUTGOING_CALL_CANCELING || mEnded) {
                bye();
                finish(SipErrorCode.NO_ERROR, null);
            } else {
                mState = State.IN_CALL;
                if (l != null) {
                    l.onCallEstablished(this, content(response));
                }
            }
        } else if (mState == State.IN_CALL) {
            RwLog.w(TAG, "re-INVITE refused: " + code);
        } else if (code == Response.REQUEST_TERMINATED
                || mState == State.OUTGOING_CALL_CANCELING) {
            finish(SipErrorCode.NO_ERROR, null);
        } else if (code == Response.BUSY_HERE || code == Response.BUSY_EVERYWHERE
                || code == Response.DECLINE) {
            finish(BUSY, null);
        } else {
            // Worked: "404 Not Found" ends the call with PEER_NOT_REACHABLE and the message "404
            // Not Found".
            finish(errorCode(code), code + " " + response.getReasonPhrase());
        }
    }

    void onRequest(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        String method = request.getMethod();
        Listener l = mListener;
        // Only the first ACK after an answer reports the call; it hands over the offer kept from
        // the INVITE.
        if (method.equals(Request.ACK)) {
            boolean answered;
            synchronized (this) {
                answered = mAnswered;
                mAnswered = false;
            }
            if (answered) {
                mState = State.IN_CALL;
                if (l != null) {
                    l.onCallEstablished(this, mPeerSdp);
                }
            }
            return;
        }
        ServerTransaction st = SipService.serverTransaction(event);
        if (method.equals(Request.INVITE)) {
            // A re-INVITE is taken only in a call that has a listener; any other in-dialog INVITE
            // gets 491.
            if (mState != State.IN_CALL || l == null) {
                respond(st, Response.REQUEST_PENDING, null);
                return;
            }
            synchronized (this) {
                // Kept so answerCall() answers this re-INVITE; the listener gets its offer through
                // onRinging.
                mInviteSt = st;
                mPeerSdp = content(request);
            }
            l.onRinging(this, mPeerProfile, mPeerSdp);
            return;
        }
        // Every other request, such as BYE, CANCEL or INFO, gets 200.
        respond(st, Response.OK, null);
        // A CANCEL of a still-ringing incoming call also ends the INVITE with 487.
        if (method.equals(Request.CANCEL) && mState == State.INCOMING_CALL) {
            respond(mInviteSt, Response.REQUEST_TERMINATED, null);
            finish(SipErrorCode.NO_ERROR, null);
        } else if (method.equals(Request.BYE)) {
            finish(SipErrorCode.NO_ERROR, null);
        }
    }

    void onTimeout(ClientTransaction ct) {
        // An INVITE that times out before the call is up ends it, and counts as a normal end when
        // it was being cancelled.
        if (ct.getRequest().getMethod().equals(Request.INVITE) && mState != State.IN_CALL) {
            finish(mState == State.OUTGOING_CALL_CANCELING ? SipErrorCode.NO_ERROR
                    : SipErrorCode.TIME_OUT, "no answer");
        } else if (mState == State.IN_CALL) {
            // The dialog stays up: the peer may come back, and the call decides when to end.
            Listener l = mListener;
            if (l != null) l.onError(this, SipErrorCode.PEER_NOT_REACHABLE,
                    "no answer to " + ct.getRequest().getMethod());
        }
    }

    private void respond(ServerTransaction st, int code, String sdp) throws Exception {
        Response r = mService.mMessageFactory.createResponse(code, st.getRequest());
        ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
        // 100 Trying goes out without a To tag; every other response gets this side's tag unless
        // the request already had one.
        if (to.getTag() == null && code != Response.TRYING) {
            to.setTag(mTag);
        }
        // Provisional and 2xx replies to an INVITE carry a Contact so the peer can reach this
        // side.
        if (code < 300 && st.getRequest().getMethod().equals(Request.INVITE)) {
            r.addHeader(mService.contact(mLocalProfile, mProvider));
        }
        if (sdp != null) {
            r.setContent(sdp, mService.mHeaderFactory.createContentTypeHeader("application", "sdp"));
        }
        st.sendResponse(r);
    }

    /** Ends the session once: ended, busy, or an error with its cause. */
    private void finish(int error, String message) {
        // Only the flag is checked under the lock; the listener is called outside it.
        synchronized (this) {
            if (mEnded) {
                return;
            }
            mEnded = true;
        }
        mState = State.READY_TO_CALL;
        // The two-argument remove leaves a different session stored under the same Call-ID in
        // place.
        mService.mSessions.remove(mCallId, this);
        Listener l = mListener;
        if (l == null) {
            return;
        }
        if (error == SipErrorCode.NO_ERROR) {
            l.onCallEnded(this);
        } else if (error == BUSY) {
            l.onCallBusy(this);
        } else {
            l.onError(this, error, message);
        }
    }

    private static String content(Message message) {
        byte[] raw = message.getRawContent();
        return raw == null ? "" : new String(raw, StandardCharsets.UTF_8);
    }

    /** The cause of a failed final answer to the INVITE. */
    private static int errorCode(int status) {
        switch (status) {
            case Response.FORBIDDEN: case Response.NOT_FOUND: case Response.GONE:
            case Response.TEMPORARILY_UNAVAILABLE:
                return SipErrorCode.PEER_NOT_REACHABLE;
            case Response.REQUEST_TIMEOUT:
                return SipErrorCode.TIME_OUT;
            case Response.REQUEST_URI_TOO_LONG: case Response.ADDRESS_INCOMPLETE:
            case Response.AMBIGUOUS:
                return SipErrorCode.INVALID_REMOTE_URI;
            default:
                // Worked: 488 gives CLIENT_ERROR and 503 gives SERVER_ERROR. A 3xx also falls
                // below 500 and gives CLIENT_ERROR.
                return status < 500 ? SipErrorCode.CLIENT_ERROR : SipErrorCode.SERVER_ERROR;
        }
    }
}
