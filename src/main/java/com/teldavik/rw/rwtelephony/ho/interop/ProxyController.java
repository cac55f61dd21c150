/*
 * Static bridge to the telephony service's proxy controller for system-wide call work. It covers
 * the idle check, connection lookups, ring, call-waiting, phone-state, disconnect and call-state
 * notices, answering and hanging up, and linking a handover's base and new connections. Each
 * method fetches the controller afresh and passes cookies taken from its arguments. It catches and
 * logs any exception, then returns false or null, or does nothing.
 */
package com.teldavik.rw.rwtelephony.ho.interop;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rwtelephony.RwTelephonyService;

public class ProxyController {

    private static final String TAG = ProxyController.class.getSimpleName();

    /**
     * A failure reads as not idle.
     */
    public static boolean allPhonesIdle() {

        try {
            return RwTelephonyService.getProxyController().allPhonesIdle();
        } catch (Exception ex) {
            RwLog.e(TAG, "error during allPhonesIdle", ex);
        }

        return false;
    }

    /**
     * Wraps the returned cookie in a new Connection directly, not through Connection.create, so
     * the result is a different object from any cached one and must be compared with
     * Connection.equals. Returns null when the service call throws.
     */
    public static Connection getConnectionByAddress(String address, boolean preferActive) {

        try {
            return new Connection(RwTelephonyService.getProxyController().getConnectionByAddress(address, preferActive));
        } catch (Exception ex) {
            RwLog.e(TAG, "error during getConnectionByAddress", ex);
        }

        return null;
    }

    public static void notifyPreciseCallStateChanged(Phone phone) {
        try {
            RwTelephonyService.getProxyController().notifyPreciseCallStateChanged(phone.getCookie());
        } catch (Exception ex) {
            RwLog.e(TAG, "error during notifyPreciseCallStateChanged", ex);
        }
    }

    public static void notifyNewRingingConnection(Connection con) {

        try {
            RwTelephonyService.getProxyController().notifyNewRingingConnection(con.getCookie());
        } catch (Exception ex) {
            RwLog.e(TAG, "error during notifyNewRingingConnection", ex);
        }
    }

    public static void notifyDisconnect(Connection c) {

        try {
            RwTelephonyService.getProxyController().notifyDisconnect(c.getCookie());
        } catch (Exception ex) {
            RwLog.e(TAG, "error during notifyDisconnect", ex);
        }
    }

    public static void notifyIncomingRing(Phone phone) {

        try {
            RwTelephonyService.getProxyController().notifyIncomingRing(phone.getCookie());
        } catch (Exception ex) {
            RwLog.e(TAG, "error during notifyIncomingRing", ex);
        }
    }

    public static void notifyCallWaiting(CdmaCallWaitingNotification cwInfo) {

        try {
            RwTelephonyService.getProxyController().notifyCallWaiting(cwInfo.getCookie());
        } catch (Exception ex) {
            RwLog.e(TAG, "error during notifyCallWaiting", ex);
        }
    }

    /**
     * Like getConnectionByAddress, this builds an uncached Connection from the cookie found for
     * the call-waiting info.
     */
    public static Connection getConnectionFromInfo(CdmaCallWaitingNotification cwInfo) {

        try {
            return new Connection(RwTelephonyService.getProxyController().getConnectionFromInfo(cwInfo.getCookie()));
        } catch (Exception ex) {
            RwLog.e(TAG, "error during getConnectionFromInfo", ex);
        }

        return null;
    }

    public static void notifyPhoneState(int state, String incomingNumber) {

        try {
            RwTelephonyService.getProxyController().notifyPhoneState(state, incomingNumber);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during notifyPhoneState", ex);
        }
    }

    /**
     * Returns the service's answer, or false if the call threw, so a false result does not tell
     * the caller which happened.
     */
    public static boolean hangupActiveCall(Connection conn, int errorCode) {

        try {
            return RwTelephonyService.getProxyController().hangupActiveCall(conn.getCookie(), errorCode);
        } catch (Exception ex) {
            RwLog.e(TAG, "error during hangupActiveCall", ex);
        }

        return false;
    }

    public static boolean answerCall(Connection ringingConn) {

        try {
            return RwTelephonyService.getProxyController().answerCall(ringingConn.getCookie());
        } catch (Exception ex) {
            RwLog.e(TAG, "error during answerCall", ex);
        }

        return false;
    }

    /**
     * Links the base connection and the handover connection by their cookies;
     * switchHandoverConnection below takes only the base connection's cookie.
     */
    public static void associateHandoverConnection(Connection baseCon, Connection hoCon) {

        try {
            RwTelephonyService.getProxyController().associateHandoverConnection(baseCon.getCookie(), hoCon.getCookie());
        } catch (Exception ex) {
            RwLog.e(TAG, "error during associateHandoverConnection", ex);
        }
    }

    public static void switchHandoverConnection(Connection baseCon) {

        try {
            RwTelephonyService.getProxyController().switchHandoverConnection(baseCon.getCookie());
        } catch (Exception ex) {
            RwLog.e(TAG, "error during switchHandoverConnection", ex);
        }
    }
}
