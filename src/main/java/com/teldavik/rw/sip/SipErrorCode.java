/*
 * Names call and registration failures by negative codes, with 0 for no error, and turns a code
 * into its name for logs and messages.
 */
package com.teldavik.rw.sip;

/** Causes of a failed call or registration that are not a SIP status of their own. */
public class SipErrorCode {
    public static final int NO_ERROR = 0;
    public static final int SOCKET_ERROR = -1;
    public static final int SERVER_ERROR = -2;
    public static final int TRANSACTION_TERMINTED = -3;
    public static final int CLIENT_ERROR = -4;
    public static final int TIME_OUT = -5;
    public static final int INVALID_REMOTE_URI = -6;
    public static final int PEER_NOT_REACHABLE = -7;
    public static final int INVALID_CREDENTIALS = -8;
    public static final int IN_PROGRESS = -9;
    public static final int DATA_CONNECTION_LOST = -10;
    public static final int CROSS_DOMAIN_AUTHENTICATION = -11;
    public static final int SERVER_UNREACHABLE = -12;

    /**
     * Indexed by the negated code, so the order must match the constants from 0 down to -12.
     */
    private static final String[] NAMES = {"NO_ERROR", "SOCKET_ERROR", "SERVER_ERROR",
            "TRANSACTION_TERMINTED", "CLIENT_ERROR", "TIME_OUT", "INVALID_REMOTE_URI",
            "PEER_NOT_REACHABLE", "INVALID_CREDENTIALS", "IN_PROGRESS", "DATA_CONNECTION_LOST",
            "CROSS_DOMAIN_AUTHENTICATION", "SERVER_UNREACHABLE"};

    public static String toString(int errorCode) {
        // -3 gives NAMES[3]; any positive code or one below -12 gives "UNKNOWN".
        return errorCode <= 0 && -errorCode < NAMES.length ? NAMES[-errorCode] : "UNKNOWN";
    }
}
