package com.teldavik.rw.rwtelephony;

import com.teldavik.rw.rwtelephony.IIncomingCallCallback;

/** The carrier app's incoming-call service: what to do with an incoming call. */
interface IIncomingCallService {
    void onIncomingCall(String number, in Bundle extras, IIncomingCallCallback callback);
}
