package com.teldavik.rw.horseshoe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the carrier's main app receiver of the ordered NEW_SYSTEM_OUTGOING_CALL broadcast:
 * the same rule as HorseshoeService, told through the result (null data cancels, a SIP answer goes
 * in the gateway extra; a tel: answer leaves the number as it is).
 */
public class OutgoingCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String number = getResultData();
        String result = HorseshoeService.horseshoe(context, number,
                intent.getBooleanExtra("com.teldavik.rw.SIP_CONNECTED", false));
        if (result == null) {
            setResultData(null);
        } else if (result.startsWith("sip:")) {
            getResultExtras(true).putString("com.android.phone.extra.GATEWAY_URI", result);
        }
    }
}
