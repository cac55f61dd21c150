package com.teldavik.rw.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the settings provider of the carrier's main app (package com.teldavik.rw):
 * content://com.teldavik.rw.provider/settings holds one settings document, read back as a row
 * with the column settings_json. Insert or update with a settings_json value replaces the
 * document and notifies the observers of the settings URI. Register it under Robolectric with
 * Robolectric.setupContentProvider(CarrierSettingsProvider.class, AUTHORITY).
 */
public class CarrierSettingsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.teldavik.rw.provider";
    public static final Uri SETTINGS_URI = Uri.parse("content://" + AUTHORITY + "/settings");
    public static final String COLUMN = "settings_json";

    private String mDocument = null;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static boolean isSettings(Uri uri) {
        return "settings".equals(uri.getLastPathSegment()) && uri.getPathSegments().size() == 1;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (!isSettings(uri)) {
            return null;
        }
        MatrixCursor c = new MatrixCursor(new String[] {COLUMN});
        if (mDocument != null) {
            c.addRow(new Object[] {mDocument});
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return update(uri, values, null, null) > 0 ? SETTINGS_URI : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!isSettings(uri) || values == null || !values.containsKey(COLUMN)) {
            return 0;
        }
        synchronized (this) {
            mDocument = values.getAsString(COLUMN);
        }
        getContext().getContentResolver().notifyChange(SETTINGS_URI, null);
        return 1;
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
