package com.teldavik.rw.rwtelephony.ho;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants;
import com.teldavik.rw.rwtelephony.ho.interop.CallManager;
import com.teldavik.rw.rwtelephony.ho.interop.Connection;
import com.teldavik.rw.rwtelephony.ho.interop.Phone;

/**
 * The handover succeeds only when both events have happened, in either order: the old connection
 * (first) disconnects and the incoming connection (second) reaches the target state.
 */
public class HandoverInProgress extends HandoverStateMonitor.State {

  /**
   * Whether the disconnect of the original (old domain) connection is still awaited.
   */
  private boolean waitForDisconnect = true;

  /**
   * Whether the incoming handover connection has yet to reach the target handover state.
   */
  private boolean waitForTargetState = true;

  /**
   * The phone last updated on either side of the handover, notified again once the handover
   * completes.
   */
  private Phone mPhone = null;

  public HandoverInProgress(HandoverStateMonitor monitor) {
    super(monitor);
  }

  @Override
  public String toString() {
    return HandoverInProgress.class.getSimpleName();
  }

  @Override
  public void onNewRingingConnection(Connection con) {
    logv("onNewRingingConnection()");
    // Calls that ring mid-handover are queued and not forwarded.
    mMonitor.mPendingCallsQueue.add(con);
  }

  @Override
  public void onDisconnect(Connection con) {
    logv("onDisconnect()");

    // If the incoming connection drops, the handover fails. The old connection's disconnect is
    // forwarded only if it is dead too, so no live call is reported as gone.
    if (con.equals(mMonitor.mCurrentHOConnectionPair.second)) {
      logd("handover failed..");

      if (!mMonitor.mCurrentHOConnectionPair.first.isAlive()) {
        super.onDisconnect(mMonitor.mCurrentHOConnectionPair.first);
      }
      mMonitor.notifyHandoverCompleted(false);

    } else if (con.equals(mMonitor.mCurrentHOConnectionPair.first)) {
      logv("Disconnect received from old domain");
      waitForDisconnect = false;

      // If the target handover state has already been reached, the handover is complete.
      if (!waitForTargetState) {
        logd("Handover completed successfully..");

        mMonitor.switchHandoverConnection();

        // Finalize call state before notifying.
        CallManager.clearDisconnected();

        mMonitor.notifyHandoverCompleted(true);
        // This sends callback notification to new handover phone
        super.onPreciseCallStateChanged(con.getPhone());
        if (null != mPhone) {
          super.onPreciseCallStateChanged(mPhone);
        }
      // Otherwise forward the disconnect only if the incoming connection is gone too.
      } else {
        if (!mMonitor.mCurrentHOConnectionPair.second.isAlive()) {
          super.onDisconnect(con);
        }
      }

      // This phone is kept so it is notified again when completion is later detected from the
      // incoming side.
      mPhone = con.getPhone();
    } else {
      logv("call disconnected and was not in current handover pair");
      // A disconnect-pending connection outside the pair starts a wait timer instead of being
      // reported.
      if (con.isDisconnectPending()) {
        logv("Wifi signal lost, don't send this notification to application");
        mMonitor.startHOCallWaitTimer(con);
      } else {
        super.onDisconnect(con);
      }
    }
  }

  @Override
  public void onPreciseCallStateChanged(Phone phone) {
    logv("onPreciseCallStateChanged()");

    // This is checked first, so an all-idle update fails the handover even when it comes from the
    // incoming phone.
    if (mMonitor.allPhonesIdle()) {
      // No call remains on any phone; finalize and report the handover as failed.
      CallManager.clearDisconnected();
      mMonitor.notifyHandoverCompleted(false);

      super.onPreciseCallStateChanged(phone);
    }
    else if (mMonitor.mCurrentHOConnectionPair.second.getPhone().equals(phone)) {
      if (phone.getState() == RwInteropConstants.PhoneState.OFFHOOK) {
        CallManager.setAudioMode();

        // Final handover state is confirmed only from the incoming handover phone.
        if (mMonitor.getTargetState() ==
                mMonitor.mCurrentHOConnectionPair.second.getState()
                || (RwInteropConstants.State.ACTIVE == mMonitor.mCurrentHOConnectionPair.second.getState()
                    && (!phone.isVoipPhone()
                    || RwInteropConstants.State.ALERTING == mMonitor.getTargetState()))) {
          // Target is reached when the incoming state equals the target. It is also reached when
          // the incoming state is ACTIVE and either the phone is not VoIP or the target is ALERTING.
          waitForTargetState = false;
          if (!waitForDisconnect) {
            logd("Handover completed successfully..");

            mMonitor.switchHandoverConnection();

            // Finalize call state before notifying.
            CallManager.clearDisconnected();

            mMonitor.notifyHandoverCompleted(true);
            // This sends callback notification to new handover phone.
            super.onPreciseCallStateChanged(phone);
            if (null != mPhone) {
              super.onPreciseCallStateChanged(mPhone);
            }
          } else {
            logv("call changed on incoming handover phone, but still waiting for " +
                    "original disconnect");
          }

          // This is updated even after completion, mirroring the disconnect path.
          mPhone = phone;
        } else {
          logv("call changed on incoming handover phone, but holding state was not consistent");
          // Only a swap between ACTIVE and HOLDING is corrected by switching holding and active.
          // Other mismatches wait for a later update. Exceptions are logged and then ignored.
          if ((RwInteropConstants.State.ACTIVE == mMonitor.getTargetState()
                  && RwInteropConstants.State.HOLDING == mMonitor.mCurrentHOConnectionPair.second.getState())
                  || (RwInteropConstants.State.HOLDING == mMonitor.getTargetState()
                  && RwInteropConstants.State.ACTIVE == mMonitor.mCurrentHOConnectionPair.second.getState())) {
            try {
              logd("Calling switchHoldingAndActive() to achieve target handover state : " +
                      mMonitor.getTargetState());
              phone.switchHoldingAndActive();
            } catch (Exception e) {
              RwLog.e("HandoverStateMonitor", "Call state exception caught : ", e);
            }
          }
        }
      } else if (phone.getState() == RwInteropConstants.PhoneState.IDLE) {
        // Incoming handover phone went idle; report the handover as failed.
        CallManager.clearDisconnected();  // finalize call state so notification is accurate
        mMonitor.notifyHandoverCompleted(false);

        super.onPreciseCallStateChanged(phone);
      } else {
        logv("call changed on incoming handover phone, but state was not correct");
      }
    }
  }
}
