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
 * keeps all it is told. Its calls are a {@link CallTable}: the VoIP phone (type 3), whose connection
 * cookies are the VoIP connection ids, beside the cell phones.
 */
public class RwPhoneProcess {
    public IRwTelephonyService rwTelephony;
    public IPhone phone;

    /** The call state per call type (foreground, background, ringing), as last told. */
    public final int[] callStates = new int[3];
    /** Notified (not only recorded) call-state changes, as "callType:state". */
    public final List<String> callStateNotices = new ArrayList<String>();
    public int phoneState = RwInteropConstants.PhoneState.IDLE;
    public final Map<Integer, ConnectionInterop> connections = new LinkedHashMap<Integer, ConnectionInterop>();
    /** The phone process's calls, behind its IAndroidTelephonyService and IProxyController. */
    public final CallTable table = new CallTable(connections);
    public final IAndroidTelephonyService.Stub telephonyService = table.telephonyService;
    public final IProxyController.Stub proxyController = table.proxyController;
    public final List<ConnectionInterop> disconnects = new ArrayList<ConnectionInterop>();
    public final List<ConnectionInterop> unknownConnections = new ArrayList<ConnectionInterop>();
    public boolean ringbackTone;
    public int voiceMessageCount;
    /** What reached the proxy controller and the telephony service, one line each. */
    public final List<String> events = table.events;
    public final List<Intent> broadcasts = table.broadcasts;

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

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            rwTelephony = IRwTelephonyService.Stub.asInterface(binder);
            try {
                rwTelephony.setAndroidTelephonyService(telephonyService);
                rwTelephony.setProxyController(proxyController);
                phone = rwTelephony.getPhone();
                table.voipPhone = phone;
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
