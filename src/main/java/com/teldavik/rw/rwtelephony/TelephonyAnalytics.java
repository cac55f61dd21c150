/*
 * Holds analytics string constants: one category and one label.
 */
package com.teldavik.rw.rwtelephony;

public interface TelephonyAnalytics {

    interface Categories {
        String SIP = "SIP";
    }

    interface Labels {
        String CALL_ESTABLISHMENT = "Call Establishment";
    }
}
