package com.teldavik.rw.rwtelephony.carrier;

import android.net.Uri;
import android.os.RemoteException;
import android.service.carrier.CarrierMessagingService;
import android.service.carrier.MessagePdu;

import com.teldavik.rw.RwLog;

import java.util.List;

/**
 * The platform's carrier messaging entry point: MMS send and download and inbound SMS filtering go
 * to the carrier's main app through the requests of this package.
 */
public class RwCarrierMessagingService extends CarrierMessagingService {
    private static final String TAG = RwCarrierMessagingService.class.getSimpleName();

    @Override
    public void onSendMms(Uri pduUri, int subId, Uri location, ResultCallback<SendMmsResult> callback) {
        new SendMmsRequest(this, pduUri, callback).send();
    }

    @Override
    public void onDownloadMms(Uri contentUri, int subId, Uri location, ResultCallback<Integer> callback) {
        new DownloadMmsRequest(this, contentUri, location, callback).send();
    }

    /**
     * The request delivers the rewritten (or original) message itself, so the platform drops its
     * copy.
     */
    @Override
    public void onFilterSms(MessagePdu pdu, String format, int destPort, int subId, ResultCallback<Boolean> callback) {
        List<byte[]> pdus = pdu.getPdus();
        new RewriteSmsRequest(pdus.toArray(new byte[pdus.size()][]), format).sendRequest(this);
        try {
            callback.onReceiveResult(false);
        } catch (RemoteException e) {
            RwLog.e(TAG, "unable to answer the sms filter", e);
        }
    }
}
