/*
 * Turns the integer codes defined in RwInteropConstants into readable names for logs, with one
 * static mapper each for call state, call type and phone state. The methods share no state and can
 * be called in any order. Each is a plain switch over the constants, with a fallback for codes it
 * does not list.
 */
package com.teldavik.rw.rwtelephony;

import com.teldavik.rw.internal.telephony.interop.RwInteropConstants;

public class RwTelephonyUtils {

    /**
     * Maps a call state code to its constant name. Nine states are listed, and any other value
     * yields the code itself inside UNKNOWN(...), so 42 becomes UNKNOWN(42).
     */
    public static String stateToString(int state) {
        String stateString;
        switch (state) {
            case RwInteropConstants.State.IDLE:
                stateString = "IDLE";
                break;
            case RwInteropConstants.State.ACTIVE:
                stateString = "ACTIVE";
                break;
            case RwInteropConstants.State.HOLDING:
                stateString = "HOLDING";
                break;
            case RwInteropConstants.State.DIALING:
                stateString = "DIALING";
                break;
            case RwInteropConstants.State.ALERTING:
                stateString = "ALERTING";
                break;
            case RwInteropConstants.State.INCOMING:
                stateString = "INCOMING";
                break;
            case RwInteropConstants.State.WAITING:
                stateString = "WAITING";
                break;
            case RwInteropConstants.State.DISCONNECTED:
                stateString = "DISCONNECTED";
                break;
            case RwInteropConstants.State.DISCONNECTING:
                stateString = "DISCONNECTING";
                break;
            default:
                stateString = "UNKNOWN(" + state + ")";
        }
        return stateString;
    }

    /**
     * Covers foreground, background and ringing call types; any other value returns the bare
     * UNKNOWN with no number attached.
     */
    public static String callTypeToString(int callType) {
        String callTypeString;
        switch (callType) {
            case RwInteropConstants.CallType.FOREGROUND:
                callTypeString = "FOREGROUND";
                break;
            case RwInteropConstants.CallType.BACKGROUND:
                callTypeString = "BACKGROUND";
                break;
            case RwInteropConstants.CallType.RINGING:
                callTypeString = "RINGING";
                break;
            default:
                callTypeString = "UNKNOWN";
        }
        return callTypeString;
    }

    /**
     * Covers ringing, idle and off-hook phone states and falls back to the bare UNKNOWN, unlike
     * stateToString, which keeps the unmatched value.
     */
    public static String phoneStateToString(int phoneState) {
        String phoneStateString;
        switch (phoneState) {
            case RwInteropConstants.PhoneState.RINGING:
                phoneStateString = "RINGING";
                break;
            case RwInteropConstants.PhoneState.IDLE:
                phoneStateString = "IDLE";
                break;
            case RwInteropConstants.PhoneState.OFFHOOK:
                phoneStateString = "OFFHOOK";
                break;
            default:
                phoneStateString = "UNKNOWN";
        }
        return phoneStateString;
    }
}
