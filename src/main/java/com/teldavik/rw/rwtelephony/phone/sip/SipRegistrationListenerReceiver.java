/*
 * Forwards each registration callback to every added listener, in the order they were added.
 * SipPhone adds a rebroadcaster and its own listener before passing this object to
 * SipManager.open, so listeners are in place before any event arrives.
 */
package com.teldavik.rw.rwtelephony.phone.sip;

import com.teldavik.rw.sip.SipRegistrationListener;

import java.util.LinkedList;
import java.util.List;

class SipRegistrationListenerReceiver implements SipRegistrationListener {
    List<SipRegistrationListener> mListeners;

    public SipRegistrationListenerReceiver() {
        mListeners = new LinkedList<SipRegistrationListener>();
    }

    /**
     * Duplicates are not filtered; a listener added twice receives each event twice.
     */
    public void addListener(SipRegistrationListener l) {
        mListeners.add(l);
    }

    @Override
    public void onRegistering(String localProfileUri, boolean isDeregister) {
        // A listener that throws stops delivery to the listeners after it in the list.
        for (SipRegistrationListener l : mListeners) {
            l.onRegistering(localProfileUri, isDeregister);
        }
    }

    @Override
    public void onRegistrationDone(String localProfileUri, long expiryTime) {
        for (SipRegistrationListener l : mListeners) {
            l.onRegistrationDone(localProfileUri, expiryTime);
        }
    }

    @Override
    public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
        for (SipRegistrationListener l : mListeners) {
            l.onRegistrationFailed(localProfileUri, errorCode, errorMessage);
        }
    }
}
