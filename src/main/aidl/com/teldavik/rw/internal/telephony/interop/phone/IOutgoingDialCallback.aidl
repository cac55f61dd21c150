package com.teldavik.rw.internal.telephony.interop.phone;

/** The outcome of IPhone.asyncDial. */
interface IOutgoingDialCallback {
    void onConnectionEstablished(int connectionId);
    void onConnectionDeferred(String dialString);
    void onConnectionCanceled();
}
