/*
 * Waits while a call's disconnect is held as pending, the case logged as a lost Wi-Fi signal, and
 * starts the monitor's wait timer for that call instead of reporting it. The handover finishes
 * when the timer expires or when a disconnect that is not pending arrives. A new ringing
 * connection is announced with the system incoming intent and moves the monitor to
 * WaitForIncomingResult for it.
 */
package com.teldavik.rw.rwtelephony.ho;

import com.teldavik.rw.rwtelephony.ho.interop.Connection;
import com.teldavik.rw.rwtelephony.ho.interop.Phone;

public class WaitForLostSignalHo extends HandoverStateMonitor.State {

    public WaitForLostSignalHo(HandoverStateMonitor handoverStateMonitor) {
        super(handoverStateMonitor);
    }

    @Override
    public String toString() {
        return WaitForLostSignalHo.class.getSimpleName();
    }

    @Override
    public void onDisconnect(Connection c) {

        if (c.isDisconnectPending()) {
            logv("Wifi signal lost, don't send this notification to application");
            mMonitor.startHOCallWaitTimer(c);
        } else {
            super.onDisconnect(c);
            mMonitor.finishHandover();
        }
    }

    @Override
    public void onWaitForHoCallTimerExpired(Connection conn) {
        if (conn.isDisconnectPending()) {
            conn.resetPendingDisconnect();
        }
        mMonitor.finishHandover();
    }

    @Override
    public void onPreciseCallStateChanged(Phone phone) {

    }

    @Override
    public void onNewRingingConnection(Connection c) {
        logv("onNewRingingConnection()");
        mMonitor.sendSystemIncomingIntent(c);
        mMonitor.changeState(new WaitForIncomingResult(mMonitor, c));
    }
}
