/*
 * Drops the SIP stack's debug, trace and info output and forwards exceptions, errors and fatal
 * errors to Android's error log and warnings to its warning log. The stack builds it by class name
 * from the stack properties set in SipService.
 */
package com.teldavik.rw.server.sip;

import android.util.Log;

import gov.nist.core.StackLogger;

import java.util.Properties;

/** The JAIN-SIP stack's logger (gov.nist.javax.sip.STACK_LOGGER): errors only. */
public class QuietStackLogger implements StackLogger {
    private static final String TAG = "JainSip";

    public void logStackTrace() { }
    public void logStackTrace(int traceLevel) { }
    /**
     * Nothing is counted, so the count stays 0.
     */
    public int getLineCount() { return 0; }
    public void logException(Throwable ex) { Log.e(TAG, "exception", ex); }
    public void logDebug(String message) { }
    public void logDebug(String message, Exception ex) { }
    public void logTrace(String message) { }
    public void logFatalError(String message) { Log.e(TAG, message); }
    public void logError(String message) { Log.e(TAG, message); }
    public boolean isLoggingEnabled() { return false; }
    /**
     * Only levels at or below TRACE_ERROR count as enabled, while the no-argument form reports
     * logging as off.
     */
    public boolean isLoggingEnabled(int logLevel) { return logLevel <= TRACE_ERROR; }
    public void logError(String message, Exception ex) { Log.e(TAG, message, ex); }
    public void logWarning(String message) { Log.w(TAG, message); }
    public void logInfo(String message) { }
    public void disableLogging() { }
    public void enableLogging() { }
    public void setBuildTimeStamp(String buildTimeStamp) { }
    public void setStackProperties(Properties stackProperties) { }
    public String getLoggerName() { return TAG; }
}
