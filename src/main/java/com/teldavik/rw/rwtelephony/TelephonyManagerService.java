/*
 * Bound service that exposes IRwTelephonyManager over Binder. Call-type and device queries are
 * forwarded to the Android telephony service obtained from RwTelephonyService, and line-1 and
 * voicemail overrides are written to the current PhoneBase. The binder is created once per service
 * instance and returned for every bind. onStartCommand returns START_STICKY, so the system
 * recreates the service after killing it.
 */
package com.teldavik.rw.rwtelephony;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rwtelephony.phone.PhoneBase;

public class TelephonyManagerService extends Service {

    private static final String TAG = TelephonyManagerService.class.getSimpleName();

    /**
     * Each stub method runs on a Binder thread and fetches the telephony service or phone afresh
     * on every call rather than caching it.
     */
    private Binder mBinder = new IRwTelephonyManager.Stub() {

        @Override
        public int getForegroundCallPhoneType() throws RemoteException {
            return RwTelephonyService.getAndroidTelephonyService().getForegroundCallPhoneType();
        }

        @Override
        public int getBackgroundCallPhoneType() throws RemoteException {
            return RwTelephonyService.getAndroidTelephonyService().getBackgroundCallPhoneType();
        }

        @Override
        public int getRingingCallPhoneType() throws RemoteException {
            return RwTelephonyService.getAndroidTelephonyService().getRingingCallPhoneType();
        }

        @Override
        public int getDeviceType() throws RemoteException {
            return RwTelephonyService.getAndroidTelephonyService().getDeviceType();
        }

        @Override
        public String[] getForegroundAddressList() throws RemoteException {
            String[] addresses;
            try {
                // Prefers the getReal accessor. NoSuchMethodError is raised when the linked
                // telephony service class lacks it, and the older getForegroundAddressList is then
                // used instead.
                addresses = RwTelephonyService.getAndroidTelephonyService().getRealForegroundAddressList();
            } catch (NoSuchMethodError e) {
                RwLog.i(TAG, "falling back to backup getForegroundAddressList - c2w handover might not work correctly");
                addresses = RwTelephonyService.getAndroidTelephonyService().getForegroundAddressList();
            }
            return addresses;
        }

        @Override
        public String[] getBackgroundAddressList() throws RemoteException {
            String[] addresses;
            try {
                // The same fallback as for the foreground list, applied to background calls.
                addresses = RwTelephonyService.getAndroidTelephonyService().getRealBackgroundAddressList();
            } catch (NoSuchMethodError e) {
                RwLog.i(TAG, "falling back to backup getBackgroundAddressList - c2w handover might not work correctly");
                addresses = RwTelephonyService.getAndroidTelephonyService().getBackgroundAddressList();
            }
            return addresses;
        }

        @Override
        public void setLine1Override(String line1Override) throws RemoteException {
            PhoneBase phone = RwTelephonyService.getPhone();
            // With no current phone the override is discarded and the caller gets no error.
            if (phone != null) {
                phone.setLine1Number(line1Override);
            }
        }

        @Override
        public void setVoiceMailOverride(String voiceMailOverride) throws RemoteException {
            PhoneBase phone = RwTelephonyService.getPhone();
            // As with the line-1 override, the voicemail number is dropped without error when no
            // phone exists.
            if (phone != null) {
                phone.setVoicemailNumber(voiceMailOverride);
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
