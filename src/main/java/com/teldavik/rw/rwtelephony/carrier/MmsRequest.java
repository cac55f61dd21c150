/*
 * Base for MMS requests: it seeds the request id from the content Uri's hash and turns the finish
 * intent into either a PDU for onSuccess or a failure code for onFailure.
 */
package com.teldavik.rw.rwtelephony.carrier;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import com.teldavik.rw.FileProviderUtils;

public abstract class MmsRequest extends Request {
    protected static final String TAG = MmsRequest.class.getSimpleName();

    protected Uri mUri;

    public MmsRequest(Context context, Uri uri) {
        super(context, uri.hashCode());
        mUri = uri;
    }

    @Override
    protected void onFinish(Intent data) {
        if (data == null) {
            onFailure(SmsManager.MMS_ERROR_UNSPECIFIED);
            return;
        }
        byte[] pdu = null;
        try {
            pdu = data.getByteArrayExtra("result");
        } catch(NullPointerException e) {
            /*do nothing*/
        }
        Uri responseUri = data.getParcelableExtra("result_uri");
        // The PDU may arrive inline as "result"; when that is missing or empty, it is read from
        // the "result_uri" content Uri.
        if ((pdu == null || pdu.length == 0) && responseUri != null) {
            pdu = FileProviderUtils.readPduFromContentUri(mContext, responseUri);
        }
        // A null or empty PDU from either source fails with MMS_ERROR_UNSPECIFIED, just as a null
        // intent does.
        if (pdu == null || pdu.length <= 0) {
            onFailure(SmsManager.MMS_ERROR_UNSPECIFIED);
        } else {
            onSuccess(pdu);
        }
    }

    protected abstract void onFailure(int code);
    protected abstract void onSuccess(byte[] pdu);
}
