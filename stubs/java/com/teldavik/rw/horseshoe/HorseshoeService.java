package com.teldavik.rw.horseshoe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.teldavik.rw.rwtelephony.IHorseshoeCallback;
import com.teldavik.rw.rwtelephony.IHorseshoeService;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the carrier's main app horseshoe service: a call goes to
 * sip:&lt;number&gt;@&lt;domain of the settings document&gt; while SIP is connected, else to
 * tel:&lt;number&gt;; numbers on the carrier's block list are canceled (empty answer).
 */
public class HorseshoeService extends Service {
    /** The carrier's block list. */
    public static final Set<String> BLOCKED = Collections.synchronizedSet(new HashSet<String>());

    /** The URI to dial, or null to cancel. */
    public static String horseshoe(Context context, String number, boolean sipConnected) {
        if (number == null || BLOCKED.contains(number)) {
            return null;
        }
        return sipConnected ? "sip:" + number + "@" + domain(context) : "tel:" + number;
    }

    private static String domain(Context context) {
        Uri uri = Uri.parse("content://com.teldavik.rw.provider/settings");
        try (Cursor c = context.getContentResolver().query(uri, new String[] {"settings_json"},
                null, null, null)) {
            return c != null && c.moveToFirst() ? new JSONObject(c.getString(0)).optString("domain") : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static IHorseshoeService.Stub binder(final Context context) {
        return new IHorseshoeService.Stub() {
            @Override
            public void horseshoe(String number, Bundle extras, IHorseshoeCallback callback) throws RemoteException {
                String result = HorseshoeService.horseshoe(context, number,
                        extras.getBoolean("com.teldavik.rw.SIP_CONNECTED"));
                callback.onResult(result != null ? result : "", extras);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder(this);
    }
}
