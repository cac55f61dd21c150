package com.teldavik.rw.internal.telephony.interop.phone;

import com.teldavik.rw.internal.telephony.interop.phone.ConnectionInterop;

/** The phone process's side of the VoIP phone: what PhoneBase tells it. */
interface IPhoneService {
    void notifyPreciseCallStateChanged(int callType, int state, boolean notify);
    void notifyPhoneStateChanged(int phoneState);
    void onConnectionsUpdated(in List<ConnectionInterop> connections);
    void onConnectionUpdated(in ConnectionInterop connection);
    void notifyDisconnect(in ConnectionInterop connection);
    void notifyUnknownConnection(in ConnectionInterop connection);
    void notifyRingbackTone(boolean playing);
    void notifyMessageWaitingChanged(int voiceMessageCount);
}
