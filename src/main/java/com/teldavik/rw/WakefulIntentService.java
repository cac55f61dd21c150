package com.teldavik.rw;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Android IntentService wrapper which handles the PowerManager.WakeLock and WifiManager.WifiLock objects associated
 * with it. Wakeful work is sent to concrete instances of WakefulIntentService via sendWakefulWork().
 * 
 */
public abstract class WakefulIntentService extends IntentService {
    private static final String TAG = WakefulIntentService.class.getSimpleName();

    /** Mapping of Intent Components/names to WakeLocks */
    private static Map<String, PowerManager.WakeLock> sWakeLockMap = new HashMap<String, PowerManager.WakeLock>();

    /** WifiLock shared by all services */
    private static volatile WifiManager.WifiLock sWifiLock = null;

    /** Map of whether a Component is a valid IntentService */
    private static Map<String, Boolean> sServiceExistsMap = new HashMap<String, Boolean>();

    /**
     * One wake lock exists per name, created on first use with the mode of that first request.
     * Later requests for the same name reuse it, whatever mode they ask for. Because of reference
     * counting, each acquire needs its own release.
     */
    private static PowerManager.WakeLock getOrCreateWakeLock(Context context, String name, int wakeLockMode) {
        PowerManager.WakeLock wakeLock = null;

        synchronized (sWakeLockMap) {
            wakeLock = sWakeLockMap.get(name);
            if (wakeLock == null) {
                PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = mgr.newWakeLock(wakeLockMode, name);
                wakeLock.setReferenceCounted(true);
                sWakeLockMap.put(name, wakeLock);
            }
        }

        return wakeLock;
    }

    private static synchronized PowerManager.WakeLock getWakeLock(Context context, Intent intent) {
        // The name must come out the same in sendWakefulWork, onStartCommand and onHandleIntent so
        // all three reach the same lock: the component's short class name, else the action, else
        // TAG.
        String name = TAG;
        ComponentName component = intent.getComponent();
        if (component != null) {
            name = component.getShortClassName();
        } else if (intent.getAction() != null) {
            name = intent.getAction();
        }
        int wakeLockMode = intent.getIntExtra("EXTRA_POWER_MODE", PowerManager.PARTIAL_WAKE_LOCK);

        return getOrCreateWakeLock(context.getApplicationContext(), name, wakeLockMode);
    }

    private static synchronized WifiManager.WifiLock getWifiLock(Context context, Intent intent) {
        // A single Wi-Fi lock is shared by all services, and the mode of the first intent that
        // creates it wins.
        int wifiLockMode = intent.getIntExtra("EXTRA_WIFI_MODE", WifiManager.WIFI_MODE_FULL);
        Context appContext = context.getApplicationContext();

        if (null == sWifiLock) {
            WifiManager mgr = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            sWifiLock = mgr.createWifiLock(wifiLockMode, TAG);
            sWifiLock.setReferenceCounted(true);
        }

        return sWifiLock;
    }

    /**
     * Acquire a wake lock and start the service targeted by the Intent
     * 
     * @param context
     * @param intent
     */
    public static void sendWakefulWork(Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        if (null == component) {
            // Service lookup is by component only, so a null component is not allowed
            RwLog.e(TAG, "attempting to start service with a null component!");
        } else if (doesServiceExist(context, component)) {
            PowerManager.WakeLock wl = getWakeLock(context.getApplicationContext(), intent);
            // A timed acquire of 1800000 ms, which is 30 minutes, bounds how long the lock is held
            // if the work never finishes.
            wl.acquire(1800000L);

            context.startService(intent);
        }
    }

    private static boolean doesServiceExist(Context context, ComponentName component) {
        boolean exists = false;

        final String componentStr = component.toString();

        // Results are cached per component for the life of the process, including false. A
        // component enabled later is still treated as missing.
        synchronized (sServiceExistsMap) {
            Boolean existFlag = sServiceExistsMap.get(componentStr);
            if (existFlag != null) {
                exists = existFlag;

                if (!exists) {
                    RwLog.e(TAG, "Service component " + componentStr + " not found!");
                }
            } else {
                PackageManager manager = context.getPackageManager();
                try {
                    ServiceInfo info = manager.getServiceInfo(component, 0);
                    if (info != null) {
                        exists = info.enabled;
                    } else {
                        RwLog.w(TAG, "Service component " + componentStr + " is in manifest, but it is not enabled!");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    RwLog.e(TAG, "Service component " + componentStr + " not found!");
                }

                sServiceExistsMap.put(componentStr, exists);
            }
        }

        return exists;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock wl = getWakeLock(this, intent);
        // After sendWakefulWork the lock is already held and is not taken again. It is acquired
        // here when the service was started without it or when the intent is a redelivery.
        if (!wl.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
            wl.acquire(1800000L);
        }
        // Nothing takes the shared Wi-Fi lock before this, so each start takes it once, matching
        // the release after its work, even while earlier work still holds it.
        WifiManager.WifiLock wifiLock = getWifiLock(this, intent);
        wifiLock.acquire();

        // Locks are taken before the intent is queued to the worker thread, so they are held when
        // doWakefulWork starts.
        super.onStartCommand(intent, flags, startId);

        // Overrides IntentService's result so that an intent whose work did not finish is
        // redelivered, arriving with START_FLAG_REDELIVERY.
        return START_REDELIVER_INTENT;
    }

    /**
     * For subclasses to implement tasks they'd like to do. The wake and wifi locks are released upon completion.
     * 
     * @param intent Intent associated with work
     */
    protected abstract void doWakefulWork(Intent intent);

    /** Protected default constructor to allow extending this class */
    protected WakefulIntentService() {
        super(null);
    }

    @Override
    final protected void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            // Releasing in finally keeps the counts balanced even when doWakefulWork throws.
            // onHandleIntent is final, so subclasses cannot skip the release.
            PowerManager.WakeLock wl = getWakeLock(this, intent);
            Common.wakeLockSafeRelease(wl);

            WifiManager.WifiLock wifiLock = getWifiLock(this, intent);
            Common.wifiLockSafeRelease(wifiLock);
        }
    }
}
