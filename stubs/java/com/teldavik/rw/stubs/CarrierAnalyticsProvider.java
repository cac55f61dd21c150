/*
 * Keeps log rows in memory under one lock: insert copies the values and answers a URI ending in
 * the row count (the third row gives .../logcat/3), bulkInsert counts the rows insert accepted,
 * and query reads each row's five columns, null where absent; update and delete change nothing.
 */
package com.teldavik.rw.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics provider of the carrier's main app (package com.teldavik.rw):
 * content://com.teldavik.rw.analytics/logcat keeps every row it is given by insert or bulkInsert,
 * in order, and query returns them with the columns timestamp, thread_id, log_level, tag, msg.
 * Register it under Robolectric with
 * Robolectric.setupContentProvider(CarrierAnalyticsProvider.class, AUTHORITY).
 */
public class CarrierAnalyticsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.teldavik.rw.analytics";
    public static final Uri LOGCAT_URI = Uri.parse("content://" + AUTHORITY + "/logcat");
    private static final String[] COLUMNS = {"timestamp", "thread_id", "log_level", "tag", "msg"};

    private final List<ContentValues> mRows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private static boolean isLogcat(Uri uri) {
        return "logcat".equals(uri.getLastPathSegment()) && uri.getPathSegments().size() == 1;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (!isLogcat(uri) || values == null) {
            return null;
        }
        mRows.add(new ContentValues(values));
        return Uri.withAppendedPath(LOGCAT_URI, Integer.toString(mRows.size()));
    }

    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        int n = 0;
        for (ContentValues v : values) {
            if (insert(uri, v) != null) {
                n++;
            }
        }
        return n;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (!isLogcat(uri)) {
            return null;
        }
        MatrixCursor c = new MatrixCursor(COLUMNS);
        for (ContentValues v : mRows) {
            Object[] row = new Object[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) {
                row[i] = v.get(COLUMNS[i]);
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
