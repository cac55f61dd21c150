/*
 * Keeps telephony preferences in a private device SharedPreferences file and keeps the RtpFactory
 * type matching the WebRTC flag. Every accessor needs RwTelephonyApplication.getContext(), so the
 * application's onCreate must have run first.
 */
package com.teldavik.rw.rwtelephony;

import android.content.Context;
import android.content.SharedPreferences;

import com.teldavik.rw.UserProfileUtils;
import com.teldavik.rw.rtp.RtpFactory;

public class RwTelephonySettings {
    public static final String TELEPHONY_SETTINGS = "TelephonySettings";

    public static final String WEBRTC_ENABLED = "webrtc_enabled";

    public static void setWebrtcEnabled(boolean enabled) {
        // apply() updates the in-memory preferences at once, so the getRtpType() calls below
        // already see the new value while the disk write is still pending.
        if (enabled != getWebrtcEnabled()) {
            getEditor().putBoolean(WEBRTC_ENABLED, enabled).apply();
        }
        // Checked apart from the write, so a factory type that differs from the stored flag is
        // corrected even when enabled did not change.
        if (RtpFactory.getRtpType() != getRtpType()) {
            RtpFactory.setRtpType(RwTelephonyApplication.getContext(), getRtpType());
        }
    }

    public static boolean getWebrtcEnabled() {
        // Until the preference is written, the default comes from the telephony features in the
        // read-only application settings.
        return getPrefs().getBoolean(WEBRTC_ENABLED,
                RwTelephonyApplication.getRwSettings().getTelephonyFeatures().isWebrtcEnabled());
    }

    private static final String DEFAULT_TO_SIP = "default_to_sip";

    public static void setSipOnly(boolean sipOnly) {
        getEditor().putBoolean(DEFAULT_TO_SIP, sipOnly).apply();
    }

    public static boolean defaultToSip() {
        return getPrefs().getBoolean(DEFAULT_TO_SIP, false);
    }

    public static RtpFactory.RtpType getRtpType() {
        return getWebrtcEnabled() ? RtpFactory.RtpType.WEBRTC_RTP : RtpFactory.RtpType.RW_RTP;
    }

    public static final String SRTP_ENABLED = "srtp_enabled";

    public static boolean getSrtpEnabled() {
        return getPrefs().getBoolean(SRTP_ENABLED, false);
    }

    private static SharedPreferences getPrefs() {
        return UserProfileUtils.getDeviceSharedPreferences(
                RwTelephonyApplication.getContext(), TELEPHONY_SETTINGS,
                Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }
}
