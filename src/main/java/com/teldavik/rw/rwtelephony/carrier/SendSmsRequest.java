/*
 * Builds an outbound SMS request for the base Request class: createRequestIntent decodes the
 * stored PDU and sends its message body in an intent with a custom action, and onFinish reports
 * the intent's boolean "result" extra to SmsManager.updateSmsSendStatus under mId. The PDU array's
 * hash is passed to the superclass constructor. Both platform calls go through reflection so that
 * a missing method is logged rather than failing the request.
 */
package com.teldavik.rw.rwtelephony.carrier;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.teldavik.rw.RwLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class is used to dispatch a request to send an outbound SMS.
 */
public class SendSmsRequest extends Request {
  private static final String NEW_OUTGOING_SMS_ACTION = "com.teldavik.rw.SEND_OUTBOUND_SMS";
  private static final String EXTRA_SMS_TEXT = "android.telephony.EXTRA_SMS_TEXT";
  byte[] mPdu;
  byte[] mSmsc;
  String mFormat;
  int mRefNumber;
  int mSeqNumber;
  int mMsgCount;

  public SendSmsRequest(Context context, byte[] pdu, byte[] smsc, String format, 
          int refNumber, int seqNumber, int msgCount) {
    // Arrays don't override hashCode, so this value depends on the array instance, not its
    // contents; two equal PDUs in separate arrays give different values.
    super(context, pdu.hashCode());
    mPdu = pdu;
    mSmsc = smsc;
    mFormat = format;
    mRefNumber = refNumber;
    mSeqNumber = seqNumber;
    mMsgCount = msgCount;
  }

  @Override
  protected void onFinish(Intent intent) {
    // A null intent, or one without the extra, counts as a failed send.
    boolean success = intent != null ? intent.getBooleanExtra("result", false) : false;
    updateSmsSendStatus(mId, success);
  }

  @Override
  protected Intent createRequestIntent() {
    Intent intent = new Intent(NEW_OUTGOING_SMS_ACTION);
    // Pass the decoded message text along with the request.
    intent.putExtra(EXTRA_SMS_TEXT, createFromPdu(mPdu, mFormat).getMessageBody());
    return intent;
  }

  /** calls SmsManager.updateSmsSendStatus() */
  protected static void updateSmsSendStatus(int messageRef, boolean success) {
    SmsManager manager = SmsManager.getDefault();
    try {
      // If the method is not found or the call throws, the error is only logged, so no status is
      // reported for this message.
      Method m = manager.getClass().getMethod("updateSmsSendStatus", int.class, boolean.class);
      m.invoke(manager, messageRef, success);
    } catch (NoSuchMethodException|InvocationTargetException|IllegalAccessException e) {
      RwLog.e(TAG, "unable to call updateSmsSendStatus()", e);
    }
  }

  /* calls SmsMessage.createFromPdu(pdu, format) through reflection, falling back to
   * SmsMessage.createFromPdu(pdu) when that is not possible. */
  private static SmsMessage createFromPdu(byte[] pdu, String format) {
    try {
      // The static method is invoked with a null target; a result that is not an SmsMessage,
      // including null, also falls through to the one-argument overload.
      Method m = SmsMessage.class.getMethod("createFromPdu", byte[].class, String.class);
      Object result = m.invoke(null, pdu, format);
      if (result instanceof SmsMessage) {
        return (SmsMessage) result;
      }
    } catch (NoSuchMethodException|InvocationTargetException|IllegalAccessException e) {
      RwLog.e(TAG, "unable to call createFromPdu with explicit format");
    }

    return SmsMessage.createFromPdu(pdu);
  }
}
