/*
 * Stand-in for the platform's android.net.sip.SipProfile, which left the SDK (absent from
 * android-all 15). It keeps only what com.teldavik.rw.sip.SipProfile.Builder reads, built the
 * platform's way, and is Parcelable so a broadcast can carry it.
 */
package android.net.sip;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

public class SipProfile implements Parcelable {
    private String mUserName;
    private String mDomain;
    private String mPassword;
    private int mPort = 5060;
    private String mProxyAddress;
    private String mDisplayName;
    private String mProfileName;
    private boolean mAutoRegistration = true;

    private SipProfile() {
    }

    public String getUserName() { return mUserName; }
    public String getSipDomain() { return mDomain; }
    public String getPassword() { return mPassword; }
    public int getPort() { return mPort; }
    public String getProxyAddress() { return mProxyAddress; }
    public String getDisplayName() { return mDisplayName; }
    public String getProfileName() { return mProfileName; }
    public boolean getAutoRegistration() { return mAutoRegistration; }

    public static class Builder {
        private final SipProfile mProfile = new SipProfile();

        public Builder(String username, String serverDomain) throws ParseException {
            if (username == null || serverDomain == null || serverDomain.isEmpty()) {
                throw new ParseException("user and domain are required", 0);
            }
            mProfile.mUserName = username;
            mProfile.mDomain = serverDomain;
        }

        public Builder setPassword(String password) { mProfile.mPassword = password; return this; }
        /**
         * This stub stores any port, unlike the platform's setPort, which throws
         * IllegalArgumentException for ports outside 1000 to 65535.
         */
        public Builder setPort(int port) { mProfile.mPort = port; return this; }
        public Builder setOutboundProxy(String proxy) { mProfile.mProxyAddress = proxy; return this; }
        public Builder setDisplayName(String name) { mProfile.mDisplayName = name; return this; }
        public Builder setProfileName(String name) { mProfile.mProfileName = name; return this; }
        public Builder setAutoRegistration(boolean on) { mProfile.mAutoRegistration = on; return this; }
        public SipProfile build() { return mProfile; }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUserName);
        out.writeString(mDomain);
        out.writeString(mPassword);
        out.writeInt(mPort);
        out.writeString(mProxyAddress);
        out.writeString(mDisplayName);
        out.writeString(mProfileName);
        out.writeInt(mAutoRegistration ? 1 : 0);
    }

    public static final Creator<SipProfile> CREATOR = new Creator<SipProfile>() {
        @Override
        public SipProfile createFromParcel(Parcel in) {
            SipProfile p = new SipProfile();
            p.mUserName = in.readString();
            p.mDomain = in.readString();
            p.mPassword = in.readString();
            p.mPort = in.readInt();
            p.mProxyAddress = in.readString();
            p.mDisplayName = in.readString();
            p.mProfileName = in.readString();
            p.mAutoRegistration = in.readInt() != 0;
            return p;
        }

        @Override
        public SipProfile[] newArray(int size) {
            return new SipProfile[size];
        }
    };
}
