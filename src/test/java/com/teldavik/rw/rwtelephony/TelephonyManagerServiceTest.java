/*
 * Checks that TelephonyManagerService answers call-type and address queries from the phone
 * process's calls, here a CallTable. RwTelephonyService is created first and given the table's
 * telephony service. The manager service is then built, and every answer it gives reflects what is
 * in the table at the moment of the query. The test also switches the table to legacy mode to show
 * how the address lists change.
 */
package com.teldavik.rw.rwtelephony;

import static com.android.phone.CallTable.GSM;
import static com.android.phone.CallTable.VOIP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.android.phone.CallTable;
import com.teldavik.rw.internal.telephony.interop.IRwTelephonyService;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.State;
import com.teldavik.rw.internal.telephony.interop.cookie.ConnectionCookie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** IRwTelephonyManager answers from the phone process's calls. */
@RunWith(RobolectricTestRunner.class)
public class TelephonyManagerServiceTest {

    @Test
    public void answersFromThePhoneProcessAndFallsBackToItsShownAddresses() throws Exception {
        CallTable table = new CallTable(null);
        // This has to happen before the queries, so that the manager's answers come from this
        // table.
        IRwTelephonyService.Stub.asInterface(Robolectric.buildService(RwTelephonyService.class)
                .create().get().onBind(null)).setAndroidTelephonyService(table.telephonyService);
        IRwTelephonyManager manager = IRwTelephonyManager.Stub.asInterface(
                Robolectric.buildService(TelephonyManagerService.class).create().get().onBind(null));
        // One call in each state, so foreground, background and ringing each map to exactly one
        // call: the active VOIP one, the held GSM one and the incoming GSM one.
        ConnectionCookie wifi = table.add(VOIP, "+15551230001", State.ACTIVE);
        ConnectionCookie held = table.add(GSM, "+15551230002", State.HOLDING);
        table.add(GSM, "+15551230003", State.INCOMING);
        // The device type is set on its own, apart from the calls, and is reported as GSM even
        // though the foreground call is VOIP.
        table.deviceType = GSM;

        assertEquals(VOIP, manager.getForegroundCallPhoneType());
        assertEquals(GSM, manager.getBackgroundCallPhoneType());
        assertEquals(GSM, manager.getRingingCallPhoneType());
        assertEquals(GSM, manager.getDeviceType());
        // the held cell call was handed over to the Wi-Fi one, which now shows its number
        table.proxyController.associateHandoverConnection(held, wifi);
        assertArrayEquals(new String[]{"+15551230001"}, manager.getForegroundAddressList());
        assertArrayEquals(new String[]{"+15551230002"}, manager.getBackgroundAddressList());

        // With legacy set, the foreground list shows the held call's number, +15551230002, just as
        // the background list does.
        table.legacy = true;
        assertArrayEquals(new String[]{"+15551230002"}, manager.getForegroundAddressList());
        assertArrayEquals(new String[]{"+15551230002"}, manager.getBackgroundAddressList());
    }
}
