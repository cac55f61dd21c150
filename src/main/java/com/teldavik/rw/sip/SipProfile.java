/*
 * Holds one SIP account and what registering and calling need. A Builder checks user and domain
 * when it is made, then sets the optional fields on one profile that build returns. It is
 * Parcelable, writing and reading every field in one fixed order so it can cross process
 * boundaries.
 */
package com.teldavik.rw.sip;

import android.os.Parcel;
import android.os.Parcelable;

import gov.nist.javax.sip.address.AddressFactoryImpl;

import java.text.ParseException;

/**
 * A SIP account ("sip:user@domain") with what it needs to register and call: password, outbound
 * proxy and port, user agent, and the SRTP switch and shared secret.
 */
public class SipProfile implements Parcelable {
    private String mUserName;
    private String mDomain;
    private String mPassword;
    /**
     * Default SIP port unless setPort or the parcel gives another.
     */
    private int mPort = 5060;
    private String mProxyAddress;
    private String mDisplayName;
    private String mProfileName;
    /**
     * On unless turned off, so open registers the profile by default.
     */
    private boolean mAutoRegistration = true;
    private String mUserAgent;
    private boolean mSrtpEnabled;
    /**
     * Held as given: the setter stores the caller's array and the getter returns it.
     */
    private byte[] mSrtpSharedSecret;

    /**
     * Private, so profiles come only from the Builder or the parcel creator.
     */
    private SipProfile() {
    }

    public String getUriString() {
        return "sip:" + mUserName + "@" + mDomain;
    }

    public String getUserName() { return mUserName; }
    public String getSipDomain() { return mDomain; }
    public String getPassword() { return mPassword; }
    public int getPort() { return mPort; }
    public String getProxyAddress() { return mProxyAddress; }
    public String getDisplayName() { return mDisplayName; }
    public String getProfileName() { return mProfileName; }
    public boolean getAutoRegistration() { return mAutoRegistration; }
    public String getUserAgent() { return mUserAgent; }
    public boolean isSrtpEnabled() { return mSrtpEnabled; }
    public byte[] getSrtpSharedSecret() { return mSrtpSharedSecret; }

    @Override
    public String toString() {
        return getUriString();
    }

    public static class Builder {
        private final SipProfile mProfile = new SipProfile();

        /** Throws when user or domain is missing or they don't make a SIP URI. */
        public Builder(String user, String domain) throws ParseException {
            if (user == null || user.isEmpty() || domain == null || domain.isEmpty()) {
                throw new ParseException("SIP user and domain are required", 0);
            }
            String uri = "sip:" + user + "@" + domain;
            // The URI must survive a parse and print by the jain-sip factory unchanged; anything
            // it rewrites is refused, and input it can't parse throws ParseException from
            // createURI.
            if (!new AddressFactoryImpl().createURI(uri).toString().equals(uri)) {
                throw new ParseException("not a SIP URI: " + uri, 0);
            }
            mProfile.mUserName = user;
            mProfile.mDomain = domain;
        }

        public Builder(android.net.sip.SipProfile profile) throws ParseException {
            // Copies the platform profile; user agent and SRTP keep their defaults.
            this(profile.getUserName(), profile.getSipDomain());
            setPassword(profile.getPassword());
            setPort(profile.getPort());
            setOutboundProxy(profile.getProxyAddress());
            setDisplayName(profile.getDisplayName());
            setProfileName(profile.getProfileName());
            setAutoRegistration(profile.getAutoRegistration());
        }

        public Builder setUserAgent(String userAgent) { mProfile.mUserAgent = userAgent; return this; }
        public Builder setSrtpEnabled(boolean enabled) { mProfile.mSrtpEnabled = enabled; return this; }
        public Builder setSrtpSharedSecret(byte[] secret) { mProfile.mSrtpSharedSecret = secret; return this; }
        public Builder setOutboundProxy(String proxy) { mProfile.mProxyAddress = proxy; return this; }
        public Builder setAutoRegistration(boolean on) { mProfile.mAutoRegistration = on; return this; }
        public Builder setPassword(String password) { mProfile.mPassword = password; return this; }
        public Builder setPort(int port) { mProfile.mPort = port; return this; }
        public Builder setProfileName(String name) { mProfile.mProfileName = name; return this; }
        public Builder setDisplayName(String name) { mProfile.mDisplayName = name; return this; }

        public SipProfile build() {
            // Returns the same instance each time, so setter calls after build change a profile
            // already handed out.
            return mProfile;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the read order in createFromParcel field for field.
        out.writeString(mUserName);
        out.writeString(mDomain);
        out.writeString(mPassword);
        out.writeInt(mPort);
        out.writeString(mProxyAddress);
        out.writeString(mDisplayName);
        out.writeString(mProfileName);
        // Booleans travel as 1 or 0.
        out.writeInt(mAutoRegistration ? 1 : 0);
        out.writeString(mUserAgent);
        out.writeInt(mSrtpEnabled ? 1 : 0);
        // A null secret is written as a null array, and createByteArray gives null back.
        out.writeByteArray(mSrtpSharedSecret);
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
            p.mUserAgent = in.readString();
            p.mSrtpEnabled = in.readInt() != 0;
            p.mSrtpSharedSecret = in.createByteArray();
            return p;
        }

        @Override
        public SipProfile[] newArray(int size) {
            return new SipProfile[size];
        }
    };
}
