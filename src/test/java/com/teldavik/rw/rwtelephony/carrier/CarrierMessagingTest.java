/*
 * Drives RwCarrierMessagingService through its ICarrierMessagingService binder, as the platform
 * does, with MessageRequestReceiver in the same process answering as the carrier app. Each request
 * goes out as a broadcast, and the receiver answers after NETWORK_DELAY_MS of looper time.
 * roundTrip() advances the main looper through both steps, and results and sendConf then hold what
 * the callback reported. setUp clears FileProvider's cache, grants the permission, registers the
 * receiver and wires RwTelephonyService to a CallTable, so injected SMS show up in
 * table.broadcasts; only then does it bind the service. tearDown resets the receiver's static
 * state that the tests change.
 */
package com.teldavik.rw.rwtelephony.carrier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.carrier.CarrierMessagingService;
import android.service.carrier.ICarrierMessagingCallback;
import android.service.carrier.ICarrierMessagingService;
import android.service.carrier.MessagePdu;
import android.support.v4.content.FileProvider;
import android.telephony.SmsMessage;

import com.android.phone.CallTable;
import com.teldavik.rw.internal.telephony.interop.IRwTelephonyService;
import com.teldavik.rw.rwtelephony.RwTelephonyService;
import com.teldavik.rw.sms.MessageRequestReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Carrier messaging as the platform drives it, answered by the carrier's main app. */
@RunWith(RobolectricTestRunner.class)
public class CarrierMessagingTest {
    /**
     * Fixed PDU bytes that the tests write to a platform file; the MMS test checks the carrier
     * receives exactly these bytes.
     */
    private static final byte[] SEND_REQ = {(byte) 0x8C, (byte) 0x80, (byte) 0x98, 't', '1', 0,
            (byte) 0x8D, (byte) 0x92, (byte) 0x89, 1, (byte) 0x81};

    private Application app;
    private CallTable table;
    private ICarrierMessagingService service;
    /**
     * Holds each reported completion as "name code", in the order the callbacks arrived, so tests
     * compare the whole sequence.
     */
    private final List<String> results = new ArrayList<String>();
    private byte[] sendConf;

