/*
 * Checked exception carrying a message for call actions that do not fit the call's state.
 */
package com.teldavik.rw.rwtelephony.phone;

/**
 * {@hide}
 */
public class CallStateException extends Exception {
	public CallStateException(String string) {
		super(string);
	}
}
