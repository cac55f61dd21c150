/*
 * Initialises the library from a Config. Each enabled feature registers its receiver class with
 * the IntentDispatcher under a fixed set of actions. Then the tag manager and the upgrade manager
 * are set up, and a CORE_INIT_COMPLETE intent is broadcast. The context and config are kept in
 * static fields that the getters return. Config is a holder of public flags that default to off,
 * and the builder fills in the context and empty collections.
 */
package com.teldavik.rw;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.PatternMatcher;
import android.preference.PreferenceManager;

import com.teldavik.rw.analytics.RateCallScreen;
import com.teldavik.rw.tag.RwTagManager;
import com.teldavik.rw.time.TrustedTimeReceiver;
import com.teldavik.rw.transact.DataConnectivityBroadcastReceiver;
import com.teldavik.rw.updater.AppUpgradeCallback;
import com.teldavik.rw.updater.AppUpgradeManager;
import com.teldavik.rw.updater.AppUpgradeReceiver;
import com.teldavik.rw.wifi.RwWifiReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RepublicCore {

    private static final String TAG = RepublicCore.class.getSimpleName();
    private static Context mContext;
    private static Config mConfig;
    private static AppUpgradeManager sAppUpgradeManager;

    public static class Config {
        public Context context = null;
        public boolean enableDataConnectivityQueue = false;
        public boolean enableRateCallScreen = false;
        public boolean enableTrustedTime = false;
        public boolean enableWifiManager = false;
        public boolean enableTagManager = false;
        /**
         * Stays -1 until enableTagManager supplies a resource id; passed to RwTagManager.init only
         * when the tag manager is enabled.
         */
        public int analyticsResId = -1;
        public boolean enableDebugging = false;
        public boolean enableAppUpgradeManager = false;
        public List<AppUpgradeCallback> appUpgradeCallbacks;
        public Set<String> upgradeManagedPackages;

        @Override
        public String toString() {
            return "{ enableDataConnectivityQueue: " + enableDataConnectivityQueue + ", " +
                    "enableRateCallScreen: " + enableRateCallScreen + ", " +
                    "enableTrustedTime: " + enableTrustedTime + ", " +
                    "enableWifiManager: " + enableWifiManager + ", " +
                    "enableTagManager: " + enableTagManager + ":" + analyticsResId + ", " +
                    "enableDebugging: " + enableDebugging + ", " +
                    "enableAppUpgrademanager: " + enableAppUpgradeManager + "[" + upgradeManagedPackages +"] }";
        }
    }

    public static class ConfigBuilder {
        /**
         * build returns this same instance, so later builder calls still change a Config already
         * built.
         */
        private Config config = new Config();

        public ConfigBuilder(Application app) {
            config.context = app.getApplicationContext();
            // Empty collections rather than null, so registerReceivers can iterate the package set
            // without a check.
            config.appUpgradeCallbacks = new ArrayList<AppUpgradeCallback>();
            config.upgradeManagedPackages = new HashSet<String>();
        }

        public ConfigBuilder enableTagManager(boolean enable, int analyticsResId) {
            this.config.enableTagManager = enable;
            this.config.analyticsResId = analyticsResId;
            return this;
        }

        public Config build() {
            return config;
        }
    }

    /**
     * Must run before the getters are used; mContext is assigned first because registerReceivers
     * and configureUpgradeManager read it. Receivers are registered before the completion intent
     * is sent, so one listening for it is already in place; delivery itself happens later on the
     * dispatcher's thread.
     */
    public static void init(Config c) {
        mConfig = c;
        mContext = c.context;

        registerReceivers(c);
        configureTagManager(c);
        configureUpgradeManager(c);
        RwLog.d(TAG, "initialized with config: " + c);

        Intent completeIntent = new Intent("com.teldavik.rw.CORE_INIT_COMPLETE");
        IntentDispatcher.getInstance(mContext).sendBroadcast(completeIntent);
    }

    public static Context getContext() {
        return mContext;
    }

    public static Config getConfig() {
        return mConfig;
    }

    public static AppUpgradeManager getAppUpgradeManager() {
        // Stays null unless init ran with enableAppUpgradeManager set.
        if (sAppUpgradeManager == null) {
            throw new IllegalStateException("AppUpgradeManager not initialized");
        }
        return sAppUpgradeManager;
    }

    private static void registerReceivers(Config c) {
        IntentDispatcher dispatcher = IntentDispatcher.getInstance(mContext);

        if (c.enableDataConnectivityQueue) {
            IntentFilter filter = new IntentFilter();

            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // Also listening for the completion intent lets this receiver get the intent that init
            // sends, not only connectivity changes.
            filter.addAction("com.teldavik.rw.CORE_INIT_COMPLETE");

            dispatcher.registerReceiver(DataConnectivityBroadcastReceiver.class.getCanonicalName(), filter);
        }

        if (c.enableRateCallScreen) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PHONE_STATE");

            // getName gives the binary name with '$' for this nested class, the form Class.forName
            // accepts when the dispatcher loads it.
            dispatcher.registerReceiver(RateCallScreen.Starter.class.getName(), filter);
        }

        if (c.enableTrustedTime) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.teldavik.rw.time.ACTION_REFRESH_TRUSTED_TIME");

            dispatcher.registerReceiver(TrustedTimeReceiver.class.getCanonicalName(), filter);
        }

        if (c.enableWifiManager) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.wifi.STATE_CHANGE");
            filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");

            dispatcher.registerReceiver(RwWifiReceiver.class.getCanonicalName(), filter);
        }

        if (c.enableAppUpgradeManager) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PACKAGE_REPLACED");
            // With a data scheme set, only intents whose data URI uses the package scheme match.
            filter.addDataScheme("package");

            // PATTERN_LITERAL makes each package match exactly. With an empty set no paths are
            // added, and only the "package" scheme is checked.
            for (String mp : c.upgradeManagedPackages) {
                filter.addDataPath(mp, PatternMatcher.PATTERN_LITERAL);
            }

            dispatcher.registerReceiver(AppUpgradeReceiver.class.getCanonicalName(), filter);
        }
    }

    private static void configureTagManager(Config c) {
        if (c.enableTagManager) {
            RwTagManager.init(c.context, c.analyticsResId);
        }
    }

    private static void configureUpgradeManager(Config c) {
        if (c.enableAppUpgradeManager) {
            // The manager is built on the default shared preferences, then given the managed
            // packages and callbacks from the config.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            RepublicCore.sAppUpgradeManager = new AppUpgradeManager(prefs);

            sAppUpgradeManager.init(mContext, c.upgradeManagedPackages,
                    c.appUpgradeCallbacks);
        }
    }
}
