/*
 * Receives telephony and SIP broadcasts and routes each by its action string. Delivered SMS and
 * MMS go to the Android telephony service, outgoing SMS become carrier send requests, voicemail
 * counts update the current phone, and SIP add and remove actions configure or delete the SIP
 * server. The receiver keeps no state of its own; everything it touches goes through static
 * helpers of RwTelephonyService, SipProfileUtils and RwTelephonySettings. Exceptions while
 * rebroadcasting SMS or MMS are logged and swallowed, so they do not escape onReceive.
 */
package com.teldavik.rw.rwtelephony;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipProfile;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.RwSettings;
import com.teldavik.rw.rwtelephony.carrier.SendSmsRequest;
import com.teldavik.rw.rwtelephony.phone.PhoneBase;
import com.teldavik.rw.rwtelephony.phone.sip.SipProfileUtils;

import java.util.Arrays;

/**
 * Catches various telephony broadcast intents and takes the appropriate action.
 */
public class TelephonyBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = TelephonyBroadcastReceiver.class.getCanonicalName();

    /**
     * Extra keys read from the platform's SIP broadcasts: the waiting-voicemail count and the
     * parcelled local SipProfile.
     */
    private static final String EXTRA_VOICEMAIL_COUNT = "android:voiceMessageCount";
    private static final String EXTRA_SIP_PROFILE = "android:localSipProfile";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "android.provider.Telephony.SMS_DELIVER":
                RwLog.i(TAG, "deliver sms");
                try {
                    RwTelephonyService.getAndroidTelephonyService().broadcastSms(intent);
                } catch (Exception e) {
                    RwLog.e(TAG, "unable to broadcast sms", e);
                }
                break;
            case "android.provider.Telephony.SMS_SEND":
                RwLog.i(TAG, "send sms");
                handleSmsSend(context, intent);
                break;
            case "android.provider.Telephony.WAP_PUSH_DELIVER":
                RwLog.i(TAG, "deliver mms");
                try {
                    RwTelephonyService.getAndroidTelephonyService().broadcastMms(intent);
                } catch (Exception e) {
                    RwLog.e(TAG, "unable to broadcast mms", e);
                }
                break;
            case "com.android.phone.SIP_VOICE_MESSAGE_WAITING":
                // A missing count extra reads as 0, which is still passed to the phone; when no
                // phone exists the count is dropped.
                int voicemails = intent.getIntExtra(EXTRA_VOICEMAIL_COUNT, 0);
                RwLog.i(TAG, "voice message waiting: " + voicemails);
                PhoneBase phone = RwTelephonyService.getPhone();
                if (phone != null) {
                    phone.setVoiceMessageCount(voicemails);
                }
                break;
            case "com.teldavik.rw.SIP_REMOVE_PHONE":
                RwLog.i(TAG, "deleting SIP profile");
                SipProfileUtils.deleteSipServer(context);
                break;
            case "com.teldavik.rw.SIP_ADD_PHONE":
                handleSipAddPhone(context, intent);
                break;
            default:
                RwLog.w(TAG, "unknown intent: " + intent.getAction());
        }
    }

    /**
     * Handle the platform's ordered <tt>android.provider.Telephony.SMS_SEND</tt> broadcast: the
     * message goes out through the carrier app, and the platform gets its messageref, which the
     * request's status report names.
     */
    private void handleSmsSend(Context context, Intent intent) {
        // Any of these extras may be absent; smsc may be null, and only format decides whether an
        // SMSC prefix is added.
        byte[] pdu = intent.getByteArrayExtra("pdu");
        byte[] smsc = intent.getByteArrayExtra("smsc");
        String format = intent.getStringExtra("format");
        if ("3gpp".equals(format)) {
            // the platform's pdu is the TPDU alone; SmsMessage reads one behind its SMSC address
            byte[] address = smsc != null ? smsc : new byte[1];
            // The SMSC bytes go ahead of the TPDU: with an 8-byte smsc and a 20-byte pdu, full is
            // 28 bytes, with the SMSC at 0..7 and the pdu at 8..27. With no smsc the prefix is a
            // single zero byte, an empty SMSC field. Other formats keep the pdu unchanged.
            byte[] full = Arrays.copyOf(address, address.length + pdu.length);
            System.arraycopy(pdu, 0, full, address.length, pdu.length);
            pdu = full;
        }
        // Missing concatenation extras default to reference 0, part 1 of 1, which describes a
        // single-part message.
        SendSmsRequest request = new SendSmsRequest(context, pdu, smsc, format,
                intent.getIntExtra("concat.refNumber", 0),
                intent.getIntExtra("concat.seqNumber", 1),
                intent.getIntExtra("concat.msgCount", 1));
        request.send();
        // Success is reported at once because send() only dispatches the request asynchronously;
        // getResultExtras(true) creates the extras bundle if the sender supplied none.
        setResultCode(Activity.RESULT_OK);
        getResultExtras(true).putInt("messageref", request.getId());
    }

    /**
     * Handle the <tt>com.teldavik.rw.SIP_ADD_PHONE</tt> intent.
     */
    private void handleSipAddPhone(Context context, Intent intent) {
        // When RwSettings is available, the intent's extras are ignored; only the WebRTC flag is
        // refreshed from settings before listeners are told to reload the profile.
        if (RwTelephonyHas.rwSettings(context)) {
            RwLog.i(TAG, "configuring SIP profile from RwSettings");
            RwSettings rws = RwTelephonyApplication.getRwSettings();
            RwTelephonySettings.setWebrtcEnabled(rws.getTelephonyFeatures().isWebrtcEnabled());
            SipProfileUtils.notifySipProfileListener();
        } else {
            RwLog.i(TAG, "configuring SIP profile from broadcast");
            String userAgent = intent.getStringExtra("com.teldavik.rw.USER_AGENT");
            // Absent boolean extras default to false, so SRTP and WebRTC stay off unless the
            // sender sets them.
            boolean isSrtpEnabled = intent.getBooleanExtra("com.teldavik.rw.ENABLE_SRTP", false);
            boolean isWebRtcEnabled = intent.getBooleanExtra("com.teldavik.rw.ENABLE_WEBRTC", false);
            byte[] sharedSecret = null;
            try {
                // A null shared secret is passed through to setSipServer when the extra is missing
                // or unreadable.
                sharedSecret = intent.getByteArrayExtra("com.teldavik.rw.SRTP_SHARED_SECRET");
            } catch (NullPointerException e) {
                RwLog.d(TAG, "could not read SRTP key. SRTP will not be enabled");
            }
            SipProfile sipProfile = intent.getParcelableExtra(EXTRA_SIP_PROFILE);
            SipProfileUtils.setSipServer(
                    context,
                    sipProfile,
                    userAgent,
                    isSrtpEnabled,
                    sharedSecret);
            RwTelephonySettings.setWebrtcEnabled(isWebRtcEnabled);
        }
    }
}
