package com.teldavik.rw.rwtelephony.phone.sip;

import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.State;
import com.teldavik.rw.rtp.group.AudioGroup;
import com.teldavik.rw.rwtelephony.phone.CallBase;
import com.teldavik.rw.rwtelephony.phone.CallStateException;
import com.teldavik.rw.sip.SipAudioCall;
import com.teldavik.rw.sip.SipProfile;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * One of SipPhone's three call slots: its connections are SIP audio calls, and a conference shares
 * one audio group.
 */
public class SipCall extends CallBase<SipConnection> {
    private final SipPhone mSipPhone;

    public SipCall(SipPhone phone, int type, Object phoneLock) {
        super(phone, type, phoneLock);
        mSipPhone = phone;
    }

    SipPhone getSipPhone() {
        return mSipPhone;
    }

    /**
     * Calls number@domain of the phone's profile, or the given SIP address when it has a domain.
     */
    @Override
    public SipConnection dial(String number) throws CallStateException {
        synchronized (mLock) {
            SipProfile local = mSipPhone.getProfile();
            if (local == null) {
                throw new CallStateException("no SIP profile");
            }
            SipProfile peer;
            try {
                int at = number.indexOf('@');
                peer = at < 0 ? new SipProfile.Builder(number, local.getSipDomain()).build()
                        : new SipProfile.Builder(number.substring(0, at), number.substring(at + 1)).build();
            } catch (ParseException e) {
                throw new CallStateException("bad number: " + number);
            }
            SipConnection c = new SipConnection(this, mLock, peer, number);
            mConnections.add(c);
            c.dial();
            setState(State.DIALING);
            return c;
        }
    }

    @Override
    public void merge(CallBase that) throws CallStateException {
        synchronized (mLock) {
            AudioGroup group = getAudioGroup();
            for (Object o : that.getConnections().toArray()) {
                SipConnection c = (SipConnection) o;
                add(c);
                c.unhold(group);
            }
            that.setState(State.IDLE);
            setAudioGroupMode();
        }
    }

    @Override
    public void hangup(int disconnectCause) throws CallStateException {
        synchronized (mLock) {
            if (!isAlive()) {
                throw new CallStateException("hang up a dead call");
            }
            CallStateException error = null;
            for (Object o : mConnections.toArray()) {
                try {
                    ((SipConnection) o).hangup(disconnectCause);
                } catch (CallStateException e) {
                    error = e;
                }
            }
            if (error != null) {
                throw error;
            }
        }
    }

    @Override
    public void unhold() throws CallStateException {
        synchronized (mLock) {
            setState(State.ACTIVE);
            AudioGroup group = null;
            for (Object o : mConnections.toArray()) {
                SipConnection c = (SipConnection) o;
                c.unhold(group);
                if (group == null) {
                    group = c.getAudioGroup();
                }
            }
            setAudioGroupMode();
        }
    }

    @Override
    public void setMute(boolean muted) {
        synchronized (mLock) {
            super.setMute(muted);
            setAudioGroupMode();
        }
    }

    @Override
    public void sendDtmf(char c) {
        AudioGroup group = getAudioGroup();
        if (group != null) {
            group.sendDtmf(convertDtmf(c));
        }
    }

    /**
     * The incoming call rings as INCOMING, or as WAITING while another call is up.
     */
    public void initIncomingCall(SipAudioCall sipAudioCall, boolean makeCallWait) {
        synchronized (mLock) {
            SipProfile caller = sipAudioCall.getPeerProfile();
            SipConnection c = new SipConnection(this, mLock, caller, caller.getUserName());
            mConnections.add(c);
            int newState = makeCallWait ? State.WAITING : State.INCOMING;
            c.initIncomingCall(sipAudioCall, newState);
            setState(newState);
        }
    }

    AudioGroup getAudioGroup() {
        return mConnections.isEmpty() ? null : mConnections.get(0).getAudioGroup();
    }

    /**
     * Held, muted, echo suppression while the speaker is on, or normal.
     */
    public void setAudioGroupMode() {
        AudioGroup group = getAudioGroup();
        if (group == null) {
            return;
        }
        if (mState == State.HOLDING) {
            group.setMode(AudioGroup.MODE_ON_HOLD);
        } else if (getMute()) {
            group.setMode(AudioGroup.MODE_MUTED);
        } else if (isSpeakerOn()) {
            group.setMode(AudioGroup.MODE_ECHO_SUPPRESSION);
        } else {
            group.setMode(AudioGroup.MODE_NORMAL);
        }
    }
}
