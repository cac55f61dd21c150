/*
 * sendRequest starts the rewrite broadcast with RewriteInboundReceiver as its final receiver, and
 * that receiver is where injectSms runs. Rewritten PDUs placed in the result extras take
 * precedence over the originals carried in the intent. The format given at construction travels
 * with both the rewrite broadcast and the delivery broadcast.
 */
package com.teldavik.rw.rwtelephony.carrier;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rwtelephony.RwTelephonyService;

/**
 * Sends an incoming SMS out as an ordered broadcast so that another app can
 * rewrite it. Once the broadcast completes, the rewritten pdus (or the
 * original ones) are delivered locally.
 */
public class RewriteSmsRequest {

    // This is the action used for application that want to rewrite an incoming SMS.
    private static final String REWRITE_INBOUND_SMS_ACTION = "com.teldavik.rw.REWRITE_INBOUND_SMS";
    private static final String REWRITE_INBOUND_MESSAGE_PERMISSION = "com.teldavik.rw.RW_APP_PERMISSION";

    private static final String TAG = RewriteSmsRequest.class.getSimpleName();

    byte[][] mOriginalMessages;
    String mFormat;

    public RewriteSmsRequest(byte[][] messages, String format) {
        mOriginalMessages = messages;
        mFormat = format;
    }

    public void sendRequest(Context context) {
        Intent intent = new Intent();
        intent.setAction(REWRITE_INBOUND_SMS_ACTION);
        intent.setComponent(null);
        // Foreground priority speeds delivery, and NO_ABORT keeps receivers from aborting the
        // broadcast before it reaches the final receiver.
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.addFlags(Intent.FLAG_RECEIVER_NO_ABORT);
        intent.putExtra("pdus", mOriginalMessages);
        intent.putExtra("format", mFormat);

        context.sendOrderedBroadcast(intent, REWRITE_INBOUND_MESSAGE_PERMISSION,
                new RewriteInboundReceiver(), null, Activity.RESULT_OK, null, null);
    }

    private void injectSms(Object[] pdus) {
        Intent intent = new Intent("android.provider.Telephony.SMS_DELIVER");
        intent.putExtra("destport", -1);
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", mFormat);
        try {
            RwTelephonyService.getAndroidTelephonyService().broadcastSms(intent);
        } catch (Exception e) {
            RwLog.e(TAG, "unable to broadcast sms", e);
        }
    }

    private final class RewriteInboundReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing false returns null when no receiver set result extras, rather than creating
            // an empty bundle.
            Bundle extras = getResultExtras(false);

            executeDispatch(intent, extras);
        }

        /**
         * Deliver the rewritten pdus if present, otherwise the original ones.
         */
        private void executeDispatch(Intent intent, Bundle extras) {
            Object[] pdus = null;
            try {
                if (extras != null) {
                    pdus = (Object[]) extras.getSerializable("pdus");
                }
                if (pdus == null) {
                    pdus = (Object[]) intent.getSerializableExtra("pdus");
                }
            } finally {
                // A rewriter that returns an empty array is not replaced by the originals, so
                // nothing is delivered. A failed cast leaves pdus null and also delivers nothing
                // before the exception propagates.
                if (pdus != null && pdus.length > 0) {
                    injectSms(pdus);
                }
            }
        }
    }
}
