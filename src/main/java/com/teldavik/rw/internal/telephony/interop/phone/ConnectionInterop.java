/*
 * Carries a snapshot of one call (id, state, type, direction, numbers, timing and disconnect
 * details) across process boundaries as a Parcelable. A Parcel has no field names, so
 * writeToParcel and the private Parcel constructor must visit the fields in the same order and
 * with the same widths; CREATOR pairs them on the receiving side. The fields are public and are
 * filled in directly by callers.
 */
package com.teldavik.rw.internal.telephony.interop.phone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a call in progress similar to com.android.internal.telephony.Connection
 */
public class ConnectionInterop implements Parcelable {
    public int      mId;
    public int      mState;
    public int      mCallType;
    public String   mOriginalNumber;
    public String   mCnapName;
    public boolean  mIncoming;
    public long     mCreateTime;
    public long     mConnectTime;
    public long     mDisconnectTime;
    public long     mConnectTimeReal;
    public long     mDuration;
    public long     mHoldingStartTime;
    public int      mDisconnectCause;
    public boolean  mDisconnectPending;

    public ConnectionInterop() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mId);
        out.writeInt(mState);
        out.writeInt(mCallType);
        // Booleans travel as an int, 1 for true and 0 for false; the reader treats any nonzero
        // value as true.
        out.writeInt(mIncoming ? 1 : 0);
        // Both strings may be null; Parcel.writeString records a null marker that readString turns
        // back into null.
        out.writeString(mOriginalNumber);
        out.writeString(mCnapName);
        out.writeLong(mCreateTime);
        out.writeLong(mConnectTime);
        out.writeLong(mDisconnectTime);
        out.writeLong(mConnectTimeReal);
        out.writeLong(mDuration);
        out.writeLong(mHoldingStartTime);
        out.writeInt(mDisconnectCause);
        out.writeInt(mDisconnectPending ? 1 : 0);
    }

    /**
     * Reads in exactly the order writeToParcel writes. For example, mIncoming is read fourth,
     * straight after mCallType and before mOriginalNumber, which is not the order the fields are
     * declared in; following the declaration order here would shift every later value.
     */
    private ConnectionInterop(Parcel in) {
        mId = in.readInt();
        mState = in.readInt();
        mCallType = in.readInt();
        mIncoming = in.readInt() != 0;
        mOriginalNumber = in.readString();
        mCnapName = in.readString();
        mCreateTime = in.readLong();
        mConnectTime = in.readLong();
        mDisconnectTime = in.readLong();
        mConnectTimeReal = in.readLong();
        mDuration = in.readLong();
        mHoldingStartTime = in.readLong();
        mDisconnectCause = in.readInt();
        mDisconnectPending = in.readInt() != 0;
    }

    public static final Creator<ConnectionInterop> CREATOR = new Creator<ConnectionInterop>() {
        @Override
        public ConnectionInterop createFromParcel(Parcel in) {
            return new ConnectionInterop(in);
        }

        @Override
        public ConnectionInterop[] newArray(int size) {
            return new ConnectionInterop[size];
        }
    };

    @Override
    public String toString() {
        // Only the id, state, call type, direction and number are printed; the times and
        // disconnect details are left out.
        StringBuffer result = new StringBuffer("VoipConnection: ").append(mId)
                               .append("\nstate=").append(mState)
                               .append("\ncall type=").append(mCallType)
                               .append("\nincoming=").append(mIncoming)
                               .append("\nnumber=").append(mOriginalNumber);
        return result.toString();
    }
}
