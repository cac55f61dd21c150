package com.teldavik.rw.internal.telephony.interop.proxy;

import com.teldavik.rw.internal.telephony.interop.cookie.CallWaitingCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.ConnectionCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.PhoneCookie;

/** The phone process's proxy controller, through which the handover monitor steers calls. */
interface IProxyController {
    boolean allPhonesIdle();
    ConnectionCookie getConnectionByAddress(String address, boolean preferActive);
    ConnectionCookie getConnectionFromInfo(in CallWaitingCookie cw);
    void notifyPreciseCallStateChanged(in PhoneCookie phone);
    void notifyNewRingingConnection(in ConnectionCookie con);
    void notifyDisconnect(in ConnectionCookie con);
    void notifyIncomingRing(in PhoneCookie phone);
    void notifyCallWaiting(in CallWaitingCookie cw);
    void notifyPhoneState(int state, String incomingNumber);
    boolean hangupActiveCall(in ConnectionCookie con, int errorCode);
    boolean answerCall(in ConnectionCookie ringingCon);
    void associateHandoverConnection(in ConnectionCookie baseCon, in ConnectionCookie hoCon);
    void switchHandoverConnection(in ConnectionCookie baseCon);
}
