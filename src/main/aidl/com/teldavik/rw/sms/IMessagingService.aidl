package com.teldavik.rw.sms;

import com.teldavik.rw.sms.IMessagingCallback;

/** The carrier app's messaging service, which sends an outgoing SMS. */
interface IMessagingService {
    void asyncSms(String callingPkg, String number, String text, IMessagingCallback callback);
}
