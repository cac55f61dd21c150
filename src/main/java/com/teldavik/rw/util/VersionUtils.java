package com.teldavik.rw.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Version numbers of installed packages.
 */
public class VersionUtils {
    private static final String TAG = VersionUtils.class.getSimpleName();

    /**
     * A dotted version such as "2.1.0.0". Missing trailing parts count as 0, so "2.1" equals
     * "2.1.0.0".
     */
    public static class SemanticVersion implements Comparable<SemanticVersion> {
        private final int[] mParts;

        /**
         * @throws IllegalArgumentException when a part is not a non-negative number
         */
        public SemanticVersion(String version) {
            if (version == null) {
                throw new IllegalArgumentException("no version");
            }
            String[] parts = version.trim().split("\\.");
            mParts = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // NumberFormatException is an IllegalArgumentException
                mParts[i] = Integer.parseInt(parts[i]);
                if (mParts[i] < 0) {
                    throw new IllegalArgumentException("bad version: " + version);
                }
            }
        }

        @Override
        public int compareTo(SemanticVersion other) {
            int n = Math.max(mParts.length, other.mParts.length);
            for (int i = 0; i < n; i++) {
                int a = i < mParts.length ? mParts[i] : 0;
                int b = i < other.mParts.length ? other.mParts[i] : 0;
                if (a != b) {
                    return a < b ? -1 : 1;
                }
            }
            return 0;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mParts.length; i++) {
                if (i > 0) {
                    sb.append('.');
                }
                sb.append(mParts[i]);
            }
            return sb.toString();
        }
    }

    /**
     * @throws IllegalArgumentException when the package is not installed or its version name is
     *             missing or not a dotted number
     */
    public static SemanticVersion getSemanticVersion(Context context, String pkg) {
        PackageInfo info = getPackageInfo(context, pkg);
        if (info == null || info.versionName == null) {
            throw new IllegalArgumentException("no version name for " + pkg);
        }
        return new SemanticVersion(info.versionName);
    }

    /**
     * @return the package's version code, or -1 when it is not installed
     */
    public static int getVersionCode(Context context, String pkg) {
        PackageInfo info = getPackageInfo(context, pkg);
        return info == null ? -1 : info.versionCode;
    }

    /**
     * "&lt;package&gt;/&lt;version name&gt; (Android &lt;release&gt;; &lt;model&gt;)" of the calling app.
     */
    public static String userAgentString(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        String version = (info == null || info.versionName == null) ? "0" : info.versionName;
        return context.getPackageName() + "/" + version
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    private static PackageInfo getPackageInfo(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
