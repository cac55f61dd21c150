/*
 * Reads the phone's device ID from TelephonyManager for the memo base class and rejects empty or
 * too-short values, so the retrying Memoizer keeps waiting or falls back to the ID cached in
 * Common. Each accepted ID is written to that cache. A boot-completed broadcast, delivered through
 * the dispatcher registration made in the constructor, clears the held value so the ID is read
 * again.
 */
package com.teldavik.rw.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teldavik.rw.Common;
import com.teldavik.rw.IntentDispatcher;
import com.teldavik.rw.LocalBroadcastReceiver;
import com.teldavik.rw.RwLog;

/**
 * Memo for device ID.
 */
public class DeviceIdMemo extends Memo<String> implements LocalBroadcastReceiver {
  private static final String TAG = DeviceIdMemo.class.getSimpleName();

  public DeviceIdMemo(Context context) {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
    IntentDispatcher.getInstance(context).registerReceiver(this, intentFilter);
  }

  @Override
  public String getInternalValue(Context context) throws Memoizer.UnacceptableValueException {
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String deviceId = telephonyManager.getDeviceId();

    if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM
        && Common.getSystemProp("ro.product.manufacturer").equals("motorola")
        && deviceId != null && deviceId.length() >= 14) {
      // Motorola reports a legit IMEI AND the MEID of the phone, so we need only pull the MEID
      // part...they do 14 digits, no product code...just 14, so we pull them off via substring
      RwLog.v(TAG, "Turning the IMEI " + deviceId + " to be an MEID");
      // A GSM Motorola value of 15 or more characters keeps only its first 14, e.g. a 15-digit
      // value loses its last digit.
      deviceId = deviceId.substring(0, 14);
    }

    // Throwing makes Memoizer's retry loop sleep and try again, and the memo's value stays null.
    if (TextUtils.isEmpty(deviceId)) {
      RwLog.d(TAG, "deviceId not yet available");
      throw new Memoizer.UnacceptableValueException();
    } else if (deviceId.length() < 14) {
      RwLog.e(TAG, "Invalid device ID (" + deviceId + ") provided, continue waiting");
      throw new Memoizer.UnacceptableValueException();
    }
    RwLog.d(TAG, "Device ID -> " + deviceId);
    setCachedDeviceId(context, deviceId);
    return deviceId;
  }

  @Override
  public String getDefaultValue(Context context) {
    return getCachedDeviceId(context);
  }

  private void setCachedDeviceId(Context context, String deviceId) {
    Common.setCachedDeviceId(context, deviceId);
  }

  private String getCachedDeviceId(Context context) {
    return Common.getCachedDeviceId(context);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      // Clearing the held value makes the next getValue call read the ID from TelephonyManager
      // again.
      reset(); // reset so we'll compute a new device ID
    }
  }
}
