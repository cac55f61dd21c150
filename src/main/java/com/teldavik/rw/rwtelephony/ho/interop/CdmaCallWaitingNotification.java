/*
 * Holds a call-waiting cookie so that ProxyController can hand it back to the telephony service,
 * for the call-waiting notice and for looking up the connection.
 */
package com.teldavik.rw.rwtelephony.ho.interop;

import com.teldavik.rw.internal.telephony.interop.cookie.CallWaitingCookie;

public class CdmaCallWaitingNotification {

    private CallWaitingCookie mCookie;

    public CdmaCallWaitingNotification(CallWaitingCookie cookie) {
        mCookie = cookie;
    }

    public CallWaitingCookie getCookie() {
        return mCookie;
    }
}
