package com.teldavik.rw.sms;

/** The outcome of IMessagingService.asyncSms. */
interface IMessagingCallback {
    void onSmsHandled();
    void onSmsDeferred(String number, in List<String> texts);
    void onSmsCanceled();
}
