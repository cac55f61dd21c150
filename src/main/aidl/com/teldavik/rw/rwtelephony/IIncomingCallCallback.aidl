package com.teldavik.rw.rwtelephony;

/** The verdict of IIncomingCallService, as result extras. */
interface IIncomingCallCallback {
    void onResult(in Bundle extras);
}
