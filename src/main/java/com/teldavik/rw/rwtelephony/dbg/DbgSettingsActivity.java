/*
 * Shows the debug preferences from R.xml.pref_debug, bound to the telephony settings file, and
 * reacts to two keys: the WebRTC flag is copied into RwTelephonySettings, and the SRTP flag
 * triggers a SIP profile listener notification. The listener is held in a static field because
 * SharedPreferences keeps registered listeners only weakly, and an unreferenced listener could be
 * collected.
 */
package com.teldavik.rw.rwtelephony.dbg;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rwtelephony.R;
import com.teldavik.rw.rwtelephony.RwTelephonySettings;
import com.teldavik.rw.rwtelephony.phone.sip.SipProfileUtils;

/**
 * Activity containing settings relevant only for debugging.
 */
public class DbgSettingsActivity extends PreferenceActivity {
  private static final String TAG = DbgSettingsActivity.class.getSimpleName();

  private static SharedPreferences.OnSharedPreferenceChangeListener sPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      RwLog.d(TAG, "Shared pref changed: " + key);
      switch(key) {
        case RwTelephonySettings.WEBRTC_ENABLED:
          RwTelephonySettings.setWebrtcEnabled(sharedPreferences.getBoolean(key, false));
          break;

        case RwTelephonySettings.SRTP_ENABLED:
          SipProfileUtils.notifySipProfileListener();
          break;

        default:
          break;
      }
    }
  };

  @SuppressWarnings("deprecation")
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    PreferenceManager pm = getPreferenceManager();
    // This must run before getSharedPreferences and addPreferencesFromResource; otherwise both
    // would use the default preferences file.
    pm.setSharedPreferencesName(RwTelephonySettings.TELEPHONY_SETTINGS);
    pm.getSharedPreferences().registerOnSharedPreferenceChangeListener(sPrefListener);
    addPreferencesFromResource(R.xml.pref_debug);    
  }
}
