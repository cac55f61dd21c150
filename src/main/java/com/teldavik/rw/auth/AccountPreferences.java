/*
 * Wraps the default shared preferences for account settings. The call-rating query ignores the
 * stored preferences, so showCallRatingActivity prompts only pilot participants.
 */
package com.teldavik.rw.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AccountPreferences {
    private static final String TAG = AccountPreferences.class.getSimpleName();

    private Context mContext;
    private SharedPreferences mPrefs;

    public AccountPreferences(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Call rating is always disabled.
    public boolean getCallRatingEnabled() {
        return false;
    }

}
