/*
 * Represents a call connection by the cookie the telephony service gave it; each query or action
 * forwards that cookie to the service. Every forwarding method catches and logs any exception,
 * then returns a fallback of false, -1 or null, or does nothing for a void call. create keeps a
 * static map from cookie value to a weakly held Connection, so callers asking for the same cookie
 * get the same object while it is still reachable. Entries whose object was collected are pruned
 * only when create has to make a new instance.
 */
package com.teldavik.rw.rwtelephony.ho.interop;

import android.util.SparseArray;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.internal.telephony.interop.cookie.ConnectionCookie;
import com.teldavik.rw.rwtelephony.RwTelephonyService;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class Connection {

    public static final String TAG = Connection.class.getSimpleName();

    private ConnectionCookie mCookie;

    /**
     * Protected, so code outside this package goes through create, while ProxyController in this
     * package builds instances directly.
     */
    protected Connection(ConnectionCookie cookie) {
        mCookie = cookie;
    }

    public ConnectionCookie getCookie() {
        return mCookie;
    }

    public boolean isAlive() {

        try {
            return RwTelephonyService.getAndroidTelephonyService().isAlive(mCookie);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during isAlive", ex);
        }

        return false;
    }

    public boolean isRinging() {

        try {
            return RwTelephonyService.getAndroidTelephonyService().isRinging(mCookie);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during isRinging", ex);
        }

        return false;
    }

    public boolean isDisconnectPending() {

        try {
            return RwTelephonyService.getAndroidTelephonyService().isDisconnectPending(mCookie);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during isDisconnectPending", ex);
        }

        return false;
    }

    public void resetPendingDisconnect() {
        try {
            RwTelephonyService.getAndroidTelephonyService().resetPendingDisconnect(mCookie);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during resetPendingDisconnect", ex);
        }
    }

    public int getPhoneState() {

        try {
            return RwTelephonyService.getAndroidTelephonyService().getPhoneStateFromConnection(mCookie);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during getPhoneState");
        }

        return -1;
    }

    public void hangup(int errorCode) {
        try {
            RwTelephonyService.getAndroidTelephonyService().hangupWithCode(mCookie, errorCode);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during hangup", ex);
        }
    }

    public String getAddress() {

        try {
            return RwTelephonyService.getAndroidTelephonyService().getAddress(mCookie);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during getAddress", ex);
        }

        return null;
    }

    /**
     * Builds a new Phone wrapper on every call, so two results for one connection are different
     * objects; compare them with Phone.equals.
     */
    public Phone getPhone() {

        try {
            return new Phone(RwTelephonyService.getAndroidTelephonyService().getPhone(mCookie));
        } catch (Exception ex) {
            RwLog.e(TAG, "error during getPhone", ex);
        }

        return null;
    }

    public int getState() {

        try {
            return RwTelephonyService.getAndroidTelephonyService().getConnectionState(mCookie);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during getState", ex);
        }

        return -1;
    }

    public void setAddress(String address) {

        try {
            RwTelephonyService.getAndroidTelephonyService().setAddress(mCookie, address);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during setAddress", ex);
        }
    }

    /**
     * Compares the int values inside both cookies, so two wrappers built over the same cookie
     * value count as equal. The parameter type is Connection, so this method is picked where the
     * argument's static type is Connection, as in WaitForIncomingResult.onDisconnect.
     */
    public boolean equals(Connection connection) {

        ConnectionCookie otherCookie = connection.getCookie();
        return (mCookie.getCookie() == otherCookie.getCookie());
    }

    /**
     * Keyed by cookie int value; the weak references let a Connection that is no longer used be
     * collected even while its entry remains.
     */
    private static SparseArray<WeakReference<Connection>> sCreatedMap = new SparseArray<WeakReference<Connection>>();

    /**
     * Synchronized because the map is static and shared. For example, two calls for cookie 7 while
     * the first result is still held return the same object; after that object is collected, the
     * next call prunes key 7 and builds a new one.
     */
    public static synchronized Connection create(ConnectionCookie connectionCookie) {

        WeakReference<Connection> result = sCreatedMap.get(connectionCookie.getCookie());
        if (result != null) {
            Connection connection = result.get();
            if (connection != null) {
                return connection;
            }
        }

        // here check for GC'ed ones we can remove from our map
        List<Integer> keysToRemove = new LinkedList<Integer>();
        for (int i=0; i<sCreatedMap.size(); i++) {
            int key = sCreatedMap.keyAt(i);
            WeakReference<Connection> r = sCreatedMap.get(key);
            if (r == null || r.get() == null) {
                keysToRemove.add(key);
            }
        }

        for (Integer i : keysToRemove) {
            sCreatedMap.remove(i);
        }

        // we have here a new instance
        Connection connection = new Connection(connectionCookie);

        sCreatedMap.put(connectionCookie.getCookie(), new WeakReference<Connection>(connection));

        return connection;
    }
}
