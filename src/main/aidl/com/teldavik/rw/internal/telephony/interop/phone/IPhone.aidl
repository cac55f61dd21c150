package com.teldavik.rw.internal.telephony.interop.phone;

import com.teldavik.rw.internal.telephony.interop.phone.ConnectionInterop;
import com.teldavik.rw.internal.telephony.interop.phone.IOutgoingDialCallback;
import com.teldavik.rw.internal.telephony.interop.phone.IOutgoingSmsCallback;
import com.teldavik.rw.internal.telephony.interop.phone.IPhoneService;

/** The VoIP phone as the phone process drives it. */
interface IPhone {
    void registerService(IPhoneService service);
    void asyncDial(String number, IOutgoingDialCallback callback);
    int dial(String number);
    boolean acceptCall();
    boolean rejectCall();
    boolean switchHoldingAndActive();
    boolean conference();
    boolean hangupConnection(int connectionId);
    boolean hangupConnectionWithCode(int connectionId, int reason);
    boolean separateConnection(int connectionId);
    void resetPendingDisconnect(int connectionId);
    void sendDtmf(char c);
    void sendBurstDtmf(String dtmfString);
    void setMute(boolean isMuted);
    boolean getMute();
    boolean isInService();
    List<ConnectionInterop> getConnections();
    void clearDisconnected();
    void setEchoSuppressionEnabled(boolean enabled);
    boolean getMessageWaitingIndicator();
    int getVoiceMessageCount();
    String getVoicemailNumber();
    String getLine1Number();
    void asyncSms(String callingPkg, String number, String text, IOutgoingSmsCallback callback);
}
