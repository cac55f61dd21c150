package com.teldavik.rw.internal.telephony.interop.cookie;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base class for the parcelable integer cookies passed through the
 * telephony interop interfaces.
 */
public abstract class TelephonyCookie implements Parcelable {

    private int mCookie;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The whole parcel form is this one int, so every subclass's Parcel constructor must read
        // exactly one int.
        out.writeInt(mCookie);
    }

    protected TelephonyCookie(Parcel in) {
        mCookie = in.readInt();
    }

    protected TelephonyCookie(int cookie) {
        mCookie = cookie;
    }

    public int getCookie() {
        return mCookie;
    }

    /**
     * Interface to a factory class used to create objects which extend TelephonyCookie
     * @param <E> An object that extends TelephonyCookie
     */
    public interface Factory<E> {
        /**
         * Lets generic code build the right cookie subclass from a raw int without knowing its
         * concrete type.
         */
        E create(int cookie);
    }
}
