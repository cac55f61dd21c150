package com.android.phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.teldavik.rw.internal.telephony.interop.IAndroidTelephonyService;
import com.teldavik.rw.internal.telephony.interop.IRwTelephonyService;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants;
import com.teldavik.rw.internal.telephony.interop.cookie.CallWaitingCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.ConnectionCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.PhoneCookie;
import com.teldavik.rw.internal.telephony.interop.phone.ConnectionInterop;
import com.teldavik.rw.internal.telephony.interop.phone.IPhone;
import com.teldavik.rw.internal.telephony.interop.phone.IPhoneService;
import com.teldavik.rw.internal.telephony.interop.proxy.IProxyController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's modified phone process: it binds RwTelephonyService, hands in its
 * IAndroidTelephonyService and IProxyController, takes IPhone and registers an IPhoneService that
 * keeps all it is told. Its one phone is the VoIP phone (type 3); connection cookies are the VoIP
 * connection ids.
 */
public class RwPhoneProcess {
    public static final int PHONE_TYPE_VOIP = 3;

    public IRwTelephonyService rwTelephony;
    public IPhone phone;

    /** The call state per call type (foreground, background, ringing), as last told. */
    public final int[] callStates = new int[3];
    /** Notified (not only recorded) call-state changes, as "callType:state". */
    public final List<String> callStateNotices = new ArrayList<String>();
    public int phoneState = RwInteropConstants.PhoneState.IDLE;
    public final Map<Integer, ConnectionInterop> connections = new LinkedHashMap<Integer, ConnectionInterop>();
    public final List<ConnectionInterop> disconnects = new ArrayList<ConnectionInterop>();
    public final List<ConnectionInterop> unknownConnections = new ArrayList<ConnectionInterop>();
    public boolean ringbackTone;
    public int voiceMessageCount;
    /** What reached the proxy controller and the telephony service, one line each. */
    public final List<String> events = new ArrayList<String>();
    public final List<Intent> broadcasts = new ArrayList<Intent>();

    public final IPhoneService.Stub phoneService = new IPhoneService.Stub() {
        @Override
        public synchronized void notifyPreciseCallStateChanged(int callType, int state, boolean notify) {
            callStates[callType] = state;
            if (notify) {
                callStateNotices.add(callType + ":" + state);
            }
        }

        @Override
        public synchronized void notifyPhoneStateChanged(int state) {
            phoneState = state;
        }

        @Override
        public synchronized void onConnectionsUpdated(List<ConnectionInterop> list) {
            connections.clear();
            for (ConnectionInterop c : list) {
                connections.put(c.mId, c);
            }
        }

        @Override
        public synchronized void onConnectionUpdated(ConnectionInterop c) {
            connections.put(c.mId, c);
        }

        @Override
        public synchronized void notifyDisconnect(ConnectionInterop c) {
            connections.put(c.mId, c);
            disconnects.add(c);
        }

        @Override
        public synchronized void notifyUnknownConnection(ConnectionInterop c) {
            unknownConnections.add(c);
        }

        @Override
        public void notifyRingbackTone(boolean playing) {
            ringbackTone = playing;
        }

        @Override
        public void notifyMessageWaitingChanged(int count) {
            voiceMessageCount = count;
        }
    };

    private synchronized ConnectionInterop connection(ConnectionCookie cookie) {
        return connections.get(cookie.getCookie());
    }

    private synchronized List<String> addresses(int callType) {
        List<String> result = new ArrayList<String>();
        for (ConnectionInterop c : connections.values()) {
            if (c.mCallType == callType && c.mState != RwInteropConstants.State.DISCONNECTED) {
                result.add(c.mOriginalNumber);
            }
        }
        return result;
    }

    private int callPhoneType(int callType) {
        int state = callStates[callType];
        return state != RwInteropConstants.State.IDLE && state != RwInteropConstants.State.DISCONNECTED
                ? PHONE_TYPE_VOIP : 0;
    }

