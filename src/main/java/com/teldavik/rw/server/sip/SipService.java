/*
 * Runs one process-wide SIP stack: start creates it, get hands it out and stop tears it down. open
 * stores an Account per profile URI and, with auto-registration, sends REGISTER. The stack's
 * listener callbacks route each event by the client transaction's application data, which is the
 * Account for registrations and a SipSessionImpl for calls; out-of-dialog INVITEs become new
 * sessions. Providers are shared per local IP, chosen by probing the route to the profile's
 * server. Registration replies schedule refreshes on the single-thread timer, which sessions also
 * use for call timeouts.
 */
package com.teldavik.rw.server.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.sip.SipErrorCode;
import com.teldavik.rw.sip.SipException;
import com.teldavik.rw.sip.SipManager;
import com.teldavik.rw.sip.SipProfile;
import com.teldavik.rw.sip.SipRegistrationListener;
import com.teldavik.rw.sip.SipSession;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The one JAIN-SIP stack of the device, serving {@link SipManager}: a UDP listening point on the
 * address of this device that reaches the SIP server, the registrations of the open profiles
 * (digest, refresh, unregister) and the sessions of their calls.
 */
public class SipService implements SipListener {
    private static final String TAG = SipService.class.getSimpleName();
    /**
     * Seconds asked for in every REGISTER and refresh; 0 is sent instead to unregister.
     */
    private static final int REGISTER_EXPIRES = 3600;
    /**
     * Gives each stack made in this process a distinct STACK_NAME, so a stack started after stop()
     * gets a new name.
     */
    private static final AtomicInteger sStackCount = new AtomicInteger();
    /**
     * Read and written only under the class lock, in start, stop and get.
     */
    private static SipService sService;

    /**
     * Volatile because start() may replace it from another thread while incoming() reads it to
     * fire the PendingIntent.
     */
    private volatile Context mContext;
    final SipStackImpl mStack;
    final AddressFactoryImpl mAddressFactory = new AddressFactoryImpl();
    final HeaderFactoryImpl mHeaderFactory = new HeaderFactoryImpl();
    final MessageFactoryImpl mMessageFactory = new MessageFactoryImpl();
    /**
     * One thread runs both registration refreshes and call no-answer timers in turn; stop()
     * cancels whatever is pending.
     */
    final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Keyed by Call-ID. processRequest finds sessions here, and sessions add and remove
     * themselves.
     */
    final Map<String, SipSessionImpl> mSessions = new ConcurrentHashMap<>();
    private final AuthenticationHelper mAuthHelper;
    /**
     * Keyed by local IP address. It is a plain HashMap because only the synchronized provider()
     * touches it.
     */
    private final Map<String, SipProvider> mProviders = new HashMap<>();
    /**
     * Keyed by the profile's URI string, the same key that open, close and drop use.
     */
    private final Map<String, Account> mAccounts = new ConcurrentHashMap<>();

    /** An open profile and its registration (one Call-ID for all its REGISTERs). */
    private static class Account {
        final SipProfile profile;
        final PendingIntent incomingCallIntent;
        final SipProvider provider;
        /**
         * Every REGISTER of the account reuses this Call-ID with a rising CSeq, so the registrar
         * treats refreshes and the unregister as one registration.
         */
        final CallIdHeader callId;
        volatile SipRegistrationListener listener;
        /**
         * Incremented under the account's lock before each REGISTER. After a digest challenge it
         * is moved up to the retry's CSeq so the next REGISTER follows it.
         */
        long cseq;
        /**
         * The pending refresh task, set and cancelled under the account's lock.
         */
        ScheduledFuture<?> refresh;

        Account(SipProfile profile, PendingIntent intent, SipRegistrationListener listener,
                SipProvider provider) {
            this.profile = profile;
            this.incomingCallIntent = intent;
            this.listener = listener;
            this.provider = provider;
            this.callId = provider.getNewCallId();
        }
    }

