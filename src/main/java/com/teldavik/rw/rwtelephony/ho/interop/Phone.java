/*
 * Wraps the telephony service's phone cookie and forwards type and state queries, hold/active
 * switching and equality checks to the service. Each call catches and logs any exception, then
 * returns -1 or false, or does nothing. isVoipPhone builds on getPhoneType.
 */
package com.teldavik.rw.rwtelephony.ho.interop;

import android.telephony.TelephonyManager;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.internal.telephony.interop.cookie.PhoneCookie;
import com.teldavik.rw.rwtelephony.RwTelephonyService;

public class Phone {

    private static final String TAG = Phone.class.getSimpleName();

    private PhoneCookie mCookie;

    public Phone(PhoneCookie cookie) {
        mCookie = cookie;
    }

    public PhoneCookie getCookie() {
        return mCookie;
    }

    public int getPhoneType() {

        try {
            return RwTelephonyService.getAndroidTelephonyService().getPhoneType(mCookie);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during getPhoneType", ex);
        }

        return -1;
    }

    public int getState() {

        try {
            return RwTelephonyService.getAndroidTelephonyService().getPhoneState(mCookie);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during getState", ex);
        }

        return -1;
    }

    public void switchHoldingAndActive() {

        try {
            RwTelephonyService.getAndroidTelephonyService().switchHoldingAndActive(mCookie);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during switchHoldingAndActive", ex);
        }
    }

    /**
     * The service decides equality from both cookies, and a failure counts as not equal. Wrappers
     * from separate Connection.getPhone calls can therefore compare equal even though they are
     * different objects.
     */
    public boolean equals(Phone phone) {

        try {
            return RwTelephonyService.getAndroidTelephonyService().equals(mCookie, phone.getCookie());
        } catch (Exception ex) {
            RwLog.e(TAG, "error during equals", ex);
        }

        return false;
    }

    public boolean isVoipPhone() {
        // A SIP phone counts as VoIP; a failed lookup (-1) counts as not VoIP.
        return getPhoneType() == TelephonyManager.PHONE_TYPE_SIP;
    }
}