    /**
     * SMS send completions are not recorded, because outbound SMS is tested through the platform's
     * ordered broadcast instead.
     */
    private final ICarrierMessagingCallback callback = new ICarrierMessagingCallback.Stub() {
        @Override public void onFilterComplete(int result) { results.add("filter " + result); }
        @Override public void onSendSmsComplete(int result, int messageRef) { }
        @Override public void onSendMultipartSmsComplete(int result, int[] messageRefs) { }
        @Override public void onSendMmsComplete(int result, byte[] pdu) { results.add("sendMms " + result); sendConf = pdu; }
        @Override public void onDownloadMmsComplete(int result) { results.add("downloadMms " + result); }
    };

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots for the process; every test has its own files dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.teldavik.rw.RW_APP_PERMISSION");
        // Without this registration no request broadcast would be answered, and every callback
        // would stay pending.
        app.registerReceiver(new MessageRequestReceiver(), MessageRequestReceiver.filter());
        table = new CallTable(null);
        // The telephony service is set before the messaging service is built, so inbound SMS are
        // injected into this table.
        IRwTelephonyService.Stub.asInterface(Robolectric.buildService(RwTelephonyService.class)
                .create().get().onBind(null)).setAndroidTelephonyService(table.telephonyService);
        // CarrierMessagingService.onBind returns a binder only for an intent whose action is
        // SERVICE_INTERFACE.
        service = ICarrierMessagingService.Stub.asInterface(Robolectric
                .buildService(RwCarrierMessagingService.class).create().get()
                .onBind(new Intent(CarrierMessagingService.SERVICE_INTERFACE)));
    }

    @After
    public void tearDown() {
        // Restores the signed-in default that refusedRequestReportsFailure turns off, and empties
        // the records, so tests don't see each other's messages.
        MessageRequestReceiver.sSignedIn = true;
        MessageRequestReceiver.sSentMms.clear();
        MessageRequestReceiver.sSentSms.clear();
    }

    /** The ordered broadcast, then the carrier's answer after its network round trip. */
    private static void roundTrip() {
        // idle() delivers the request broadcasts posted so far. idleFor() then moves the clock
        // NETWORK_DELAY_MS ahead, so the carrier's delayed answer runs.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MessageRequestReceiver.NETWORK_DELAY_MS));
    }

    /**
     * Writes the bytes to a temp file in the cache directory and returns a file URI, the form in
     * which the platform hands over PDUs.
     */
    private Uri platformFile(byte[] content) throws Exception {
        File f = File.createTempFile("platform", ".pdu", app.getCacheDir());
        Files.write(f.toPath(), content);
        return Uri.fromFile(f);
    }

    /**
     * Returns the last broadcast with that action, or null if none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    @Test
    public void mmsIsSentThroughTheFileProviderAndTheConfirmationReported() throws Exception {
        // subId 0 with no content location, the request as the platform sends it.
        service.sendMms(platformFile(SEND_REQ), 0, null, callback);
        roundTrip();

        // The carrier got the request byte for byte, and the confirmation PDU it answered with
        // came back whole in sendConf.
        assertArrayEquals(SEND_REQ, MessageRequestReceiver.sSentMms.get(0));
        assertEquals(Arrays.asList("sendMms " + CarrierMessagingService.SEND_STATUS_OK), results);
        assertArrayEquals(new byte[]{(byte) 0x8C, (byte) 0x81, (byte) 0x98, 't', '1', 0,
                (byte) 0x8D, (byte) 0x92, (byte) 0x92, (byte) 0x80}, sendConf);
        // the shared copy is gone
        Uri shared = lastBroadcast("com.teldavik.rw.mms.MMS_SEND_URI").getParcelableExtra("pdu_uri");
        // The carrier received a URI under the app's FileProvider authority, not the platform's
        // file URI.
        assertEquals("com.teldavik.rw.rwtelephony.fileprovider", shared.getAuthority());
        try {
            // Opening must throw FileNotFoundException; getting to the next line means the copy
            // still exists.
            app.getContentResolver().openInputStream(shared).close();
            throw new AssertionError("temp pdu left behind");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void mmsIsDownloadedIntoTheContentUri() throws Exception {
        byte[] retrieved = {(byte) 0x8C, (byte) 0x84, (byte) 0x98, 'r', '1', 0};
        // Both URLs serve the same bytes, so any difference in outcome comes only from the
        // destination file.
        MessageRequestReceiver.sMmsCenter.put("http://mmsc.test/m1", retrieved);
        MessageRequestReceiver.sMmsCenter.put("http://mmsc.test/m2", retrieved);
        // An empty existing file that the download must fill.
        Uri content = platformFile(new byte[0]);
        service.downloadMms(content, 0, Uri.parse("http://mmsc.test/m1"), callback);
        // Only delivers the first request, without moving the clock, so its answer is still
        // pending when the second download starts.
        shadowOf(Looper.getMainLooper()).idle();
        // a second download before the first finishes, into a file that can't be written
        service.downloadMms(Uri.fromFile(new File(app.getCacheDir(), "gone/m2")), 0,
                Uri.parse("http://mmsc.test/m2"), callback);
        roundTrip();

        // OK then ERROR: the first download finishes first, and the second one's failure doesn't
        // affect it.
        assertEquals(Arrays.asList("downloadMms " + CarrierMessagingService.DOWNLOAD_STATUS_OK,
                "downloadMms " + CarrierMessagingService.DOWNLOAD_STATUS_ERROR), results);
        assertArrayEquals(retrieved, Files.readAllBytes(new File(content.getPath()).toPath()));
    }

    @Test
    public void refusedRequestReportsFailure() throws Exception {
        // While not signed in, the carrier receiver refuses requests.
        MessageRequestReceiver.sSignedIn = false;
        service.sendMms(platformFile(SEND_REQ), 0, null, callback);
        roundTrip();
        assertEquals(Arrays.asList("sendMms " + CarrierMessagingService.SEND_STATUS_ERROR), results);
    }

    /**
     * Puts a leading zero byte in front of the TPDU. That byte is the SMSC-length field of a 3GPP
     * PDU, and zero means no SMSC address.
     */
    private static byte[] withSmsc(byte[] tpdu) {
        byte[] pdu = new byte[tpdu.length + 1];
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        return pdu;
    }

    @Test
    public void inboundGatewaySmsIsRewrittenAndInjected() throws Exception {
        // A deliver PDU from the carrier's gateway whose body carries the real sender before a
        // colon, as in "+15551234567: see you at 8".
        byte[] pdu = withSmsc(com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null,
                MessageRequestReceiver.GATEWAY, "+15551234567: see you at 8", 1700000000000L).encodedMessage);
        // Format 3gpp, destination port 0, subId 0.
        service.filterSms(new MessagePdu(Arrays.asList(pdu)), "3gpp", 0, 0, callback);
        roundTrip();

        // substring(7) skips "filter " (seven characters), so "filter 1" yields 1. The DROP bit
        // must be set so the platform discards the gateway message.
        assertTrue(results.get(0), (Integer.parseInt(results.get(0).substring(7))
                & CarrierMessagingService.RECEIVE_OPTIONS_DROP) != 0);
        // The rewritten message reaches the phone process as a broadcast whose "pdus" extra holds
        // the new PDU.
        Object[] injected = (Object[]) table.broadcasts.get(0).getSerializableExtra("pdus");
        SmsMessage sms = SmsMessage.createFromPdu((byte[]) injected[0], "3gpp");
        // The sender comes from the body's prefix, and the body keeps only the text after it.
        assertEquals("+15551234567", sms.getOriginatingAddress());
        assertEquals("see you at 8", sms.getMessageBody());
    }

    @Test
    public void outboundSmsIsSentAndItsStatusReported() throws Exception {
        // the platform's send-by-IP hook: an ordered broadcast per message, its answer in the result
        final List<Integer> codes = new ArrayList<Integer>();
        final List<Integer> refs = new ArrayList<Integer>();
        for (String text : Arrays.asList("on my way", "almost there")) {
            Intent send = new Intent("android.provider.Telephony.SMS_SEND").putExtra("format", "3gpp")
                    .putExtra("pdu", SmsMessage.getSubmitPdu(null, "5551234", text, false).encodedMessage);
            // RECEIVE_SMS is the receivers' required permission. The final receiver reads the
            // result the app set. The initial code RESULT_CANCELED means RESULT_OK can only come
            // from the app.
            app.sendOrderedBroadcast(send, "android.permission.RECEIVE_SMS", new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    codes.add(getResultCode());
                    refs.add(getResultExtras(true).getInt("messageref"));
                }
            }, null, Activity.RESULT_CANCELED, null, null);
            // One round trip per message, so each send completes before the next is sent.
            roundTrip();
        }

        assertEquals(Arrays.asList(Activity.RESULT_OK, Activity.RESULT_OK), codes);
        // Both texts reached the carrier receiver, in send order.
        assertEquals(Arrays.asList("on my way", "almost there"), MessageRequestReceiver.sSentSms);
        // the carrier app fires each request's finish PendingIntent; FinishRequestReceiver ends the
        // request under the messageref that the platform was given
        List<Integer> finished = new ArrayList<Integer>();
        // Finish intents are explicit, so they are picked out by their target component's class,
        // not by action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getComponent() != null && Request.FinishRequestReceiver.class.getName()
                    .equals(i.getComponent().getClassName())) {
                assertTrue(i.getBooleanExtra("result", false));
                finished.add(i.getIntExtra("id", 0));
            }
        }
        // Each finished id equals the messageref the platform got for that message, in the same
        // order.
        assertEquals(refs, finished);
        // Every request was ended and removed from the map.
        assertEquals(0, Request.sRequestMap.size());
    }
}
