package com.teldavik.rw.rwtelephony.horseshoe;

import android.content.Context;
import android.net.Uri;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rwtelephony.RwTelephonyHas;

/**
 * Decides how an outgoing call is dialed: kept as is, redirected, or canceled.
 *
 * Two {@link HorseshoeProcessor}s exist: {@link AidlHorseshoeProcessor}, used when sync call
 * processing is available, and {@link OrderedBroadcastHorseshoeProcessor} otherwise.
 */
public abstract class Horseshoe {
	
	private static final String TAG = Horseshoe.class.getSimpleName();
	
	private static final boolean DBG = true;

	public interface HorseshoeProcessor {
		void processHorseshoe(Context context, String destinationNumber, boolean sipConnected, Callback callback);
	}

	public interface Callback {
		void onCanceled();

		/**
		 * dialableUri can be null when the AIDL service returns an empty or unparseable result.
		 */
		void onResult(Uri dialableUri);
	}

	/**
	 * Requests the processing of horseshoe with the processor that fits this device.
	 *
	 * @param context Application context
	 * @param number Literal number
	 * @param sipConnected Whether or not sip is in connected state
	 * @param callback Callback to interact with result.
	 */
	public static void requestHorseshoe(Context context, String number, boolean sipConnected, Callback callback) {
		if (DBG) RwLog.v(TAG, "- actual number to dial: '" + number + "'");
		HorseshoeProcessor processor;
		// A new processor is built for each request; the AIDL processor keeps its connection and
		// queue in static fields, so the service stays bound across requests.
		if (RwTelephonyHas.rwSyncCallProcessing(context)) {
			processor = new AidlHorseshoeProcessor();
		} else {
			processor = new OrderedBroadcastHorseshoeProcessor();
		}
		processor.processHorseshoe(context, number, sipConnected, callback);
	}
}
