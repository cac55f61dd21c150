package com.teldavik.rw.sms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.SmsManager;

/**
 * Stand-in for the carrier's main app messaging service: each SMS is handed on to the platform's
 * SmsManager and answered handled; one the SmsManager refuses fails the call as a remote error.
 */
public class MessagingService extends Service {
    private final IMessagingService.Stub mBinder = new IMessagingService.Stub() {
        @Override
        public void asyncSms(String callingPkg, String number, String text, IMessagingCallback callback)
                throws RemoteException {
            try {
                SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
            } catch (IllegalArgumentException e) {
                throw new RemoteException(e.getMessage());
            }
            callback.onSmsHandled();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
