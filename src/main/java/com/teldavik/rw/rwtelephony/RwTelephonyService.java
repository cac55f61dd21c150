/*
 * Bound service whose IRwTelephonyService binder gives other processes the phone and
 * handover-monitor binders, in-call labels and icon resource ids, and takes from them an Android
 * telephony service and a proxy controller. onCreate builds the phone service and handover monitor
 * into static fields, so code in this process reaches them through static getters without binding.
 * The two remote callbacks are static volatile because binder threads write them while other
 * threads read them; onDestroy clears them.
 */
package com.teldavik.rw.rwtelephony;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.internal.telephony.interop.IAndroidTelephonyService;
import com.teldavik.rw.internal.telephony.interop.IRwTelephonyService;
import com.teldavik.rw.internal.telephony.interop.phone.IPhone;
import com.teldavik.rw.internal.telephony.interop.proxy.IHandoverMonitor;
import com.teldavik.rw.internal.telephony.interop.proxy.IProxyController;
import com.teldavik.rw.rwtelephony.ho.HandoverStateMonitor;
import com.teldavik.rw.rwtelephony.phone.PhoneBase;
import com.teldavik.rw.rwtelephony.phone.VoipPhoneService;

public class RwTelephonyService extends Service {
    private static final String TAG = RwTelephonyService.class.getSimpleName();

    /**
     * Android calls onCreate before onBind, so these methods can rely on mPhoneService and
     * mHandoverMonitor being set.
     */
    private Binder mBinder = new IRwTelephonyService.Stub() {

        @Override
        public IPhone getPhone() throws RemoteException {
            RwLog.d(TAG, "getPhone()");
            return mPhoneService.getBinder();
        }

        @Override
        public IHandoverMonitor getHandoverMonitor() throws RemoteException {
            RwLog.d(TAG, "getHandoverMonitor()");
            return mHandoverMonitor.getBinder();
        }

        @Override
        public void setAndroidTelephonyService(IAndroidTelephonyService service) throws RemoteException {
            RwLog.d(TAG, "setAndroidTelephonyService");
            mTelephonyService = service;
        }

        @Override
        public void setProxyController(IProxyController controller) throws RemoteException {
            RwLog.d(TAG, "setProxyController");
            mProxyController = controller;
        }

        @Override
        public String getCellIncallLabel() throws RemoteException {
            return RwTelephonyService.this.getResources().getString(R.string.incall_cell_label);
        }

        @Override
        public String getWifiIncallLabel() throws RemoteException {
            return RwTelephonyService.this.getResources().getString(R.string.incall_wifi_label);
        }

        @Override
        public int getCellIncallResId() throws RemoteException {
            // The id comes from this package's R class and names the icon only when resolved
            // against this package's resources.
            return R.drawable.incall_cell;
        }

        @Override
        public int getWifiIncallResId() throws RemoteException {
            return R.drawable.incall_wifi;
        }
    };

    private static VoipPhoneService mPhoneService;
    private static HandoverStateMonitor mHandoverMonitor;
    private static volatile IAndroidTelephonyService mTelephonyService;
    private static volatile IProxyController mProxyController;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then builds fresh instances.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        mHandoverMonitor = new HandoverStateMonitor();
        mPhoneService = new VoipPhoneService(this);
    }

    @Override
    public void onDestroy() {
        RwLog.e(TAG, "service is getting destroyed!");
        // Only the remote callbacks are cleared; mPhoneService and mHandoverMonitor keep their
        // values.
        mTelephonyService = null;
        mProxyController = null;
    }

    public static PhoneBase getPhone() {
        // Returns null until onCreate has run.
        return (mPhoneService != null ? mPhoneService.getPhone() : null);
    }

    public static IAndroidTelephonyService getAndroidTelephonyService() {
        return mTelephonyService;
    }

    public static IProxyController getProxyController() {
        return mProxyController;
    }
}
