/*
 * Idle state of the handover machine. A new ringing call or CDMA call-waiting is offered to the
 * application, and the machine moves to WaitForIncomingResult. A disconnect flagged as pending is
 * held back behind the wait timer in WaitForLostSignalHo. Rings are forwarded only when no call is
 * active, and an off-hook emergency number switches to EmergencyDialState before the usual
 * forwarding.
 */
package com.teldavik.rw.rwtelephony.ho;

import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants;
import com.teldavik.rw.rwtelephony.RwTelephonyService;
import com.teldavik.rw.rwtelephony.ho.interop.CallManager;
import com.teldavik.rw.rwtelephony.ho.interop.CdmaCallWaitingNotification;
import com.teldavik.rw.rwtelephony.ho.interop.Connection;
import com.teldavik.rw.rwtelephony.ho.interop.Phone;

public class InitState extends HandoverStateMonitor.State {
    private static final String TAG = InitState.class.getSimpleName();

    /**
     * The pending-queue size is only logged; when this state is reached through finishHandover,
     * handlePendingCalls has already found the queue empty.
     */
    public InitState(HandoverStateMonitor monitor) {
        super(monitor);
        if (mMonitor.mPendingCallsQueue.size() > 0) {
            String msg = "Pending Calls : " + mMonitor.mPendingCallsQueue.size() + "; No pending calls should ever exist in InitState. Something went wrong!!";
            logv(msg);
        }
        else {
            logv("No pending calls");
        }
    }

    public String toString() {
        return InitState.class.getSimpleName();
    }

    public void onNewRingingConnection(Connection con) {
        logv("onNewRingingConnection()");
        mMonitor.sendSystemIncomingIntent(con);
        mMonitor.changeState(new WaitForIncomingResult(mMonitor, con));
    }

    /**
     * A pending disconnect is kept from the application: the 15 second timer starts and the
     * machine waits for a handover call. Any other disconnect gets the base handling, which
     * reports it.
     */
    public void onDisconnect(Connection con) {
        logv("onDisconnect()");
        if (con.isDisconnectPending()) {
            logv("Wifi signal lost, don't send this notification to application");
            mMonitor.startHOCallWaitTimer(con);
            mMonitor.changeState(new WaitForLostSignalHo(mMonitor));
        }
        else {
            super.onDisconnect(con);
        }
    }

    /**
     * A null notification cannot be mapped to a connection, so it is only forwarded through the
     * base handler.
     */
    public void onCdmaCallWaiting(CdmaCallWaitingNotification cw) {
        logv("onCdmaCallWaiting()");
        if (cw != null) {
            Connection con = mMonitor.getConnectionFromInfo(cw);
            mMonitor.sendSystemIncomingIntent(con, cw);
            mMonitor.changeState(new WaitForIncomingResult(mMonitor, con));
        }
        else {
            super.onCdmaCallWaiting(cw);
        }
    }

    @Override
    public void onIncomingRing(Phone phone) {
        // only forward the ring while no call is in progress
        if(CallManager.getState() == TelephonyManager.CALL_STATE_IDLE) {
            mMonitor.notifyIncomingRing(phone);
        }
    }

    /**
     * Every address in the foreground list is checked. Forwarding happens even if the lookup
     * throws, because any failure is logged and the base call follows the catch.
     */
    @Override
    public void onPreciseCallStateChanged(Phone phone) {
        // switch to emergency handling when an off-hook foreground call targets an emergency number
        try {
            if (phone.getState() == RwInteropConstants.PhoneState.OFFHOOK) {
                for (String address : RwTelephonyService.getAndroidTelephonyService().getRealForegroundAddressList()){
                    if (PhoneNumberUtils.isEmergencyNumber(address)) {
                        RwLog.w(TAG, "detected emergency call! switching to emergency call handling");
                        mMonitor.changeState(new EmergencyDialState(mMonitor));
                    }
                }
            }
        }
        catch (Throwable t) {
            RwLog.e(TAG, "unable to determine if call is an emergency number - not applying race condition fix", t);
        }
        super.onPreciseCallStateChanged(phone);
    }
}
