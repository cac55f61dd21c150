package com.teldavik.rw.internal.telephony.interop.phone;

/** The outcome of IPhone.asyncSms. */
interface IOutgoingSmsCallback {
    void onSmsHandled();
    void onSmsDeferred(String number, in List<String> texts);
    void onSmsCanceled();
}
