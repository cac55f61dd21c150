/*
 * Keeps one process-wide object that relays network events to registered Handlers and shares a
 * single cellular request among callers. requestCellNetwork adds a caller to a weakly held set and
 * issues the cellular request once. unregisterCellNetwork drops that request when the set empties.
 * Both network callbacks post to each Handler its own what code, an AVAILABLE or LOST event code
 * and the Network.
 */
package com.teldavik.rw.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Request cellular network
 */
public class CellNetworkRequester {
  private static final String TAG = CellNetworkRequester.class.getSimpleName();

  public static final int MSG_TYPE_NETWORK_LOST = 1;
  public static final int MSG_TYPE_NETWORK_AVAILABLE = 2;

  private static CellNetworkRequester sInstance;

  /**
   * The method already locks the class, so the inner check repeats the outer one; the first
   * caller's Context builds the instance and later Contexts are ignored.
   */
  public static synchronized CellNetworkRequester getInstance(Context context) {
    if (sInstance == null) {
      synchronized (CellNetworkRequester.class) {
        if (sInstance == null) {
          sInstance = new CellNetworkRequester(context);
        }
      }
    }
    return sInstance;
  }

  /**
   * Field initializers run before this body, so mAnyNetworkAvailable is already built when it is
   * registered here.
   */
  private CellNetworkRequester(Context context) {
    NetworkRequest networkRequest =
        new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
    getConnectivityManager(context).registerNetworkCallback(networkRequest, mAnyNetworkAvailable);
  }

  private final NetworkRequest mCellRequest = new NetworkRequest.Builder()
          .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
          .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();

  private boolean mCellNetworkRequested;

  /**
   * Weak keys let a collected requester leave the set, but the cellular request is dropped only
   * when some unregister call finds the set empty.
   */
  private final Set<Object> mRequesters = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
  /**
   * Maps each Handler to its what code. Every read and write locks this map, not the object.
   */
  private Map<Handler, Integer> mCallbacks = new WeakHashMap<>();


  private ConnectivityManager.NetworkCallback mCellNetworkCallback = new ConnectivityManager.NetworkCallback() {
    @Override
    public void onAvailable(Network network) {
      Log.d(TAG, "cellular network is available: " + network);
      synchronized (mCallbacks) {
        for (Map.Entry<Handler, Integer> callback : mCallbacks.entrySet()) {
          sendMessage(callback.getKey(), callback.getValue(), MSG_TYPE_NETWORK_AVAILABLE, network);
        }
      }
    }
    @Override
    public void onLost(Network network) {
      Log.d(TAG, "cellular network lost: " + network);
      synchronized (mCallbacks) {
        for (Map.Entry<Handler, Integer> callback : mCallbacks.entrySet()) {
          sendMessage(callback.getKey(), callback.getValue(), MSG_TYPE_NETWORK_LOST, network);
        }
      }
    }
  };

  /**
   * This uses the same two event codes as the cellular callback, so a Handler cannot tell the two
   * sources apart by code alone.
   */
  private ConnectivityManager.NetworkCallback mAnyNetworkAvailable = new ConnectivityManager.NetworkCallback() {
    @Override
    public void onAvailable(Network network) {
      Log.d(TAG, "any network is available: " + network);
      synchronized (mCallbacks) {
        for (Map.Entry<Handler, Integer> callback : mCallbacks.entrySet()) {
          sendMessage(callback.getKey(), callback.getValue(), MSG_TYPE_NETWORK_AVAILABLE, network);
        }
      }
    }
    @Override
    public void onLost(Network network) {
      Log.d(TAG, "any network lost: " + network);
      synchronized (mCallbacks) {
        for (Map.Entry<Handler, Integer> callback : mCallbacks.entrySet()) {
          sendMessage(callback.getKey(), callback.getValue(), MSG_TYPE_NETWORK_LOST, network);
        }
      }
    }
  };

  private void sendMessage(Handler handler, int handlerMsgType, int ourEventType, Network network) {
    // what is the Handler's own code, arg1 the event code, arg2 always 0 and obj the Network.
    handler.obtainMessage(handlerMsgType, ourEventType, 0, network).sendToTarget();
  }

  private static ConnectivityManager getConnectivityManager(Context context) {
    return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public synchronized void requestCellNetwork(Context context, Object requester) {
    mRequesters.add(requester);
    // The set is never empty right after an add, so only the flag stops a second request; a second
    // caller just joins the set.
    if (mRequesters.isEmpty() || mCellNetworkRequested) {
      return;
    }

    Log.i(TAG, "requesting a HIPRI cellular connection");
    getConnectivityManager(context).requestNetwork(
        mCellRequest, mCellNetworkCallback);
    mCellNetworkRequested = true;
  }

  public synchronized void unregisterCellNetwork(Context context, Object requester) {
    mRequesters.remove(requester);
    // Only the last requester leaving releases the request made with this callback.
    if (mRequesters.isEmpty() && mCellNetworkRequested) {
      Log.i(TAG, "stopping HIPRI cellular connection");
      getConnectivityManager(context).unregisterNetworkCallback(mCellNetworkCallback);
      mCellNetworkRequested = false;
    }
  }

  public void registerNetworkListener(Handler h, int msg){
    synchronized (mCallbacks){
      mCallbacks.put(h, msg);
      return;
    }
  }
}