    private SipService(Context context) throws Exception {
        mContext = context.getApplicationContext();
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "rw-sip-" + sStackCount.incrementAndGet());
        p.setProperty("gov.nist.javax.sip.STACK_LOGGER", QuietStackLogger.class.getName());
        // One thread and a non-reentrant listener, so the stack does not run this class's
        // SipListener callbacks concurrently.
        p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        p.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER", "false");
        mStack = new SipStackImpl(p);
        // The helper hands over the challenged client transaction. localProfile reads its owner,
        // Account or session, to pick the profile whose user name and password answer the
        // challenge; the realm is not used.
        mAuthHelper = mStack.getAuthenticationHelper((ct, realm) -> {
            SipProfile profile = localProfile(ct);
            return new UserCredentials() {
                public String getUserName() { return profile.getUserName(); }
                public String getPassword() { return profile.getPassword(); }
                public String getSipDomain() { return profile.getSipDomain(); }
            };
        }, mHeaderFactory);
        mStack.start();
    }

    /** Starts the stack once; a later start only takes the newer context. */
    public static synchronized void start(Context context) {
        // A second start keeps the running stack, its providers and accounts, and only swaps the
        // context.
        if (sService != null) {
            sService.mContext = context.getApplicationContext();
        } else {
            try {
                sService = new SipService(context);
            } catch (Exception e) {
                // On failure sService stays null, so get() keeps throwing and a later start()
                // tries again.
                RwLog.e(TAG, "SIP stack failed to start", e);
            }
        }
    }

    public static synchronized void stop() {
        SipService service = sService;
        // Cleared first so get() fails at once while the stack shuts down.
        sService = null;
        if (service != null) {
            // Pending refreshes and call timers are dropped before the stack stops, so none fires
            // against a stopped stack.
            service.mTimer.shutdownNow();
            try {
                service.mStack.stop();
            } catch (RuntimeException e) {
                // JAIN-SIP's UDP processor makes its channel list on its own thread: stopped
                // before that thread runs (a listening point made just before), it throws
                RwLog.w(TAG, "SIP stack stop: " + e);
            }
        }
    }

    public static synchronized SipService get() throws SipException {
        if (sService == null) {
            throw new SipException("SIP service is not running");
        }
        return sService;
    }

    public void open(SipProfile profile, PendingIntent incomingCallIntent,
            SipRegistrationListener listener) throws SipException {
        // Opening a URI that is already open first forgets the old account, its listener and
        // refresh, without unregistering it.
        drop(profile.getUriString());
        // The provider is resolved before anything is stored, so when no listening point can be
        // made the SipException leaves mAccounts unchanged.
        Account account = new Account(profile, incomingCallIntent, listener, provider(profile));
        mAccounts.put(profile.getUriString(), account);
        if (profile.getAutoRegistration()) {
            register(account, REGISTER_EXPIRES);
        }
    }

    public void close(String localProfileUri) {
        // The account is dropped first, so the unregister below reaches no listener. It still uses
        // the account's Call-ID and next CSeq.
        Account account = drop(localProfileUri);
        if (account != null && account.profile.getAutoRegistration()) {
            register(account, 0);
        }
    }

    /** Forgets the profile: no more listener calls, no refresh. */
    private Account drop(String localProfileUri) {
        Account account = mAccounts.remove(localProfileUri);
        if (account != null) {
            account.listener = null;
            synchronized (account) {
                // A refresh already running is not interrupted (cancel(false)).
                if (account.refresh != null) {
                    account.refresh.cancel(false);
                }
            }
        }
        return account;
    }

    public SipSession createSession(SipProfile localProfile) throws SipException {
        // The session is entered in mSessions only once it sends or receives an INVITE.
        return new SipSessionImpl(this, localProfile, provider(localProfile));
    }

    public SipSession getSession(String callId) {
        return mSessions.get(callId);
    }

    /** The provider on the local address that routes to the profile's server. */
    private synchronized SipProvider provider(SipProfile profile) throws SipException {
        try {
            String ip;
            // Connecting a UDP socket sends nothing; it only makes the OS choose the route and so
            // the local address that reaches the server. That address keys the provider.
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(InetAddress.getByName(serverHost(profile)), profile.getPort());
                ip = probe.getLocalAddress().getHostAddress();
            }
            SipProvider provider = mProviders.get(ip);
            if (provider == null) {
                int port;
                // Binding port 0 lets the OS pick a free port on that address. The socket is
                // closed again before the listening point binds the same number.
                try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName(ip))) {
                    port = free.getLocalPort();
                }
                // Profiles whose servers route through the same local address share this provider
                // and its port, whatever their server ports are.
                provider = mStack.createSipProvider(mStack.createListeningPoint(ip, port, "udp"));
                provider.addSipListener(this);
                mProviders.put(ip, provider);
            }
            return provider;
        } catch (Exception e) {
            throw new SipException("no SIP listening point for " + profile, e);
        }
    }

    private static String serverHost(SipProfile profile) {
        String proxy = profile.getProxyAddress();
        // An empty proxy address counts as none, so requests go to the SIP domain.
        return proxy == null || proxy.isEmpty() ? profile.getSipDomain() : proxy;
    }

    /** A new out-of-dialog request from the profile, routed through its proxy and port. */
    Request request(String method, SipProfile local, URI requestUri, Address to,
            SipProvider provider, CallIdHeader callId, long cseq) throws Exception {
        ListeningPoint lp = provider.getListeningPoint("udp");
        // CSeq, Call-ID and Max-Forwards 70 come from the caller and constants. The From tag is
        // new for each request, the To has no tag, and the Via names this provider's UDP listening
        // point.
        Request r = mMessageFactory.createRequest(requestUri, method, callId,
                mHeaderFactory.createCSeqHeader(cseq, method),
                mHeaderFactory.createFromHeader(address(local), Utils.getInstance().generateTag()),
                mHeaderFactory.createToHeader(to, null),
                Collections.singletonList(mHeaderFactory.createViaHeader(
                        lp.getIPAddress(), lp.getPort(), "udp", null)),
                mHeaderFactory.createMaxForwardsHeader(70));
        r.addHeader(contact(local, provider));
        // A loose Route to the proxy, or else the domain, on the profile's port, e.g.
        // sip:<proxy>:<port>;lr. It sends the request through that server while the Request-URI
        // keeps naming the target.
        SipURI route = mAddressFactory.createSipURI(null, serverHost(local));
        route.setPort(local.getPort());
        route.setLrParam();
        r.addHeader(mHeaderFactory.createRouteHeader(mAddressFactory.createAddress(route)));
        if (local.getUserAgent() != null) {
            r.addHeader(mHeaderFactory.createUserAgentHeader(
                    Collections.singletonList(local.getUserAgent())));
        }
        return r;
    }

    Address address(SipProfile profile) throws Exception {
        Address a = mAddressFactory.createAddress(profile.getUriString());
        if (profile.getDisplayName() != null) {
            a.setDisplayName(profile.getDisplayName());
        }
        return a;
    }

    ContactHeader contact(SipProfile local, SipProvider provider) throws Exception {
        ListeningPoint lp = provider.getListeningPoint("udp");
        // Contact names the listening point's own IP and port, not the domain, so the server can
        // send requests back to this device.
        SipURI uri = mAddressFactory.createSipURI(local.getUserName(), lp.getIPAddress());
        uri.setPort(lp.getPort());
        return mHeaderFactory.createContactHeader(mAddressFactory.createAddress(uri));
    }

    private void register(Account a, int expires) {
        // The listener is read once, so a concurrent drop() that nulls it cannot cause a null call
        // between the checks.
        SipRegistrationListener listener = a.listener;
        String uri = a.profile.getUriString();
        if (listener != null) {
            // The flag tells the listener whether this is an unregister (expires 0).
            listener.onRegistering(uri, expires == 0);
        }
        try {
            Address aor = address(a.profile);
            Request r;
            // Taking the lock keeps the CSeq increment and the request built with it together,
            // against processResponse moving cseq after a challenge.
            synchronized (a) {
                r = request(Request.REGISTER, a.profile,
                        mAddressFactory.createSipURI(null, a.profile.getSipDomain()), aor,
                        a.provider, a.callId, ++a.cseq);
            }
            // registered() later reads this header back from the request as the default lifetime.
            r.addHeader(mHeaderFactory.createExpiresHeader(expires));
            send(a.provider, r, a);
        } catch (Exception e) {
            RwLog.e(TAG, "REGISTER failed", e);
            // Any failure to build or send the REGISTER is reported as a CLIENT_ERROR with the
            // exception text.
            if (listener != null) {
                listener.onRegistrationFailed(uri, SipErrorCode.CLIENT_ERROR, e.toString());
            }
        }
    }

    ClientTransaction send(SipProvider provider, Request r, Object owner) throws Exception {
        ClientTransaction ct = provider.getNewClientTransaction(r);
        // The owner set here is what every later callback for this transaction uses to find the
        // Account or session.
        ct.setApplicationData(owner);
        ct.sendRequest();
        return ct;
    }

    private void registered(Account a, Response response, Request request) {
        SipRegistrationListener listener = a.listener;
        int code = response.getStatusCode();
        // Provisional replies are ignored. So is every reply once the account has been dropped,
        // which also means no refresh is scheduled for it.
        if (listener == null || code < 200) {
            return;
        }
        String uri = a.profile.getUriString();
        if (code >= 300) {
            listener.onRegistrationFailed(uri, code, response.getReasonPhrase());
            return;
        }
        // The lifetime starts at the requested value. A non-negative expires on the reply's first
        // Contact overrides it, and failing that the reply's Expires header does.
        int expires = ((ExpiresHeader) request.getHeader(ExpiresHeader.NAME)).getExpires();
        ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
        ExpiresHeader header = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
        if (contact != null && contact.getExpires() >= 0) {
            expires = contact.getExpires();
        } else if (header != null) {
            expires = header.getExpires();
        }
        // Worked: 3600 s gives a refresh after 3,540,000 ms, and 100 s gives one after 50,000 ms.
        // An accepted unregister (0) schedules nothing and reports the current time as expiry.
        if (expires > 0) {
            // refresh a minute ahead, or half way through a short registration
            long delay = expires > 120 ? (expires - 60) * 1000L : expires * 500L;
            synchronized (a) {
                a.refresh = mTimer.schedule(() -> register(a, REGISTER_EXPIRES), delay,
                        TimeUnit.MILLISECONDS);
            }
        }
        // The expiry is reported as wall-clock milliseconds.
        listener.onRegistrationDone(uri, System.currentTimeMillis() + expires * 1000L);
    }

    private static SipProfile localProfile(ClientTransaction ct) {
        Object owner = ct.getApplicationData();
        // Owners are only ever Accounts or SipSessionImpls, as set by send() and processResponse.
        return owner instanceof Account ? ((Account) owner).profile
                : ((SipSessionImpl) owner).getLocalProfile();
    }

    @Override
    public void processResponse(ResponseEvent event) {
        ClientTransaction ct = event.getClientTransaction();
        // Replies that belong to no client transaction are dropped.
        if (ct == null) {
            return;
        }
        Object owner = ct.getApplicationData();
        Response response = event.getResponse();
        Request request = ct.getRequest();
        int code = response.getStatusCode();
        // A challenge is answered only when the request carried no credentials yet. A second 401
        // or 407, for example for a wrong password, falls through to the owner as a failure.
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                && request.getHeader(AuthorizationHeader.NAME) == null
                && request.getHeader(ProxyAuthorizationHeader.NAME) == null) {
            try {
                // The helper builds a new client transaction whose request carries the digest
                // answer.
                ClientTransaction retry = mAuthHelper.handleChallenge(response, ct,
                        (SipProvider) event.getSource(), 5);
                // The owner is copied so the retry's replies and timeouts route like the
                // original's.
                retry.setApplicationData(owner);
                if (owner instanceof SipSessionImpl) {
                    ((SipSessionImpl) owner).challenged(ct, retry);
                } else if (owner instanceof Account) {
                    // The retry has its own CSeq, so later REGISTERs continue from it.
                    synchronized (owner) {
                        ((Account) owner).cseq = ((CSeqHeader) retry.getRequest()
                                .getHeader(CSeqHeader.NAME)).getSeqNumber();
                    }
                }
                retry.sendRequest();
                return;
            } catch (Exception e) {
                // If answering fails, the 401 or 407 falls through and is reported to the owner as
                // a failed reply.
                RwLog.e(TAG, "digest answer failed", e);
            }
        }
        if (owner instanceof Account) {
            registered((Account) owner, response, request);
        } else if (owner instanceof SipSessionImpl) {
            ((SipSessionImpl) owner).onResponse(response, ct);
        }
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        // Requests that match a session by Call-ID, including in-dialog ones, go to that session.
        SipSessionImpl session = mSessions.get(callId);
        try {
            if (session != null) {
                session.onRequest(event);
            } else if (request.getMethod().equals(Request.INVITE)) {
                incoming(event, callId);
            } else if (!request.getMethod().equals(Request.ACK)) {
                serverTransaction(event).sendResponse(
                        mMessageFactory.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
            }
        } catch (Exception e) {
            RwLog.e(TAG, "failed on " + request.getMethod(), e);
        }
    }

    /** An INVITE to an open profile rings it: a session, 180, and the profile's PendingIntent. */
    private void incoming(RequestEvent event, String callId) throws Exception {
        Request request = event.getRequest();
        String user = ((SipURI) request.getRequestURI()).getUser();
        Account account = null;
        // Matches the Request-URI's user part against profile user names. There is no break, so if
        // several open profiles share a user name the last one iterated wins.
        for (Account a : mAccounts.values()) {
            if (a.profile.getUserName().equals(user)) {
                account = a;
            }
        }
        // The server transaction exists before the 404 so that reply is sent through it.
        ServerTransaction st = serverTransaction(event);
        if (account == null) {
            st.sendResponse(mMessageFactory.createResponse(Response.NOT_FOUND, request));
            return;
        }
        SipURI from = (SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI();
        // The caller's profile is rebuilt from the From URI's user and host, its display name, and
        // its port when one is given.
        SipProfile.Builder caller = new SipProfile.Builder(from.getUser(), from.getHost())
                .setDisplayName(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress()
                        .getDisplayName());
        if (from.getPort() > 0) {
            caller.setPort(from.getPort());
        }
        SipSessionImpl session = new SipSessionImpl(this, account.profile,
                (SipProvider) event.getSource());
        // Stored before ringing so that a CANCEL or ACK with this Call-ID already finds the
        // session.
        mSessions.put(callId, session);
        String offer = session.ring(st, caller.build());
        // The app receives the Call-ID and the offered SDP and can fetch the session with
        // getSession(callId).
        account.incomingCallIntent.send(mContext, 0, new Intent()
                .putExtra(SipManager.EXTRA_CALL_ID, callId)
                .putExtra(SipManager.EXTRA_OFFER_SD, offer));
    }

    static ServerTransaction serverTransaction(RequestEvent event) throws Exception {
        ServerTransaction st = event.getServerTransaction();
        // Reuses the transaction the stack already made, and otherwise creates one for the
        // request.
        return st != null ? st
                : ((SipProvider) event.getSource()).getNewServerTransaction(event.getRequest());
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        // Server transaction timeouts are ignored.
        if (event.isServerTransaction()) {
            return;
        }
        Object owner = event.getClientTransaction().getApplicationData();
        if (owner instanceof Account) {
            SipRegistrationListener listener = ((Account) owner).listener;
            if (listener != null) {
                listener.onRegistrationFailed(((Account) owner).profile.getUriString(),
                        SipErrorCode.TIME_OUT, "registration timed out");
            }
        } else if (owner instanceof SipSessionImpl) {
            ((SipSessionImpl) owner).onTimeout(event.getClientTransaction());
        }
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        // Transport errors are only logged; the transaction's own timeout reports the failure.
        RwLog.w(TAG, "SIP I/O error to " + event.getHost() + ":" + event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
