package com.teldavik.rw.internal.telephony.interop;

import android.content.Intent;
import com.teldavik.rw.internal.telephony.interop.cookie.ConnectionCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.PhoneCookie;

/** The phone process's telephony: its phones, connections and call manager, named by cookies. */
interface IAndroidTelephonyService {
    boolean isAlive(in ConnectionCookie con);
    boolean isRinging(in ConnectionCookie con);
    boolean isDisconnectPending(in ConnectionCookie con);
    void resetPendingDisconnect(in ConnectionCookie con);
    int getPhoneStateFromConnection(in ConnectionCookie con);
    void hangupWithCode(in ConnectionCookie con, int errorCode);
    String getAddress(in ConnectionCookie con);
    void setAddress(in ConnectionCookie con, String address);
    PhoneCookie getPhone(in ConnectionCookie con);
    int getConnectionState(in ConnectionCookie con);
    int getPhoneType(in PhoneCookie phone);
    int getPhoneState(in PhoneCookie phone);
    void switchHoldingAndActive(in PhoneCookie phone);
    boolean equals(in PhoneCookie phone, in PhoneCookie other);
    void clearDisconnected();
    void setAudioMode();
    int getCallManagerState();
    String[] getForegroundAddressList();
    String[] getBackgroundAddressList();
    String[] getRealForegroundAddressList();
    String[] getRealBackgroundAddressList();
    int getForegroundCallPhoneType();
    int getBackgroundCallPhoneType();
    int getRingingCallPhoneType();
    int getDeviceType();
    void broadcastSms(in Intent intent);
    void broadcastMms(in Intent intent);
}
