/*
 * Downloads an MMS through the generic Request flow. createRequestIntent asks the receiving app to
 * fetch mUrl, MmsRequest.onFinish extracts the returned PDU, and onSuccess writes it into the
 * content Uri given at construction. The outcome goes to the CarrierMessagingService callback when
 * one was supplied; otherwise it goes to SmsManager.updateMmsDownloadStatus via reflection, with
 * the request id as message reference.
 */
package com.teldavik.rw.rwtelephony.carrier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.service.carrier.CarrierMessagingService;
import android.telephony.SmsManager;

import com.teldavik.rw.RwLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DownloadMmsRequest extends MmsRequest {

    // This is the action used to ask republic to download an MMS.
    private static final String DOWNLOAD_MMS_ACTION = "com.teldavik.rw.mms.MMS_DOWNLOAD";

    private String mUrl;
    /**
     * Null when built with the String constructor; it then selects the reflective SmsManager path
     * in onFailure and onSuccess.
     */
    private CarrierMessagingService.ResultCallback<Integer> mCallback;

    public DownloadMmsRequest(Context context, Uri uri, String url) {
        super(context, uri);
        mUrl = url;
    }

    public DownloadMmsRequest(Context context, Uri uri, Uri url,
            CarrierMessagingService.ResultCallback<Integer> callback) {
        // The Uri form is converted to its string before it is stored.
        this(context, uri, url.toString());
        mCallback = callback;
    }

    @Override
    protected void onFailure(int code) {
        if(mCallback != null) {
            try {
                // The callback receives only a generic error status, so the specific failure code
                // is lost on this path.
                mCallback.onReceiveResult(CarrierMessagingService.DOWNLOAD_STATUS_ERROR);
            } catch (RemoteException e) {
                RwLog.e(TAG, "unable to signal failure", e);
            }
        } else {
            //-- no callback, update the telephony manager directly
            updateMmsDownloadStatus(mContext, mId, code, mUri);
        }
    }

    @Override
    protected void onSuccess(byte[] pdu) {
        // The PDU must land in mUri before success is reported; if writing fails, the request is
        // turned into an I/O failure instead.
        if (!writePduToContentUri(mContext, mUri, pdu)) {
            onFailure(SmsManager.MMS_ERROR_IO_ERROR);
            return;
        }

        if(mCallback != null) {
            try {
                mCallback.onReceiveResult(CarrierMessagingService.DOWNLOAD_STATUS_OK);
            } catch (RemoteException e) {
                RwLog.e(TAG, "unable to signal success", e);
            }
        } else {
            //-- no callback, update the telephony manager directly
            updateMmsDownloadStatus(mContext, mId, Activity.RESULT_OK, mUri);
        }
    }

    @Override
    protected Intent createRequestIntent() {
        Intent intent = new Intent(DOWNLOAD_MMS_ACTION);
        intent.putExtra("url", mUrl);
        return intent;
    }

    /**
     * Use reflection to call updateMmsDownloadStatus() on the SmsManager.
     */
    protected static void updateMmsDownloadStatus(Context context, int messageRef, int status, Uri contentUri) {
        SmsManager manager = SmsManager.getDefault();
        try {
            Class[] argTypes = new Class[]{
                Context.class, int.class, int.class, Uri.class
            };
            // Looked up by name with the exact parameter types Context, int, int and Uri. If
            // SmsManager lacks the method, or the method throws, the status is not delivered.
            Method m = manager.getClass().getMethod("updateMmsDownloadStatus", argTypes);
            m.invoke(manager, context, messageRef, status, contentUri);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            //-- log but don't abort
            RwLog.e(TAG, "unable to call updateMmsDownloadStatus()", e);
        }
    }

    private static boolean writePduToContentUri(Context context, Uri uri, byte[] pdu) {
        ParcelFileDescriptor.AutoCloseOutputStream os = null;
        try {
            RwLog.d(TAG, "writing to uri " + uri.toString());
            // Opening in mode "w" lets the whole PDU be written in one call; FileNotFoundException
            // is an IOException and also yields false.
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
            os = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
            os.write(pdu);
            return true;
        } catch (IOException e) {
            RwLog.e(TAG, "readPduFromContentUri: IO exception writing PDU", e);
            return false;
        } finally {
            // Closing the stream also closes its ParcelFileDescriptor; errors while closing are
            // ignored because the result is already decided.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) { }
            }
        }
    }

}
