/*
 * Groups integer codes for phone state, call state, call type and disconnect cause as nested
 * interface constants. The same number means different things in different groups (IDLE is 1 in
 * PhoneState but 0 in State), so compare codes only within one group.
 */
package com.teldavik.rw.internal.telephony.interop;

public class RwInteropConstants {
    public interface PhoneState {
        int RINGING = 0;
        int IDLE = 1;
        int OFFHOOK = 2;
    }

    public interface State {
        int IDLE = 0;
        int ACTIVE = 1;
        int HOLDING = 2;
        int DIALING = 3;
        int ALERTING = 4;
        int INCOMING = 5;
        int WAITING = 6;
        int DISCONNECTED = 7;
        int DISCONNECTING = 8;
    }

    public interface CallType {
        int FOREGROUND = 0;
        int BACKGROUND = 1;
        int RINGING = 2;
    }

    /**
     * These codes are not in sequence (16 and 36 sit apart from the 0–14 run), but no two causes
     * share a value.
     */
    public interface DisconnectCause {
        int NOT_DISCONNECTED = 0;
        int INCOMING_MISSED = 1;
        int NORMAL = 2;
        int LOCAL = 3;
        int BUSY = 4;
        int INCOMING_REJECTED = 16;
        int INVALID_NUMBER = 7;
        int INVALID_CREDENTIALS = 10;
        int NUMBER_UNREACHABLE = 8;
        int SERVER_UNREACHABLE = 9;
        int OUT_OF_NETWORK = 11;
        int SERVER_ERROR = 12;
        int TIMED_OUT = 13;
        int LOST_SIGNAL = 14;
        int ERROR_UNSPECIFIED = 36;

    }
}
