package com.teldavik.rw.rwtelephony.horseshoe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rwtelephony.RwTelephonySettings;
import com.teldavik.rw.rwtelephony.phone.sip.SipProfileUtils;
import com.teldavik.rw.sip.SipProfile;

/**
 * Default implementation where we send an ordered broadcast of NEW_SYSTEM_OUTGOING_CALL
 * with the number in the ordered broadcast.  Once we have processed all {@link android.content.BroadcastReceiver}s,
 * we return the resulting (or final) number that is to be dialed.
 */
public class OrderedBroadcastHorseshoeProcessor implements Horseshoe.HorseshoeProcessor {

	private static final String TAG = OrderedBroadcastHorseshoeProcessor.class.getSimpleName();

	@Override
	public void processHorseshoe(Context context, String destinationNumber, boolean sipConnected, Horseshoe.Callback callback) {
		Intent broadcastIntent = new Intent("com.teldavik.rw.NEW_SYSTEM_OUTGOING_CALL");
		broadcastIntent.putExtra("com.teldavik.rw.SIP_CONNECTED", sipConnected);
		OutgoingSystemCallReceiver receiver = new OutgoingSystemCallReceiver(callback);
		RwLog.i(TAG, "Broadcasting NEW_SYSTEM_OUTGOING_CALL: " + broadcastIntent);

		// Only receivers holding the permission see the broadcast. destinationNumber is the
		// starting result data, which receivers may rewrite or clear; the receiver passed here
		// runs after all of them.
		context.sendOrderedBroadcast(broadcastIntent,
				"com.teldavik.rw.RW_APP_PERMISSION",
				receiver,
				null,
				Activity.RESULT_OK,
				destinationNumber,
				null);
	}

	private static class OutgoingSystemCallReceiver extends BroadcastReceiver {

		private Horseshoe.Callback mCallback;

		public OutgoingSystemCallReceiver(Horseshoe.Callback callback) {
			mCallback = callback;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String number = getResultData();
			Uri uri;

			// A gateway URI that a receiver put in the result extras takes precedence over the
			// number.
			String result = getResultExtras(true).getString("com.android.phone.extra.GATEWAY_URI");

			if (result == null) {
				SipProfile profile = SipProfileUtils.getSipServer(context);
				// SIP is used only when default-to-sip is set and a SIP server profile exists. For
				// example, number 5551234 gives "sip:5551234@<domain>".
				if (RwTelephonySettings.defaultToSip() && profile != null) {
					RwLog.v(TAG, "Configured as sip only. Not deferring call to " + number + "to cell");
					result = "sip:" + number + "@" + profile.getSipDomain();
				} else {
					// Without a gateway or sip-only setting, dial the number as a tel uri.
					result = "tel:" + Uri.encode(number);
				}
			}
			uri = Uri.parse(result);
			RwLog.i(TAG, "redirecting call to " + uri);

			// A null result data means a receiver canceled the call.
			if (number == null) {
				RwLog.i(TAG, "Call cancelled");
				mCallback.onCanceled();
			} else {
				mCallback.onResult(uri);
			}
		}
	}
}
