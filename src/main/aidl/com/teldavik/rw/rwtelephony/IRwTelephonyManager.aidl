package com.teldavik.rw.rwtelephony;

/** TelephonyManagerService: call phone types, address lists and the number overrides. */
interface IRwTelephonyManager {
    int getForegroundCallPhoneType();
    int getBackgroundCallPhoneType();
    int getRingingCallPhoneType();
    int getDeviceType();
    String[] getForegroundAddressList();
    String[] getBackgroundAddressList();
    void setLine1Override(String line1Override);
    void setVoiceMailOverride(String voiceMailOverride);
}
