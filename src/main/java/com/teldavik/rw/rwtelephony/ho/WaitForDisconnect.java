/*
 * Waits for one rejected connection to disconnect, queuing any new ringing call meanwhile. That
 * disconnect, or all phones going idle, ends the wait through finishHandover.
 */
package com.teldavik.rw.rwtelephony.ho;

import com.teldavik.rw.rwtelephony.ho.interop.CallManager;
import com.teldavik.rw.rwtelephony.ho.interop.Connection;
import com.teldavik.rw.rwtelephony.ho.interop.Phone;

public class WaitForDisconnect extends HandoverStateMonitor.State{
    private Connection mDisconnectedConnection;

    public WaitForDisconnect(HandoverStateMonitor monitor, Connection con) {
        super(monitor);
        mDisconnectedConnection = con;
    }

    @Override
    public String toString() {
        return WaitForDisconnect.class.getSimpleName();
    }

    @Override
    public void onNewRingingConnection(Connection con) {
        logv("onNewRingingConnection()");
        mMonitor.mPendingCallsQueue.add(con);
    }

    /**
     * Connections are compared with equals. Other lost-signal disconnects start their timer but
     * leave the machine in this state.
     */
    public void onDisconnect(Connection con) {
        if (con.equals(mDisconnectedConnection)) {
            // the rejected call has disconnected; move on to the next state
            logv("Disconnect received for rejected call..");
            mMonitor.finishHandover();
            CallManager.clearDisconnected();

		} else {
			if(con.isDisconnectPending()) {
			    logv("Wifi signal lost, don't send this notification to application");
			    mMonitor.startHOCallWaitTimer(con);
			}
			else {
            	super.onDisconnect(con);
			}
		}
	}

    /**
     * While any phone is still busy, the change is not forwarded at all; it is forwarded only
     * after finishHandover has chosen the next state.
     */
    public void onPreciseCallStateChanged(Phone phone) {
        logv("onPreciseCallStateChanged()");
        if(mMonitor.allPhonesIdle()){
            mMonitor.finishHandover();
            super.onPreciseCallStateChanged(phone);
        }
        else{
            logv("Phone is not completely idle..");
        }
    }
}
