/*
 * Wraps a single int cookie for a connection change event so it can be passed through a Parcel.
 * The Factory creates instances from a raw int, and CREATOR restores one from the single int that
 * TelephonyCookie writes.
 */
package com.teldavik.rw.internal.telephony.interop.cookie;

import android.os.Parcel;

/**
 * A cookie that is attached to a connection change event
 */
public class ConnectionCookie extends TelephonyCookie {

    /**
     * Private because it is used only through CREATOR, which hands it the parcel positioned at the
     * cookie's int.
     */
    private ConnectionCookie(Parcel in) {
        super(in);
    }

    public ConnectionCookie(int cookie) {
        super(cookie);
    }

    public static class Factory implements TelephonyCookie.Factory<ConnectionCookie> {
        @Override
        public ConnectionCookie create(int cookie) {
            return new ConnectionCookie(cookie);
        }
    }

    public static final Creator<ConnectionCookie> CREATOR = new Creator<ConnectionCookie>() {
        @Override
        public ConnectionCookie createFromParcel(Parcel in) {
            return new ConnectionCookie(in);
        }

        @Override
        public ConnectionCookie[] newArray(int size) {
            return new ConnectionCookie[size];
        }
    };
}