    public final IAndroidTelephonyService.Stub telephonyService = new IAndroidTelephonyService.Stub() {
        private boolean alive(ConnectionInterop c) {
            return c != null && c.mState != RwInteropConstants.State.IDLE
                    && c.mState != RwInteropConstants.State.DISCONNECTED
                    && c.mState != RwInteropConstants.State.DISCONNECTING;
        }

        @Override public boolean isAlive(ConnectionCookie con) { return alive(connection(con)); }

        @Override
        public boolean isRinging(ConnectionCookie con) {
            ConnectionInterop c = connection(con);
            return c != null && (c.mState == RwInteropConstants.State.INCOMING
                    || c.mState == RwInteropConstants.State.WAITING);
        }

        @Override
        public boolean isDisconnectPending(ConnectionCookie con) {
            ConnectionInterop c = connection(con);
            return c != null && c.mDisconnectPending;
        }

        @Override
        public void resetPendingDisconnect(ConnectionCookie con) throws RemoteException {
            phone.resetPendingDisconnect(con.getCookie());
        }

        @Override public int getPhoneStateFromConnection(ConnectionCookie con) { return phoneState; }

        @Override
        public void hangupWithCode(ConnectionCookie con, int errorCode) throws RemoteException {
            phone.hangupConnectionWithCode(con.getCookie(), errorCode);
        }

        @Override
        public String getAddress(ConnectionCookie con) {
            ConnectionInterop c = connection(con);
            return c != null ? c.mOriginalNumber : null;
        }

        @Override
        public void setAddress(ConnectionCookie con, String address) {
            ConnectionInterop c = connection(con);
            if (c != null) {
                c.mOriginalNumber = address;
            }
        }

        @Override public PhoneCookie getPhone(ConnectionCookie con) { return new PhoneCookie(PHONE_TYPE_VOIP); }

        @Override
        public int getConnectionState(ConnectionCookie con) {
            ConnectionInterop c = connection(con);
            return c != null ? c.mState : RwInteropConstants.State.IDLE;
        }

        @Override public int getPhoneType(PhoneCookie p) { return p.getCookie(); }
        @Override public int getPhoneState(PhoneCookie p) { return p.getCookie() == PHONE_TYPE_VOIP ? phoneState : RwInteropConstants.PhoneState.IDLE; }

        @Override
        public void switchHoldingAndActive(PhoneCookie p) throws RemoteException {
            phone.switchHoldingAndActive();
        }

        @Override public boolean equals(PhoneCookie a, PhoneCookie b) { return a.getCookie() == b.getCookie(); }
        @Override public void clearDisconnected() throws RemoteException { phone.clearDisconnected(); }
        @Override public synchronized void setAudioMode() { events.add("setAudioMode"); }
        @Override public int getCallManagerState() { return phoneState; }
        @Override public String[] getForegroundAddressList() { return getRealForegroundAddressList(); }
        @Override public String[] getBackgroundAddressList() { return getRealBackgroundAddressList(); }
        @Override public String[] getRealForegroundAddressList() { return addresses(RwInteropConstants.CallType.FOREGROUND).toArray(new String[0]); }
        @Override public String[] getRealBackgroundAddressList() { return addresses(RwInteropConstants.CallType.BACKGROUND).toArray(new String[0]); }
        @Override public int getForegroundCallPhoneType() { return callPhoneType(RwInteropConstants.CallType.FOREGROUND); }
        @Override public int getBackgroundCallPhoneType() { return callPhoneType(RwInteropConstants.CallType.BACKGROUND); }
        @Override public int getRingingCallPhoneType() { return callPhoneType(RwInteropConstants.CallType.RINGING); }
        @Override public int getDeviceType() { return PHONE_TYPE_VOIP; }
        @Override public synchronized void broadcastSms(Intent intent) { broadcasts.add(intent); }
        @Override public synchronized void broadcastMms(Intent intent) { broadcasts.add(intent); }
    };

    public final IProxyController.Stub proxyController = new IProxyController.Stub() {
        @Override
        public boolean allPhonesIdle() {
            return phoneState == RwInteropConstants.PhoneState.IDLE;
        }

        /** A live connection with that address; with preferActive an active one wins. */
        @Override
        public synchronized ConnectionCookie getConnectionByAddress(String address, boolean preferActive) {
            ConnectionInterop found = null;
            for (ConnectionInterop c : connections.values()) {
                if (address != null && address.equals(c.mOriginalNumber)
                        && c.mState != RwInteropConstants.State.DISCONNECTED
                        && (found == null || (preferActive && c.mState == RwInteropConstants.State.ACTIVE))) {
                    found = c;
                }
            }
            return found != null ? new ConnectionCookie(found.mId) : null;
        }

        @Override public ConnectionCookie getConnectionFromInfo(CallWaitingCookie cw) { return new ConnectionCookie(cw.getCookie()); }
        @Override public synchronized void notifyPreciseCallStateChanged(PhoneCookie p) { events.add("preciseCallStateChanged " + p.getCookie()); }
        @Override public synchronized void notifyNewRingingConnection(ConnectionCookie c) { events.add("newRingingConnection " + c.getCookie()); }
        @Override public synchronized void notifyDisconnect(ConnectionCookie c) { events.add("disconnect " + c.getCookie()); }
        @Override public synchronized void notifyIncomingRing(PhoneCookie p) { events.add("incomingRing " + p.getCookie()); }
        @Override public synchronized void notifyCallWaiting(CallWaitingCookie cw) { events.add("callWaiting " + cw.getCookie()); }
        @Override public synchronized void notifyPhoneState(int state, String number) { events.add("phoneState " + state + " " + number); }

        @Override
        public boolean hangupActiveCall(ConnectionCookie c, int errorCode) throws RemoteException {
            return phone.hangupConnectionWithCode(c.getCookie(), errorCode);
        }

        @Override
        public boolean answerCall(ConnectionCookie ringing) throws RemoteException {
            return phone.acceptCall();
        }

        @Override
        public synchronized void associateHandoverConnection(ConnectionCookie base, ConnectionCookie ho) {
            events.add("associate " + base.getCookie() + " " + ho.getCookie());
        }

        @Override
        public synchronized void switchHandoverConnection(ConnectionCookie base) {
            events.add("switchHandover " + base.getCookie());
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            rwTelephony = IRwTelephonyService.Stub.asInterface(binder);
            try {
                rwTelephony.setAndroidTelephonyService(telephonyService);
                rwTelephony.setProxyController(proxyController);
                phone = rwTelephony.getPhone();
                phone.registerService(phoneService);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            rwTelephony = null;
            phone = null;
        }
    };

    /** Binds RwTelephonyService as the phone process does; the rest follows in onServiceConnected. */
    public boolean bind(Context context) {
        Intent intent = new Intent().setClassName("com.teldavik.rw.rwtelephony",
                "com.teldavik.rw.rwtelephony.RwTelephonyService");
        return context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /** The VoIP connection with that id, as last told. */
    public synchronized ConnectionInterop connection(int id) {
        return connections.get(id);
    }
}
