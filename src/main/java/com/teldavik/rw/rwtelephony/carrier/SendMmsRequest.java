/*
 * Sends an MMS whose PDU is stored at the content Uri given at construction. createRequestIntent
 * copies the PDU into a temporary FileProvider file, grants the receiving package read access and
 * passes that Uri in the request intent. When the Request flow finishes, MmsRequest.onFinish
 * yields either the response PDU or an error code. Both paths delete the temporary file, then
 * report to the CarrierMessagingService callback if present, otherwise to
 * SmsManager.updateMmsSendStatus via reflection.
 */
package com.teldavik.rw.rwtelephony.carrier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.service.carrier.CarrierMessagingService;
import android.telephony.SmsManager;

import com.teldavik.rw.FileProviderUtils;
import com.teldavik.rw.RwLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SendMmsRequest extends MmsRequest {

    // This is the action used for application that wants to send MMS file to republic.
    private static final String NEW_OUTGOING_MMS_ACTION = "com.teldavik.rw.mms.MMS_SEND_URI";

    private CarrierMessagingService.ResultCallback<CarrierMessagingService.SendMmsResult> mCallback;
    /**
     * Uri of the temporary PDU copy; it is non-null only between a successful createRequestIntent
     * and deleteTempFile.
     */
    private Uri mPduUri;

    public SendMmsRequest(Context context, Uri uri) {
        super(context, uri);
    }

    public SendMmsRequest(Context context, Uri uri,
                          CarrierMessagingService.ResultCallback<CarrierMessagingService.SendMmsResult> callback) {
        this(context, uri);
        mCallback = callback;
    }

    @Override
    protected void onFailure(int code) {
        // Deleting before reporting means the copy is gone whichever reporting path is taken.
        deleteTempFile();
        if (mCallback != null) {
            try {
                mCallback.onReceiveResult(new CarrierMessagingService.SendMmsResult(
                        CarrierMessagingService.SEND_STATUS_ERROR,
                        null));
            } catch (RemoteException e) {
                RwLog.e(TAG, "unable to signal failure", e);
            }
        } else {
            //-- no callback, update the telephony manager directly
            updateMmsSendStatus(mContext, mId, null, code, mUri);
        }
    }

    @Override
    protected void onSuccess(byte[] pdu) {
        deleteTempFile();
        if (mCallback != null) {
            try {
                mCallback.onReceiveResult(new CarrierMessagingService.SendMmsResult(
                        CarrierMessagingService.SEND_STATUS_OK,
                        pdu));
            } catch (RemoteException e) {
                RwLog.e(TAG, "unable to signal success", e);
            }
        } else {
            //-- no callback, update the telephony manager directly
            updateMmsSendStatus(mContext, mId, pdu, Activity.RESULT_OK, mUri);
        }
    }

    protected void deleteTempFile() {
        if (mPduUri != null) {
            mContext.getContentResolver().delete(mPduUri, null, null);
            // Clearing the field makes a repeated call do nothing.
            mPduUri = null;
        }
    }

    @Override
    protected Intent createRequestIntent() {
        Intent intent = new Intent(NEW_OUTGOING_MMS_ACTION);
        byte[] pdu = FileProviderUtils.readPduFromContentUri(mContext, mUri);
        // A null return makes Request.send() call onFinish(null), which MmsRequest turns into
        // MMS_ERROR_UNSPECIFIED.
        if (pdu == null) {
            intent = null;
        } else {
            mPduUri = FileProviderUtils.createTempFile(mContext,
                    "com.teldavik.rw.rwtelephony.fileprovider",
                    "mms_pdu",
                    pdu);
            if (mPduUri == null) {
                intent = null;
            } else {
                // Read access is granted only on the copy, not on the caller's original Uri.
                mContext.grantUriPermission("com.teldavik.rw", mPduUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("pdu_uri", mPduUri);
            }
        }
        return intent;
    }

    /**
     * Use reflection to call updateMmsSendStatus() on the SmsManager.
     */
    protected static void updateMmsSendStatus(Context context, int messageRef, byte[] pdu, int status, Uri contentUri) {
        SmsManager manager = SmsManager.getDefault();
        try {
            Class[] argTypes = new Class[] {
                    Context.class, int.class, byte[].class, int.class, Uri.class
            };
            // Resolved with the exact parameter types Context, int, byte[], int and Uri; a missing
            // method or an exception inside it means the status is dropped.
            Method m = manager.getClass().getMethod("updateMmsSendStatus", argTypes);
            m.invoke(manager, context, messageRef, pdu, status, contentUri);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            //-- log but don't abort
            RwLog.e(TAG, "unable to call updateMmsSendStatus()", e);
        }
    }
}
