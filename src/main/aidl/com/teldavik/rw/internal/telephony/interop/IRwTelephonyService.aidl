package com.teldavik.rw.internal.telephony.interop;

import com.teldavik.rw.internal.telephony.interop.IAndroidTelephonyService;
import com.teldavik.rw.internal.telephony.interop.phone.IPhone;
import com.teldavik.rw.internal.telephony.interop.proxy.IHandoverMonitor;
import com.teldavik.rw.internal.telephony.interop.proxy.IProxyController;

/** Bound by the phone process: the VoIP phone, the handover monitor and the in-call indicators. */
interface IRwTelephonyService {
    IPhone getPhone();
    IHandoverMonitor getHandoverMonitor();
    void setAndroidTelephonyService(IAndroidTelephonyService service);
    void setProxyController(IProxyController controller);
    String getCellIncallLabel();
    String getWifiIncallLabel();
    int getCellIncallResId();
    int getWifiIncallResId();
}
