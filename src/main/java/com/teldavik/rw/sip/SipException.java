/*
 * Checked exception for failed SIP calls, with an optional cause.
 */
package com.teldavik.rw.sip;

public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
