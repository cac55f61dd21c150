package com.android.phone;

import android.content.Intent;
import android.os.RemoteException;

import com.teldavik.rw.internal.telephony.interop.IAndroidTelephonyService;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.PhoneState;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.State;
import com.teldavik.rw.internal.telephony.interop.cookie.CallWaitingCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.ConnectionCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.PhoneCookie;
import com.teldavik.rw.internal.telephony.interop.phone.ConnectionInterop;
import com.teldavik.rw.internal.telephony.interop.phone.IPhone;
import com.teldavik.rw.internal.telephony.interop.proxy.IProxyController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone process's call table behind IAndroidTelephonyService and IProxyController
 * (the real one is the platform's telephony, another program). A phone's cookie is its type: 1 GSM,
 * 2 CDMA, 3 VoIP; its state follows its connections (ringing, else off hook, else idle). Cookies
 * name connections: the cell side's (and any the caller adds) are the table's own; the VoIP phone's
 * are those the VoIP phone reports (see {@link #reported}), and changes to them go to its IPhone.
 * Hangup, answer and switch change the table; what the monitor forwards is kept in order in
 * {@link #events}. A legacy phone process lacks the real address lists (NoSuchMethodError, as an
 * older framework gives) and only shows addresses, where a handover connection shows its base's.
 */
public class CallTable {
    public static final int GSM = 1, CDMA = 2, VOIP = 3;

    public static class Conn {
        public final int id;
        public final int phone;
        public String address;
        public int state;
        public boolean disconnectPending;
        public int hangupCode;
        final boolean voip;

        Conn(int id, int phone, String address, int state, boolean voip) {
            this.id = id;
            this.phone = phone;
            this.address = address;
            this.state = state;
            this.voip = voip;
        }

        boolean alive() {
            return state != State.IDLE && state != State.DISCONNECTED && state != State.DISCONNECTING;
        }

        boolean ringing() {
            return state == State.INCOMING || state == State.WAITING;
        }
    }

    public final List<String> events = new ArrayList<String>();
    /** SMS and MMS the app handed back for delivery. */
    public final List<Intent> broadcasts = new ArrayList<Intent>();
    public int deviceType = GSM;
    public boolean legacy;
    private final Map<Integer, Conn> mConns = new LinkedHashMap<Integer, Conn>();
    private final Map<Integer, String> mShownAs = new HashMap<Integer, String>();
    private int mNextId = 1000;
    /** The VoIP phone's own connections, as it reports them (null: none), and its IPhone. */
    private final Map<Integer, ConnectionInterop> reported;
    public IPhone voipPhone;

    public CallTable(Map<Integer, ConnectionInterop> reported) {
        this.reported = reported;
    }

    /** A connection the phone process has on that phone (an incoming cell call, a dialled one). */
    public synchronized ConnectionCookie add(int phone, String address, int state) {
        Conn c = new Conn(mNextId++, phone, address, state, false);
        mConns.put(c.id, c);
        return new ConnectionCookie(c.id);
    }

    /** A CDMA call waiting: a waiting connection on the CDMA phone, named by the same number. */
    public CallWaitingCookie callWaiting(String address) {
        return new CallWaitingCookie(add(CDMA, address, State.WAITING).getCookie());
    }

    /** The connection dropped by the network, with the disconnect pending or at once. */
    public synchronized void drop(ConnectionCookie con, boolean pending) {
        Conn c = conn(con);
        c.disconnectPending = pending;
        c.state = State.DISCONNECTED;
    }

    public synchronized Conn get(ConnectionCookie con) {
        return conn(con);
    }

    private synchronized List<Conn> all() {
        List<Conn> all = new ArrayList<Conn>(mConns.values());
        if (reported != null) {
            for (ConnectionInterop i : reported.values()) {
                Conn c = new Conn(i.mId, VOIP, i.mOriginalNumber, i.mState, true);
                c.disconnectPending = i.mDisconnectPending;
                all.add(c);
            }
        }
        return all;
    }

    private Conn conn(ConnectionCookie con) {
        if (con == null) {
            return null;
        }
        for (Conn c : all()) {
            if (c.id == con.getCookie()) {
                return c;
            }
        }
        return null;
    }

    public synchronized int phoneState(int phone) {
        int state = PhoneState.IDLE;
        for (Conn c : all()) {
            if (c.phone == phone && c.ringing()) {
                return PhoneState.RINGING;
            }
            if (c.phone == phone && c.alive()) {
                state = PhoneState.OFFHOOK;
            }
        }
        return state;
    }

    private synchronized String[] addresses(boolean foreground, boolean real) {
        List<String> result = new ArrayList<String>();
        for (Conn c : all()) {
            boolean fg = c.state == State.ACTIVE || c.state == State.DIALING || c.state == State.ALERTING;
            if (foreground ? fg : c.state == State.HOLDING) {
                String shown = mShownAs.get(c.id);
                result.add(real || shown == null ? c.address : shown);
            }
        }
        return result.toArray(new String[0]);
    }

    private synchronized int phoneTypeOf(int callType) {
        for (Conn c : all()) {
            boolean fg = c.state == State.ACTIVE || c.state == State.DIALING || c.state == State.ALERTING;
            if ((callType == 0 && fg) || (callType == 1 && c.state == State.HOLDING)
                    || (callType == 2 && c.ringing())) {
                return c.phone;
            }
        }
        return 0;
    }

    private synchronized boolean hangup(ConnectionCookie con, int code) throws RemoteException {
        Conn c = conn(con);
        if (c == null || !c.alive()) {
            return false;
        }
        if (c.voip) {
            return voipPhone.hangupConnectionWithCode(c.id, code);
        }
        c.state = State.DISCONNECTED;
        c.hangupCode = code;
        return true;
    }

    private synchronized void switchCalls(int phone) throws RemoteException {
        if (phone == VOIP && voipPhone != null) {
            voipPhone.switchHoldingAndActive();
        }
        for (Conn c : mConns.values()) {
            if (c.phone == phone && (c.state == State.ACTIVE || c.state == State.HOLDING)) {
                c.state = c.state == State.ACTIVE ? State.HOLDING : State.ACTIVE;
            }
        }
    }

    private synchronized void event(String e) {
        events.add(e);
    }

    public final IAndroidTelephonyService.Stub telephonyService = new IAndroidTelephonyService.Stub() {
        @Override public boolean isAlive(ConnectionCookie con) { Conn c = conn(con); return c != null && c.alive(); }
        @Override public boolean isRinging(ConnectionCookie con) { Conn c = conn(con); return c != null && c.ringing(); }
        @Override public boolean isDisconnectPending(ConnectionCookie con) { Conn c = conn(con); return c != null && c.disconnectPending; }

        @Override
        public void resetPendingDisconnect(ConnectionCookie con) throws RemoteException {
            Conn c = conn(con);
            if (c != null && c.voip) {
                voipPhone.resetPendingDisconnect(c.id);
            } else if (c != null) {
                c.disconnectPending = false;
            }
        }

        @Override public int getPhoneStateFromConnection(ConnectionCookie con) { return phoneState(conn(con).phone); }
        @Override public void hangupWithCode(ConnectionCookie con, int code) throws RemoteException { hangup(con, code); }
        @Override public String getAddress(ConnectionCookie con) { Conn c = conn(con); return c != null ? c.address : null; }

        @Override
        public void setAddress(ConnectionCookie con, String address) {
            synchronized (CallTable.this) {
                if (mConns.containsKey(con.getCookie())) {
                    mConns.get(con.getCookie()).address = address;
                } else if (reported != null && reported.containsKey(con.getCookie())) {
                    reported.get(con.getCookie()).mOriginalNumber = address;
                }
            }
        }

        @Override public PhoneCookie getPhone(ConnectionCookie con) { return new PhoneCookie(conn(con).phone); }
        @Override public int getConnectionState(ConnectionCookie con) { Conn c = conn(con); return c != null ? c.state : State.IDLE; }
        @Override public int getPhoneType(PhoneCookie phone) { return phone.getCookie(); }
        @Override public int getPhoneState(PhoneCookie phone) { return phoneState(phone.getCookie()); }
        @Override public void switchHoldingAndActive(PhoneCookie phone) throws RemoteException { switchCalls(phone.getCookie()); }
        @Override public boolean equals(PhoneCookie a, PhoneCookie b) { return a.getCookie() == b.getCookie(); }

        @Override
        public void clearDisconnected() throws RemoteException {
            synchronized (CallTable.this) {
                for (Conn c : new ArrayList<Conn>(mConns.values())) {
                    if (c.state == State.DISCONNECTED) {
                        mConns.remove(c.id);
                    }
                }
            }
            if (voipPhone != null) {
                voipPhone.clearDisconnected();
            }
        }

        @Override public void setAudioMode() { event("setAudioMode"); }

        @Override
        public int getCallManagerState() {
            int state = 0;
            for (int phone = GSM; phone <= VOIP; phone++) {
                int s = phoneState(phone);
                if (s == PhoneState.RINGING) {
                    return 1;
                }
                if (s == PhoneState.OFFHOOK) {
                    state = 2;
                }
            }
            return state;
        }

        @Override public String[] getForegroundAddressList() { return addresses(true, false); }
        @Override public String[] getBackgroundAddressList() { return addresses(false, false); }

        @Override
        public String[] getRealForegroundAddressList() {
            if (legacy) throw new NoSuchMethodError("getRealForegroundAddressList");
            return addresses(true, true);
        }

        @Override
        public String[] getRealBackgroundAddressList() {
            if (legacy) throw new NoSuchMethodError("getRealBackgroundAddressList");
            return addresses(false, true);
        }

        @Override public int getForegroundCallPhoneType() { return phoneTypeOf(0); }
        @Override public int getBackgroundCallPhoneType() { return phoneTypeOf(1); }
        @Override public int getRingingCallPhoneType() { return phoneTypeOf(2); }
        @Override public int getDeviceType() { return deviceType; }
        @Override public synchronized void broadcastSms(Intent intent) { broadcasts.add(intent); }
        @Override public synchronized void broadcastMms(Intent intent) { broadcasts.add(intent); }
    };

    public final IProxyController.Stub proxyController = new IProxyController.Stub() {
        @Override
        public boolean allPhonesIdle() {
            for (int phone = GSM; phone <= VOIP; phone++) {
                if (phoneState(phone) != PhoneState.IDLE) {
                    return false;
                }
            }
            return true;
        }

        /** A live connection with that address; with preferActive an active one wins. */
        @Override
        public ConnectionCookie getConnectionByAddress(String address, boolean preferActive) {
            Conn found = null;
            for (Conn c : all()) {
                if (c.alive() && c.address != null && c.address.equals(address)
                        && (found == null || (preferActive && c.state == State.ACTIVE))) {
                    found = c;
                }
            }
            return found != null ? new ConnectionCookie(found.id) : null;
        }

        @Override public ConnectionCookie getConnectionFromInfo(CallWaitingCookie cw) { return new ConnectionCookie(cw.getCookie()); }
        @Override public void notifyPreciseCallStateChanged(PhoneCookie p) { event("preciseCallStateChanged " + p.getCookie()); }
        @Override public void notifyNewRingingConnection(ConnectionCookie c) { event("newRingingConnection " + c.getCookie()); }
        @Override public void notifyDisconnect(ConnectionCookie c) { event("disconnect " + c.getCookie()); }
        @Override public void notifyIncomingRing(PhoneCookie p) { event("incomingRing " + p.getCookie()); }
        @Override public void notifyCallWaiting(CallWaitingCookie cw) { event("callWaiting " + cw.getCookie()); }
        @Override public void notifyPhoneState(int state, String number) { event("phoneState " + state + " " + number); }
        @Override public boolean hangupActiveCall(ConnectionCookie c, int code) throws RemoteException { return hangup(c, code); }

        @Override
        public boolean answerCall(ConnectionCookie ringing) throws RemoteException {
            synchronized (CallTable.this) {
                Conn c = conn(ringing);
                if (c == null || !c.ringing()) {
                    return false;
                }
                if (c.voip) {
                    return voipPhone.acceptCall();
                }
                for (Conn other : mConns.values()) {
                    if (other.phone == c.phone && other.state == State.ACTIVE) {
                        other.state = State.HOLDING;
                    }
                }
                c.state = State.ACTIVE;
                return true;
            }
        }

        @Override
        public void associateHandoverConnection(ConnectionCookie base, ConnectionCookie ho) {
            synchronized (CallTable.this) {
                mShownAs.put(ho.getCookie(), conn(base).address);
            }
            event("associate " + base.getCookie() + " " + ho.getCookie());
        }

        @Override public void switchHandoverConnection(ConnectionCookie base) { event("switchHandover " + base.getCookie()); }
    };
}
