/*
 * Holds the telephony feature flags, data caps, billing day and media library choice read from one
 * JSON sub-object, and carries them across processes as a Parcelable. Fields start at fixed
 * defaults, and the JSON constructor overwrites only the keys that processSetting recognises,
 * through the public setters. writeToParcel and the private Parcel constructor encode the same
 * fields in the same order. They use -1 for a null Boolean and Long.MIN_VALUE for a null Long, so
 * the two methods must change together.
 */
package com.teldavik.rw;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TelephonyFeatures implements Parcelable {
    private static final String TAG = TelephonyFeatures.class.getSimpleName();

    /**
     * Boxed types let the Parcel path restore a null, which readBoolean and readLong produce from
     * the -1 and Long.MIN_VALUE markers.
     */
    private Boolean mHasW2CHandover = true;
    private Boolean mHasDroppedCall = false;
    private Boolean mHasCellCalling = true;
    private Boolean mHasCellSms = true;
    private Boolean mHasCellData = true;

    private Boolean mCellRadioEnabled = true;

    private Boolean mHasC2WHandover = false;

    private Boolean mLegacyDataAccountingMode = true;

    private Boolean mEmailToSmsEnabled = false;

    /**
     * Long.MIN_VALUE is also the null marker on the Parcel, so an unset cap comes back as null
     * after a round trip rather than as MIN_VALUE.
     */
    private Long mRoamingDataHardCap = Long.MIN_VALUE;
    private Long mOnnetDataHardCap = Long.MIN_VALUE;
    private Long mAnniversaryDayOfMonth = Long.valueOf(-1);
    private String mRtpLibrary = "librtp";

    public TelephonyFeatures() {
    }

    /**
     * Keys are visited in the object's iteration order, and names not matched in processSetting
     * are skipped, so unknown keys leave the defaults in place.
     */
    public TelephonyFeatures(JSONObject config) throws JSONException {
        Iterator<?> keys = config.keys();
        while (keys.hasNext()) {
            String settingName = (String) keys.next();
            Object settingValue = config.get(settingName);
            processSetting(settingName, settingValue);
        }
    }

    /**
     * Each value is cast to the type its key expects, so a string "true" under handover, or a JSON
     * null (JSONObject.NULL), throws ClassCastException out of the constructor rather than a
     * JSONException.
     */
    private void processSetting(String name, Object value) {
        if (name.equals("handover")) {
            setHasW2CHandover((Boolean) value);
        } else if (name.equals("droppedcall")) {
            setHasDroppedCall((Boolean) value);
        } else if (name.equals("cell_calling")) {
            setHasCellCalling((Boolean) value);
        } else if (name.equals("cell_sms")) {
            setHasCellSms((Boolean) value);
        } else if (name.equals("cell_data")) {
            setHasCellData((Boolean) value);
        } else if (name.equals("cell_radio_enabled")) {
            setCellRadioEnabled((Boolean) value);
        } else if (name.equals("c2w_handover")) {
            setHasC2WHandover((Boolean) value);
        } else if (name.equals("roaming_data_hard_cap")) {
            setRoamingDataHardCap(getJsonLong(value));
        } else if (name.equals("onnet_data_hard_cap")) {
            setOnnetDataHardCap(getJsonLong(value));
        } else if (name.equals("anniversary_bill_day")) {
            setAnniversaryDayOfMonth(getJsonLong(value));
        } else if (name.equals("data_accounting_mode")) {
            setDataAccountingMode((String) value);
        } else if (name.equals("rtp_library")) {
            setRtpLibrary((String) value);
        } else if (name.equals("email_sms")) {
            setEmailToSms((Boolean) value);
        }
    }

    /**
     * Widens org.json numbers to Long. A small integer such as 100 arrives as Integer and becomes
     * 100L, while 5000000000 arrives as Long and passes through. Any other value, such as 1.5 or a
     * string, is logged and yields Long.MIN_VALUE, the unset marker.
     */
    private static Long getJsonLong(Object value) {
        Long l;
        if (value instanceof Long) {
            l = (Long) value;
        } else if (value instanceof Integer) {
            l = Long.valueOf(((Integer) value).intValue());
        } else {
            RwLog.e(TAG, "unable to convert long value: " + value);
            l = Long.MIN_VALUE;
        }

        return l;
    }

    public void setHasW2CHandover(boolean hasHandover) {
        mHasW2CHandover = hasHandover;
    }

    public void setHasDroppedCall(boolean hasDroppedCall) {
        mHasDroppedCall = hasDroppedCall;
    }

    public void setHasCellCalling(boolean hasCellCalling) {
        mHasCellCalling = hasCellCalling;
    }

    public void setHasCellSms(boolean hasCellSms) {
        mHasCellSms = hasCellSms;
    }

    public void setHasCellData(boolean hasCellData) {
        mHasCellData = hasCellData;
    }

    public void setCellRadioEnabled(boolean cellRadioEnabled) {
        mCellRadioEnabled = cellRadioEnabled;
    }

    public void setHasC2WHandover(boolean hasC2WHandover) {
        mHasC2WHandover = hasC2WHandover;
    }

    public void setRoamingDataHardCap(long cap) {
        mRoamingDataHardCap = cap;
    }

    /**
     * The constant is on the left, so a null library, reachable only through setRtpLibrary(null),
     * gives false instead of throwing.
     */
    public boolean isWebrtcEnabled() {
        return "webrtc_v1".equals(mRtpLibrary);
    }

    /**
     * Only the exact value "yogurt" turns legacy accounting off. Every other string, including
     * "Yogurt", turns it on, and a null mode throws NullPointerException.
     */
    public void setDataAccountingMode(String mode) {
        if (mode.equals("yogurt")) {
            mLegacyDataAccountingMode = false;
        } else {
            mLegacyDataAccountingMode = true;
        }
    }

    public void setRtpLibrary(String library) {
        mRtpLibrary = library;
    }

    public void setEmailToSms(boolean emailToSms) {
        mEmailToSmsEnabled = emailToSms;
    }

    public void setOnnetDataHardCap(long onnetDataHardCap) {
        mOnnetDataHardCap = onnetDataHardCap;
    }

    public void setAnniversaryDayOfMonth(long anniversaryDayOfMonth) {
        mAnniversaryDayOfMonth = anniversaryDayOfMonth;
    }

    /**
     * Prints every field on its own tab-indented line for logging. Boxed values restored as null
     * from a Parcel print as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("TelephonyFeatures:" + "\n");
        sb.append("\thandover: " + mHasW2CHandover + "\n");
        sb.append("\tdroppedcall: " + mHasDroppedCall + "\n");
        sb.append("\tcell calling: " + mHasCellCalling + "\n");
        sb.append("\tcell sms: " + mHasCellSms + "\n");
        sb.append("\tcell data: " + mHasCellData + "\n");
        sb.append("\tcell radio enabled: " + mCellRadioEnabled + "\n");
        sb.append("\troaming hard cap: " + mRoamingDataHardCap + "\n");
        sb.append("\tonnet hard cap: " + mOnnetDataHardCap + "\n");
        sb.append("\tanniversary day: " + mAnniversaryDayOfMonth + "\n");
        sb.append("\tlegacy data mode: " + mLegacyDataAccountingMode + "\n");
        sb.append("\trtp library: " + mRtpLibrary + "\n");
        sb.append("\temail sms: " + mEmailToSmsEnabled);

        return sb.toString();
    }

    /**
     * No file descriptors are written to the Parcel, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the wire format that TelephonyFeatures(Parcel) reads back: seven
     * Booleans as ints, three Longs, the legacy flag, the library string, then the email flag.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeBoolean(dest, mHasW2CHandover);
        writeBoolean(dest, mHasDroppedCall);
        writeBoolean(dest, mHasCellCalling);
        writeBoolean(dest, mHasCellSms);
        writeBoolean(dest, mHasCellData);
        writeBoolean(dest, mCellRadioEnabled);
        writeBoolean(dest, mHasC2WHandover);
        writeLong(dest, mRoamingDataHardCap);
        writeLong(dest, mOnnetDataHardCap);
        writeLong(dest, mAnniversaryDayOfMonth);
        writeBoolean(dest, mLegacyDataAccountingMode);
        writeString(dest, mRtpLibrary);
        writeBoolean(dest, mEmailToSmsEnabled);
    }

    /**
     * Encodes true as 1, false as 0 and null as -1. readBoolean treats any negative value as null
     * and any positive value as true.
     */
    private void writeBoolean(Parcel dest, Boolean b) {
        int val = -1;
        if (b != null) {
            val = b ? 1 : 0;
        }

        dest.writeInt(val);
    }

    private void writeLong(Parcel dest, Long l) {
        // Write out the minimum long to allow for null
        dest.writeLong(l == null ? Long.MIN_VALUE : l);
    }

    /**
     * A null library is written as "", so it returns as an empty string rather than null, and
     * isWebrtcEnabled still returns false for it.
     */
    private void writeString(Parcel dest, String s) {
        // Write out an empty string to allow for null
        dest.writeString(s == null ? "" : s);
    }

    private Boolean readBoolean(int val) {
        Boolean b;

        if (val < 0) {
            b = null;
        } else if (val == 0) {
            b = Boolean.valueOf(false);
        } else {
            b = Boolean.valueOf(true);
        }

        return b;
    }

    private Long readLong(long val) {
        return (val == Long.MIN_VALUE) ? null : Long.valueOf(val);
    }

    private String readString(String val) {
        return val;
    }

    /**
     * Must read in exactly the order that writeToParcel writes. Reading out of order would
     * misalign every later field, for example taking part of a long as a Boolean int.
     */
    private TelephonyFeatures(Parcel in) {
        mHasW2CHandover = readBoolean(in.readInt());
        mHasDroppedCall = readBoolean(in.readInt());
        mHasCellCalling = readBoolean(in.readInt());
        mHasCellSms = readBoolean(in.readInt());
        mHasCellData = readBoolean(in.readInt());
        mCellRadioEnabled = readBoolean(in.readInt());
        mHasC2WHandover = readBoolean(in.readInt());
        mRoamingDataHardCap = readLong(in.readLong());
        mOnnetDataHardCap = readLong(in.readLong());
        mAnniversaryDayOfMonth = readLong(in.readLong());
        mLegacyDataAccountingMode = readBoolean(in.readInt());
        mRtpLibrary = readString(in.readString());
        mEmailToSmsEnabled = readBoolean(in.readInt());
    }

    /**
     * Android needs a public static CREATOR field to rebuild instances from a Parcel. This one
     * delegates to the private Parcel constructor and sizes arrays on request.
     */
    public static final Parcelable.Creator<TelephonyFeatures> CREATOR = new Parcelable.Creator<TelephonyFeatures>() {
        @Override
        public TelephonyFeatures createFromParcel(Parcel in) {
            return new TelephonyFeatures(in);
        }

        @Override
        public TelephonyFeatures[] newArray(int size) {
            return new TelephonyFeatures[size];
        }
    };
}
