package com.teldavik.rw.rwtelephony.horseshoe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.teldavik.rw.rwtelephony.IHorseshoeCallback;
import com.teldavik.rw.rwtelephony.IHorseshoeService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Uses the aidl horseshoe service to process horseshoe requests.
 */
public class AidlHorseshoeProcessor implements Horseshoe.HorseshoeProcessor {

	private static final String TAG = AidlHorseshoeProcessor.class.getSimpleName();

	/**
	 * Static, so every processor instance shares one binding and one queue, and a new processor
	 * per request does not bind again.
	 */
	private static IHorseshoeService sHorseshoeService;
	/**
	 * Requests wait here until the service is connected; every access holds sLock.
	 */
	private static List<HorseshoeRequest> sRequests = new ArrayList<HorseshoeRequest>();
	private static Object sLock = new Object();
	
	private static ServiceConnection sServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "connected to horseshoe service");
			sHorseshoeService = IHorseshoeService.Stub.asInterface(service);
			// Sends the requests that were queued while the bind was in progress.
			processRequests();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "disconnected from horseshoe service");
			// With the service null, the next processHorseshoe call binds again.
			sHorseshoeService = null;
		}
	};
	
	/**
	 * Queues the request and hands it to the horseshoe service, binding to the service first
	 * if it is not connected yet.
	 *
	 * @param context Application context
	 * @param number Original (maybe unexpanded) number
	 * @param isSipConnected Whether or not sip is in connected state
	 * @param callback Callback to interact with result.
	 */
	@Override
	public void processHorseshoe(Context context, String number, boolean isSipConnected, Horseshoe.Callback callback) {
		HorseshoeRequest request = new HorseshoeRequest();
		request.mNumber = number;
		request.mBundle = new Bundle();
		// Same extra key that OrderedBroadcastHorseshoeProcessor puts on its broadcast.
		request.mBundle.putBoolean("com.teldavik.rw.SIP_CONNECTED", isSipConnected);
		request.mCallback = callback;
		synchronized (sLock) {
			sRequests.add(request);
		}
		if (sHorseshoeService == null) {
			final Intent intent = new Intent();
			intent.setClassName("com.teldavik.rw", "com.teldavik.rw.horseshoe.HorseshoeService");
			boolean result = context.bindService(intent, sServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			Log.d(TAG, "connectToPhoneImpl bind: " + result);
			// Only this caller leaves the queue and is canceled here; requests already in the queue
			// are left as they are.
			if (!result) {
				Log.e(TAG, "unable to connect to horseshoe implementation");
				synchronized (sLock) {
					sRequests.remove(request);
				}
				callback.onCanceled();
			}
		} else {
			processRequests();
		}
	}
	
	/**
	 * Sends every queued request and empties the queue, holding sLock so requests added meanwhile
	 * wait for the loop.
	 */
	private static void processRequests() {
		synchronized (sLock) {
			Iterator<HorseshoeRequest> it = sRequests.iterator();
			while (it.hasNext()) {
				final HorseshoeRequest request = it.next();
				try {
					Log.d(TAG, "requesting horseshoe for number = " + request.mNumber);
					sHorseshoeService.horseshoe(request.mNumber, request.mBundle,
							new IHorseshoeCallback.Stub() {
						
						@Override
						public void onResult(String result, Bundle bundle) throws RemoteException {
							Log.d(TAG, "received horseshoe response: " + result);
							Uri resultUri = null;
							// An empty or null result, or one that fails to parse, reaches the
							// callback as a null Uri.
							if (!TextUtils.isEmpty(result)) {
								try {
									resultUri = Uri.parse(result);
								} catch (Exception e) {
									Log.e(TAG, "unable to parse horseshoe result", e);
								}
							}
							request.mCallback.onResult(resultUri);
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "unable to execute remote horseshoe", e);
					// A failed remote call cancels only this request; the loop goes on with the
					// rest.
					request.mCallback.onCanceled();
				} finally {
					// Removed whether it was sent or failed, so each request is tried once.
					it.remove();
				}
			}
		}
	}
	
	class HorseshoeRequest {
		String mNumber;
		Bundle mBundle;
		Horseshoe.Callback mCallback;
	}
}
