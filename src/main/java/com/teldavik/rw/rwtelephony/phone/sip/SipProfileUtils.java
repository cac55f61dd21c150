package com.teldavik.rw.rwtelephony.phone.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.RwSettings;
import com.teldavik.rw.UserProfileUtils;
import com.teldavik.rw.rwtelephony.RwTelephonyApplication;
import com.teldavik.rw.rwtelephony.RwTelephonyHas;
import com.teldavik.rw.rwtelephony.RwTelephonySettings;
import com.teldavik.rw.sip.SipProfile;
import com.teldavik.rw.util.Base16Encoder;
import com.teldavik.rw.util.VersionUtils;

import java.text.ParseException;

public class SipProfileUtils {
    private final static String TAG = SipProfileUtils.class.getSimpleName();
    private final static String TELEPHONY_SERVICE_PREFS = "TelephonyService";
    private final static String SIP_PROFILE = "sip_profile";

    /**
     * Convert a string encoded SipProfile into a SipProfile object.
     *
     * @param encodedSipProfile base64 encoded serialized SipProfile object, or null
     * @return parsed SipProfile object, or null/exception
     */
    public static SipProfile sipProfileFromString(String encodedSipProfile) {
        // Null or empty input yields null. Malformed data throws, and getSipServerFromPrefs relies
        // on that to clear the stored value.
        SipProfile sipProfile = null;
        if (encodedSipProfile != null && !encodedSipProfile.isEmpty()) {
            // unbase64 and then re-constitute the SipProfile object
            byte[] byteEncoded = Base64.decode(encodedSipProfile, Base64.DEFAULT);
            Parcel p = Parcel.obtain();
            try {
                p.unmarshall(byteEncoded, 0, byteEncoded.length);
                // unmarshall leaves the read position at the end, so it must be rewound before the
                // profile is read.
                p.setDataPosition(0);
                sipProfile = SipProfile.CREATOR.createFromParcel(p);
            } finally {
                p.recycle();
            }
        }
        return sipProfile;
    }

    // Converts a SipProfile into a serialized string that can be persisted
    // and later read back as an object.
    private static String sipProfileToString(SipProfile sipProfile) {
        Parcel p = Parcel.obtain();
        sipProfile.writeToParcel(p, 0);
        byte[] byteEncoded = p.marshall();
        p.recycle();
        return new String(Base64.encode(byteEncoded, Base64.DEFAULT));
    }

    /**
     * Interface to listen for changes when the SIP profile is updated.
     */
    public interface SipProfileListener {
        /**
         * Callback for when the SIP profile has been updated.
         */
        public void sipProfileUpdated();
    }

    /**
     * Only one listener is kept; each setListener replaces the previous one.
     */
    private static SipProfileListener mListener;
    public static void setListener(SipProfileListener sipProfileListener) {
        mListener = sipProfileListener;
    }

    public static void notifySipProfileListener() {
        if (mListener != null) {
            mListener.sipProfileUpdated();
        }
    }

