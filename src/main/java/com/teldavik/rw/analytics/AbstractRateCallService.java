package com.teldavik.rw.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.WakefulIntentService;

import java.util.List;

import org.json.JSONObject;

/**
 * Abstract class used to create an {@link android.app.IntentService}
 * that the Analytics system uses for logging data.
 *
 * Implementations must declare an intent filter for the
 * action "com.teldavik.rw.analytics.AbstractRateCallService.ACTION_POST_DATA".
 *
 * There must be <b>exactly one</b> service defined within the application
 * that provides this action.
 *
 */
public abstract class AbstractRateCallService extends WakefulIntentService {

    private static final String TAG = AbstractRateCallService.class.getSimpleName();

    /**
     * data must not be null, because it is serialized with toString. Exactly one installed service
     * may answer the action; zero or several matches only log an error, and nothing is sent.
     */
    public static void postData(Context context, JSONObject data) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("com.teldavik.rw.analytics.AbstractRateCallService.ACTION_POST_DATA");
        intent.putExtra("data", data.toString());

        List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);

        if (list == null || list.size() == 0) {
            RwLog.e(TAG, "unable to find rate call service implementation");
        } else if (list.size() > 1) {
            RwLog.e(TAG, "detected attempt to hijack rate call intent");
        } else {
            ServiceInfo serviceInfo = list.get(0).serviceInfo;
            String pkg = serviceInfo.packageName;
            String className = serviceInfo.name;
            // Naming the resolved component makes the intent explicit, so it reaches only the
            // service that was checked.
            ComponentName component = new ComponentName(pkg, className);
            intent.setComponent(component);
            WakefulIntentService.sendWakefulWork(context, intent);
        }
    }
}
