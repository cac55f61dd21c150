package com.teldavik.rw.rwtelephony;

public class RwTelephonyUtils {

    public static String stateToString(int state) {
        String stateString;
        switch (state) {
            case 0:
                stateString = "IDLE";
                break;
            case 1:
                stateString = "ACTIVE";
                break;
            case 2:
                stateString = "HOLDING";
                break;
            case 3:
                stateString = "DIALING";
                break;
            case 4:
                stateString = "ALERTING";
                break;
            case 5:
                stateString = "INCOMING";
                break;
            case 6:
                stateString = "WAITING";
                break;
            case 7:
                stateString = "DISCONNECTED";
                break;
            case 8:
                stateString = "DISCONNECTING";
                break;
            default:
                stateString = "UNKNOWN(" + state + ")";
        }
        return stateString;
    }

    public static String callTypeToString(int callType) {
        String callTypeString;
        switch (callType) {
            case 0:
                callTypeString = "FOREGROUND";
                break;
            case 1:
                callTypeString = "BACKGROUND";
                break;
            case 2:
                callTypeString = "RINGING";
                break;
            default:
                callTypeString = "UNKNOWN";
        }
        return callTypeString;
    }

    public static String phoneStateToString(int phoneState) {
        String phoneStateString;
        switch (phoneState) {
            case 0:
                phoneStateString = "RINGING";
                break;
            case 1:
                phoneStateString = "IDLE";
                break;
            case 2:
                phoneStateString = "OFFHOOK";
                break;
            default:
                phoneStateString = "UNKNOWN";
        }
        return phoneStateString;
    }
}
