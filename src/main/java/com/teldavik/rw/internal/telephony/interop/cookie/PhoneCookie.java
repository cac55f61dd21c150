/*
 * Wraps a single int cookie for a phone change event for transport in a Parcel. The Factory
 * creates instances from a raw int, and CREATOR restores them from the one int that
 * TelephonyCookie writes.
 */
package com.teldavik.rw.internal.telephony.interop.cookie;

import android.os.Parcel;

/**
 * A cookie that is attached to a phone change event
 */
public class PhoneCookie extends TelephonyCookie {

    /**
     * Only CREATOR uses this; it consumes exactly one int from the parcel.
     */
    private PhoneCookie(Parcel in) {
        super(in);
    }

    public PhoneCookie(int cookie) {
        super(cookie);
    }

    public static class Factory implements TelephonyCookie.Factory<PhoneCookie> {
        @Override
        public PhoneCookie create(int cookie) {
            return new PhoneCookie(cookie);
        }
    }

    public static final Creator<PhoneCookie> CREATOR = new Creator<PhoneCookie>() {
        @Override
        public PhoneCookie createFromParcel(Parcel in) {
            return new PhoneCookie(in);
        }

        @Override
        public PhoneCookie[] newArray(int size) {
            return new PhoneCookie[size];
        }
    };
}
