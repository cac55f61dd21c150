/*
 * Base content URI that analytics provider paths are built on.
 */
package com.teldavik.rw.analytics;

import android.net.Uri;

public interface AnalyticsConstants {

    static final Uri URI = new Uri.Builder()
        .authority("com.teldavik.rw.analytics")
        .scheme("content")
        .build();
}
