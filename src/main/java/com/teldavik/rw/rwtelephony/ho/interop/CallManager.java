/*
 * Static forwarders to the telephony service's call-manager operations. Each one catches and logs
 * any Exception, so a failure reaches the caller only as getState's -1 or as a void call that had
 * no effect.
 */
package com.teldavik.rw.rwtelephony.ho.interop;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rwtelephony.RwTelephonyService;

public class CallManager {

    private static final String TAG = CallManager.class.getSimpleName();

    public static void clearDisconnected() {
        try {
            RwTelephonyService.getAndroidTelephonyService().clearDisconnected();
        } catch (Exception ex) {
            RwLog.e(TAG, "error during clearDisconnected", ex);
        }
    }

    public static void setAudioMode() {
        try {
            RwTelephonyService.getAndroidTelephonyService().setAudioMode();
        } catch (Exception ex) {
            RwLog.e(TAG, "error during setAudioMode", ex);
        }
    }

    public static int getState() {
        try {
            return RwTelephonyService.getAndroidTelephonyService().getCallManagerState();
        } catch (Exception ex) {
            RwLog.e(TAG, "error during getState", ex);
        }

        // Reached only when the service call throws.
        return -1;
    }
}
