/*
 * Handover state used while an emergency call is dialed. It forwards precise call-state changes to
 * the monitor except while the phone is idle. On a disconnect, it runs the inherited handling and
 * then returns the monitor to a fresh InitState.
 */
package com.teldavik.rw.rwtelephony.ho;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants;
import com.teldavik.rw.rwtelephony.RwTelephonyUtils;
import com.teldavik.rw.rwtelephony.ho.interop.Connection;
import com.teldavik.rw.rwtelephony.ho.interop.Phone;

/**
 * State used while an emergency call is being dialed.
 */
public class EmergencyDialState extends InitState {
  private static final String TAG = EmergencyDialState.class.getSimpleName();

  public EmergencyDialState(HandoverStateMonitor monitor) {
    super(monitor);
  }

  @Override
  public void onPreciseCallStateChanged(Phone phone) {
    int callState = phone.getState();
    RwLog.i(TAG, "onPreciseCallStateChanged(" +
            RwTelephonyUtils.phoneStateToString(callState) + ")");

    if (phone.getState() == RwInteropConstants.PhoneState.IDLE) {
      RwLog.i(TAG, "not forwarding PRECISE_CALL_STATE_CHANGED while phone is idle to avoid " +
              "UI getting out of state");
      return;
    }

    mMonitor.notifyPreciseCallStateChanged(phone);
  }

  @Override
  public void onDisconnect(Connection con) {
    super.onDisconnect(con);
    // The state changes only after the inherited disconnect handling has run.
    mMonitor.changeState(new InitState(mMonitor));
  }
}