    /**
     * Delete the sip profile, and properly notifies of the change
     * @param context The context used to retrieve the proper SharedPreferences
     */
    public synchronized static void deleteSipServer(Context context) {
        SharedPreferences settings = UserProfileUtils.getDeviceSharedPreferences(
                context, TELEPHONY_SERVICE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(SIP_PROFILE);
        editor.apply();
        // Notify the listener
        if (mListener != null) {
            mListener.sipProfileUpdated();
        }
    }

    /**
     * Save the SIP profile, converting an Android SipProfile into an RW one first.
     *
     * @param context used to fetch shared preferences store/notify listener of changes
     * @param sipProfile Android SipProfile object or RW SipProfile object to save
     */
    public synchronized static void setSipServer(
            Context context, Parcelable sipProfile, String userAgentOverride,
            boolean enableSrtpOverride, byte[] srtpSharedSecret) {
        // If we're given an Android SipProfile, construct a local one
        if (sipProfile instanceof android.net.sip.SipProfile) {
            try {
                android.net.sip.SipProfile profile = (android.net.sip.SipProfile) sipProfile;
                sipProfile = new SipProfile.Builder(profile)
                        .setUserAgent(userAgentOverride)
                        .setSrtpEnabled(enableSrtpOverride)
                        .setSrtpSharedSecret(srtpSharedSecret)
                        .build();
            } catch (ParseException pe) {
                RwLog.e(TAG, "unable to build RW SIP profile from Android");
            }
        }
        // If we have a valid RW SipProfile, save it in the cache
        if (sipProfile instanceof SipProfile) {
            SharedPreferences settings = UserProfileUtils.getDeviceSharedPreferences(
                    context, TELEPHONY_SERVICE_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(SIP_PROFILE, sipProfileToString((SipProfile)sipProfile));
            editor.apply();
            // Notify the listener
            notifySipProfileListener();
        }
    }

    /**
     * Wrapper to get the SipProfile from preferences, or build it from RW settings as appropriate
     * @param context to use to fetch the shared preference
     * @return SipProfile based on preferences
     */
    public static SipProfile getSipServer(Context context) {
        // RW settings take precedence when available; otherwise the profile cached in preferences
        // is used.
        return RwTelephonyHas.rwSettings(context)?
                getSipServerFromSettings(context, RwTelephonyApplication.getRwSettings()) :
                    getSipServerFromPrefs(context);
    }

    /**
     * @return a SIP profile built from RW settings, or null if it can't be built.
     */
    public synchronized static SipProfile getSipServerFromSettings(
            Context context, RwSettings rwSettings) {
        SipProfile restSipProfile = null;

        try {
            String sipServerAddr = rwSettings.getString("domain");
            String sipUname = rwSettings.getString("username");
            String dispName = rwSettings.getString("phonebooth_number");

            String outboundProxy = rwSettings.getString("outbound_proxy");
            String outboundPassword = rwSettings.getString("password");
            // Uses 5090 when sip_proxy_port is not set.
            int port = rwSettings.getInt("sip_proxy_port", 5090);
            String srtpSharedSecretString = rwSettings.getString("hshoe_key");

            // Create the new profile based on the RWA settings.

            SipProfile.Builder builder = new SipProfile.Builder(
                    sipUname, sipServerAddr);

            // Builder how to establish connection details
            builder.setOutboundProxy(outboundProxy);
            builder.setAutoRegistration(true);
            builder.setPassword(outboundPassword);
            builder.setPort(port);
            // For username u and domain d, the profile name is "u@d".
            builder.setProfileName(sipUname + "@" + sipServerAddr);

            builder.setDisplayName(dispName);
            builder.setUserAgent(VersionUtils.userAgentString(context));
            builder.setSrtpEnabled(RwTelephonySettings.getSrtpEnabled());
            // The secret is stored in base16 and decoded to bytes; when it is empty, the builder's
            // default is kept.
            if (!TextUtils.isEmpty(srtpSharedSecretString)) {
                builder.setSrtpSharedSecret(Base16Encoder.decode(srtpSharedSecretString));
            }
            restSipProfile = builder.build();
        } catch (ParseException pe) {
            RwLog.e(TAG, "Error getting SIP profile: ", pe);
        }
        return restSipProfile;
    }

    /**
     * Pull a SIP profile from the local preferences.
     *
     * @param context used to retrieve shared preferences for the service
     * @return SipProfile from preferences, null if none exists or an error occurs.
     */
    public synchronized static SipProfile getSipServerFromPrefs(Context context) {
        // Use an empty string as default since no default SipProfile is defined
        String sipProfileEncoded = "";
        SharedPreferences settings = UserProfileUtils.getDeviceSharedPreferences(
                context, TELEPHONY_SERVICE_PREFS, Context.MODE_PRIVATE);
        sipProfileEncoded = settings.getString(SIP_PROFILE, sipProfileEncoded);
        SipProfile sipProfile = null;
        // We have to catch Exceptions here as the string may blow up the unmarshalling process
        // within the SipProfile object.
        try {
            sipProfile = sipProfileFromString(sipProfileEncoded);
        } catch (Exception e) {
            // clean out the bad preference
            RwLog.e(TAG, "error reading sip profile", e);
            SharedPreferences.Editor editor = settings.edit();
            // Overwritten with an empty string, so later reads return null instead of throwing
            // again.
            editor.putString(SIP_PROFILE, "");
            editor.apply();
        }
        return sipProfile;
    }
}
