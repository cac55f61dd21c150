package com.teldavik.rw.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the carrier's main app's messaging receivers (the real one is another program):
 * the ordered broadcasts SEND_OUTBOUND_SMS, mms.MMS_SEND_URI, mms.MMS_DOWNLOAD and
 * REWRITE_INBOUND_SMS. A request is taken by the broadcast's result code; its answer goes back
 * through the request's finishPendingIntent after the network round trip. Sent messages land in
 * the outboxes, downloads come from the MMS center's store, and inbound SMS from the carrier's
 * gateway ("&lt;sender&gt;: &lt;text&gt;") are rewritten as coming from that sender. Signed out,
 * the app refuses every request.
 */
public class MessageRequestReceiver extends BroadcastReceiver {
    public static final long NETWORK_DELAY_MS = 100;
    public static final String GATEWAY = "+15550100";
    public static final List<String> sSentSms = new ArrayList<>();
    public static final List<byte[]> sSentMms = new ArrayList<>();
    public static final Map<String, byte[]> sMmsCenter = new HashMap<>();
    public static boolean sSignedIn = true;

    private static final Pattern GATEWAY_TEXT = Pattern.compile("(\\+?\\d+): (.*)", Pattern.DOTALL);

    public static IntentFilter filter() {
        IntentFilter filter = new IntentFilter("com.teldavik.rw.SEND_OUTBOUND_SMS");
        filter.addAction("com.teldavik.rw.mms.MMS_SEND_URI");
        filter.addAction("com.teldavik.rw.mms.MMS_DOWNLOAD");
        filter.addAction("com.teldavik.rw.REWRITE_INBOUND_SMS");
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!sSignedIn) {
            setResultCode(Activity.RESULT_CANCELED);
            return;
        }
        Intent answer = new Intent();
        switch (intent.getAction()) {
            case "com.teldavik.rw.REWRITE_INBOUND_SMS":
                byte[][] pdus = rewrite((byte[][]) intent.getSerializableExtra("pdus"),
                        intent.getStringExtra("format"));
                if (pdus != null) {
                    getResultExtras(true).putSerializable("pdus", pdus);
                }
                return;
            case "com.teldavik.rw.SEND_OUTBOUND_SMS":
                sSentSms.add(intent.getStringExtra("android.telephony.EXTRA_SMS_TEXT"));
                answer.putExtra("result", true);
                break;
            case "com.teldavik.rw.mms.MMS_SEND_URI":
                byte[] pdu = read(context, (Uri) intent.getParcelableExtra("pdu_uri"));
                if (pdu != null) {
                    sSentMms.add(pdu);
                    answer.putExtra("result", sendConf(pdu));
                }
                break;
            case "com.teldavik.rw.mms.MMS_DOWNLOAD":
                answer.putExtra("result", sMmsCenter.remove(intent.getStringExtra("url")));
                break;
        }
        setResultCode(Activity.RESULT_OK);
        reply(context, (PendingIntent) intent.getParcelableExtra("finishPendingIntent"), answer);
    }

    private static void reply(final Context context, final PendingIntent finish, final Intent answer) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    finish.send(context, 0, answer);
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
        }, NETWORK_DELAY_MS);
    }

    /** Null when no part came from the gateway. PDUs carry the SMSC octets first. */
    private static byte[][] rewrite(byte[][] pdus, String format) {
        byte[][] out = new byte[pdus.length][];
        boolean rewritten = false;
        for (int i = 0; i < pdus.length; i++) {
            SmsMessage sms = SmsMessage.createFromPdu(pdus[i], format);
            Matcher m = GATEWAY_TEXT.matcher(sms.getMessageBody());
            out[i] = pdus[i];
            if (GATEWAY.equals(sms.getOriginatingAddress()) && m.matches()) {
                byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(
                        null, m.group(1), m.group(2), sms.getTimestampMillis()).encodedMessage;
                out[i] = new byte[tpdu.length + 1];
                System.arraycopy(tpdu, 0, out[i], 1, tpdu.length);
                rewritten = true;
            }
        }
        return rewritten ? out : null;
    }

    /** m-send-conf, response status Ok, echoing the request's transaction id. */
    private static byte[] sendConf(byte[] req) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C);
        out.write(0x81);
        if (req.length > 3 && (req[2] & 0xFF) == 0x98) {
            int end = 3;
            while (end < req.length && req[end] != 0) end++;
            out.write(req, 2, Math.min(end + 1, req.length) - 2);
        }
        out.write(0x8D);
        out.write(0x92);
        out.write(0x92);
        out.write(0x80);
        return out.toByteArray();
    }

    private static byte[] read(Context context, Uri uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception e) {
            return null;
        }
        return out.toByteArray();
    }
}
