/*
 * Wraps a single int cookie for a CDMA call waiting event so it can cross processes in a Parcel.
 * The Factory builds instances from a raw int, and CREATOR rebuilds them from the one int that
 * TelephonyCookie writes.
 */
package com.teldavik.rw.internal.telephony.interop.cookie;

import android.os.Parcel;

/**
 * A cookie that is attached to a cdma call waiting event
 */
public class CallWaitingCookie extends TelephonyCookie {

    /**
     * Within this class only CREATOR calls this; it reads the int back from the position where
     * writeToParcel put it.
     */
    private CallWaitingCookie(Parcel in) {
        super(in);
    }

    public CallWaitingCookie(int cookie) {
        super(cookie);
    }

    public static class Factory implements TelephonyCookie.Factory<CallWaitingCookie> {
        @Override
        public CallWaitingCookie create(int cookie) {
            return new CallWaitingCookie(cookie);
        }
    }

    public static final Creator<CallWaitingCookie> CREATOR = new Creator<CallWaitingCookie>() {
        @Override
        public CallWaitingCookie createFromParcel(Parcel in) {
            return new CallWaitingCookie(in);
        }

        @Override
        public CallWaitingCookie[] newArray(int size) {
            return new CallWaitingCookie[size];
        }
    };
}
