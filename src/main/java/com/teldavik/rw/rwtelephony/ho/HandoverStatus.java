/*
 * Carries one handover result, as built by notifyHandoverCompleted and read by
 * notifyHandoverStatus: a status code plus the replaced connection and the one that took over.
 */
package com.teldavik.rw.rwtelephony.ho;

import com.teldavik.rw.rwtelephony.ho.interop.Connection;

public class HandoverStatus {
	public static final int HANDOVER_STARTED = 1;
	public static final int HANDOVER_SUCCESS = 2;
	public static final int HANDOVER_FAILURE = 3;
	
	public int mCurrentStatus;
	public Connection mOrigConnection;
	public Connection mHandoverConnection;
	
	
	public HandoverStatus(int p_status, Connection p_origConn, Connection p_handoverConn) {
		mCurrentStatus = p_status;
		mOrigConnection = p_origConn;
		mHandoverConnection = p_handoverConn;
	}
	
	/**
	 * Multi-line text for logs; the connections print through their own toString.
	 */
	public String toString() {
		String text = "Status : "+ mCurrentStatus + "\n";
		text += "Actual Connection : "+ mOrigConnection + "\n";
		text += "Handover Connection : "+ mHandoverConnection;
		return text;
	}
	
	
}
