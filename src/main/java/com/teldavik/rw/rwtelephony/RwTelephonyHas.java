package com.teldavik.rw.rwtelephony;

import android.content.Context;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.util.VersionUtils;

/**
 * Feature checks against the installed "com.teldavik.rw" version.
 */
public class RwTelephonyHas {

    private static final String TAG = RwTelephonyHas.class.getSimpleName();

    public static boolean rwSettings(Context context) {
        boolean hasRwSettings = true;
        // Starts as true, so when the version cannot be read and VersionUtils throws
        // IllegalArgumentException the feature is assumed present; a version equal to the minimum
        // passes.
        try {
            VersionUtils.SemanticVersion currVersion = VersionUtils.getSemanticVersion(context, "com.teldavik.rw");
            hasRwSettings = (currVersion.compareTo(RW_SETTINGS_RELEASE_VERSION) >= 0);
        } catch (IllegalArgumentException e) {
            RwLog.e(TAG, "unable to determine rw version number, using RwSettings anyway");
        }
        return hasRwSettings;
    }

    /**
     * Static initialisers run when the class loads, before any method call, so declaring this
     * after its user is fine.
     */
    private static final VersionUtils.SemanticVersion RW_SETTINGS_RELEASE_VERSION = new VersionUtils.SemanticVersion("2.1.0.0");

    public static boolean rwSyncCallProcessing(Context context) {
        boolean hasSyncCallProcessing = true;
        // Same fallback as rwSettings: an unreadable version leaves the result true.
        try {
            VersionUtils.SemanticVersion currVersion = VersionUtils.getSemanticVersion(context, "com.teldavik.rw");
            hasSyncCallProcessing = (currVersion.compareTo(RW_SYNC_CALL_PROCESSING_RELEASE_VERSION) >= 0);
        } catch (IllegalArgumentException e) {
            RwLog.e(TAG, "unable to determine rw version number, using sync call processing anyway");
        }
        return hasSyncCallProcessing;
    }

    private static final VersionUtils.SemanticVersion RW_SYNC_CALL_PROCESSING_RELEASE_VERSION = new VersionUtils.SemanticVersion("2.1.0.0");
}
