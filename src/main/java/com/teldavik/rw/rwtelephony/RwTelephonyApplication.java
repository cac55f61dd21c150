/*
 * Sets up process-wide state when the application starts: it publishes the context and a read-only
 * settings object through static getters, starts logcat capture and the core library, starts RTP
 * statistics, starts SIP and applies the configured RTP type. onTerminate interrupts the stats
 * thread if one exists and stops SIP.
 */
package com.teldavik.rw.rwtelephony;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.teldavik.rw.RepublicCore;
import com.teldavik.rw.RwLog;
import com.teldavik.rw.RwSettings;
import com.teldavik.rw.analytics.LogcatService;
import com.teldavik.rw.rtp.RtpFactory;
import com.teldavik.rw.rwtelephony.phone.RtpStatsService;
import com.teldavik.rw.server.sip.SipService;

public class RwTelephonyApplication extends Application {
    private static final String TAG = RwTelephonyApplication.class.getSimpleName();

    private static Context sContext;

    private static RwSettings sRwSettings;
    private static final Object sSettingsLock = new Object();

    private LogcatService mLogcatService;
    Thread mRtpStatsThread;

    @Override
    public void onCreate() {
        // Must come first: RwTelephonySettings.getRtpType, called further down, reads both
        // getContext() and getRwSettings().
        sContext = this;
        sRwSettings = RwSettings.readOnlySettingsFactory(this);

        mLogcatService = new LogcatService(sContext);
        mLogcatService.start();

        RepublicCore.init(new RepublicCore.ConfigBuilder(this)
                        .enableTagManager(true, R.xml.analytics)
                        .build());

        // On Lollipop the stats service runs on its own thread
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            // Only API level 21 runs the service as a Runnable on its own thread; on every other
            // level mRtpStatsThread stays null.
            mRtpStatsThread = new Thread(new RtpStatsService(this));
            mRtpStatsThread.start();
        } else {
            RtpStatsService.init(this);
        }

        SipService.start(this);

        RtpFactory.setRtpType(this, RwTelephonySettings.getRtpType());

        RwLog.d(TAG, "RwTelephonyApplication started w/ settings: " + sRwSettings.getDoc());
    }

    @Override
    public void onTerminate() {
        if (mRtpStatsThread != null) {
            mRtpStatsThread.interrupt();
        }
        SipService.stop();
    }

    public static Context getContext() {
        return sContext;
    }

    public static RwSettings getRwSettings() {
        synchronized (sSettingsLock) {
            return sRwSettings;
        }
    }

    public static void setRwSettings(RwSettings rws) {
        // Always throws, whatever the argument, so the settings set in onCreate cannot be
        // replaced.
        throw new RuntimeException("Cannont set rw settings on non-debug build");
    }
}
