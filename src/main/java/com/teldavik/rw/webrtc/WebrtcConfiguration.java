/*
 * Holds one shared, changeable set of WebRTC settings: replication and packet size as ints, plus
 * four boolean flags, each read and written through plain getters and setters. Callers get the
 * object from getInstance and then read or change values on it, so every caller sees the same
 * settings.
 */
package com.teldavik.rw.webrtc;

public class WebrtcConfiguration {

    private static WebrtcConfiguration sInstance;

    /**
     * Replication and packet size start at -1 and stay there until setReplication or setPacketSize
     * is called.
     */
    private static final int DEFAULT_WEBRTC_VALUE = -1;

    private int mReplication = DEFAULT_WEBRTC_VALUE;
    private int mPacketSize = DEFAULT_WEBRTC_VALUE;
    private boolean mAllTransportsAreReplicated = false;
    private boolean mIsMultiTransportEnabled = false;
    /**
     * This flag and the next start as true, while the two flags above start as false.
     */
    private boolean mRequiresRegistrationForMultipleTransports = true;
    private boolean mOnlyTruncateCostlyTransports = true;

    /**
     * Synchronized so that two threads calling it at the same time cannot each build an instance.
     * The first call creates the object and every later call returns it.
     */
    public static synchronized WebrtcConfiguration getInstance() {
        if (sInstance == null) {
            sInstance = new WebrtcConfiguration();
        }

        return sInstance;
    }

    public int getReplication() {
        return mReplication;
    }

    public int getPacketSize() {
        return mPacketSize;
    }

    public boolean getAllTransportsAreReplicated() {
        return mAllTransportsAreReplicated;
    }

    public boolean isMultiTransportGloballyEnabled() {
        return mIsMultiTransportEnabled;
    }

    public void setOnlyTruncateCostlyTransports(final boolean onlyTruncateCostlyTransports) {
        mOnlyTruncateCostlyTransports = onlyTruncateCostlyTransports;
    }

    public boolean onlyTruncateCostlyTransports() {
        return mOnlyTruncateCostlyTransports;
    }

    public boolean doMultipleTransportRequireRegistration() {
        return mRequiresRegistrationForMultipleTransports;
    }

    public void setReplication(int replication) {
        mReplication = replication;
    }

    public void setAllTransportsAreReplicated(final boolean allTransportsAreReplicated) {
        mAllTransportsAreReplicated = allTransportsAreReplicated;
    }

    public void setPacketSize(int packetSize) {
        mPacketSize = packetSize;
    }

    public void setMultiTransportGloballyEnabled(final boolean isMultiTransportEnabled) {
        mIsMultiTransportEnabled = isMultiTransportEnabled;
    }

    public void setMultiTransportRegistrationRequired(final boolean required) {
        mRequiresRegistrationForMultipleTransports = required;
    }
}
