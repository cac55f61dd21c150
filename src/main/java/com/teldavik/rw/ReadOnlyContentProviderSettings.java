/*
 * Reads the provisioning document as a JSON string from the settings content provider and refuses
 * every write.
 */
package com.teldavik.rw;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

class ReadOnlyContentProviderSettings implements SettingsDelegate {
    private final static String TAG = ReadOnlyContentProviderSettings.class.getSimpleName();

    public ReadOnlyContentProviderSettings(Context context) {
        mContext = context;
    }

    private Context mContext;

    @Override
    public boolean putProvisioningDocument(String document) {
        // Writes fail with an exception rather than returning false.
        throw new IllegalArgumentException("This delegate is read-only");

    }

    @Override
    public String getProvisioningDocument() {
        // Returned unchanged when the query yields no cursor or no rows, or throws, so callers get
        // empty JSON instead of null.
        String result = "{}";
        Cursor c = null;
        try {
            Uri uri = new Uri.Builder().scheme("content").authority("com.teldavik.rw.provider").appendPath("settings").build();
            c = mContext.getContentResolver().query(uri, new String[]{"settings_json"}, null, null, null);

            if (c != null && c.moveToFirst()) {
                // Only the first row's settings_json column is read.
                result = c.getString(0);
            } else {
                RwLog.e(TAG,"No setting returned from content provider");
            }

        } catch (Exception e) {
            RwLog.e(TAG, "error querying settings content provider", e);
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
