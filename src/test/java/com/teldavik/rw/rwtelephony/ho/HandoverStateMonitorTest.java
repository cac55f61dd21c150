/*
 * Drives the handover monitor through IHandoverMonitor as the phone process does, with a CallTable
 * as the phone process's telephony service and proxy controller. The table records each call it
 * gets in table.events. IncomingCallProcessor's CallService is bound and its
 * SystemIncomingCallReceiver registered, which gives two routes for asking the carrier app about a
 * ringing call. The binder route is used by default. The ordered broadcast route is used once
 * carrierAppBefore21 installs an older version. Verdicts are steered through
 * IncomingCallProcessor's static fields and recorded in sAsked, and tearDown resets all of these.
 * The cases cover presentation, rejection, queuing, Wi-Fi-to-cell handover, a withheld lost-signal
 * disconnect, an emergency call and CDMA call waiting.
 */
package com.teldavik.rw.rwtelephony.ho;

import static com.android.phone.CallTable.CDMA;
import static com.android.phone.CallTable.GSM;
import static com.android.phone.CallTable.VOIP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.phone.CallTable;
import com.teldavik.rw.horseshoe.IncomingCallProcessor;
import com.teldavik.rw.internal.telephony.interop.IRwTelephonyService;
import com.teldavik.rw.internal.telephony.interop.RwInteropConstants.State;
import com.teldavik.rw.internal.telephony.interop.cookie.CallWaitingCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.ConnectionCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.PhoneCookie;
import com.teldavik.rw.internal.telephony.interop.proxy.IHandoverMonitor;
import com.teldavik.rw.rwtelephony.RwTelephonyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The handover monitor driven through its binder as the phone process drives it. */
@RunWith(RobolectricTestRunner.class)
public class HandoverStateMonitorTest {
    private static final String A = "+15551230001", B = "+15551230002";

    private Application app;
    private CallTable table;
    private IHandoverMonitor monitor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.teldavik.rw.RW_APP_PERMISSION");
        // bindService to the carrier's CallService gets this in-process binder: the route for
        // carrier apps at 2.1 and later.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.teldavik.rw",
                "com.teldavik.rw.horseshoe.IncomingCallProcessor$CallService"),
                new IncomingCallProcessor.CallService().onBind(null));
        // The receiver for the ordered broadcast route that older carrier apps use.
        app.registerReceiver(new IncomingCallProcessor.SystemIncomingCallReceiver(),
                new IntentFilter("com.teldavik.rw.NEW_SYSTEM_INCOMING_CALL"));
        IRwTelephonyService rw = IRwTelephonyService.Stub.asInterface(
                Robolectric.buildService(RwTelephonyService.class).create().get().onBind(null));
        table = new CallTable(null);
        // The telephony service and proxy controller are set before the monitor is fetched, so the
        // monitor acts on this table.
        rw.setAndroidTelephonyService(table.telephonyService);
        rw.setProxyController(table.proxyController);
        monitor = rw.getHandoverMonitor();
    }

    @After
    public void tearDown() {
        IncomingCallProcessor.sBlocked.clear();
        // -1 is the value restored after each test; voipCallIsHungUpWithTheSipCode sets it to 486.
        IncomingCallProcessor.sVoipBusyCode = -1;
        IncomingCallProcessor.sAsked.clear();
    }

    /** The carrier app older than 2.1: verdicts come as the ordered broadcast's result. */
    private void carrierAppBefore21() {
        PackageInfo carrier = new PackageInfo();
        carrier.packageName = "com.teldavik.rw";
        carrier.versionName = "2.0.0.0";
        shadowOf(app.getPackageManager()).installPackage(carrier);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds the call to the table as INCOMING before notifying the monitor, so the monitor finds it
     * when it looks it up.
     */
    private ConnectionCookie ring(int phone, String address) throws Exception {
        ConnectionCookie c = table.add(phone, address, State.INCOMING);
        monitor.onNewRingingConnection(c);
        return c;
    }

    /**
     * The four events, in order, that the table records when a ringing call is shown to the app;
     * the 0 in phoneState goes with a ringing call.
     */
    private List<String> presented(ConnectionCookie c, int phone, String address) {
        return Arrays.asList("newRingingConnection " + c.getCookie(), "incomingRing " + phone,
                "phoneState 0 " + address, "preciseCallStateChanged " + phone);
    }

    @Test
    public void ringingCallIsPresentedThroughEitherRoute() throws Exception {
        // With the default carrier version, the binder route is used and no ordered broadcast is
        // sent.
        ConnectionCookie c = ring(VOIP, A);
        idle();
        assertEquals(presented(c, VOIP, A), table.events);
        assertEquals(0, systemIncomingBroadcasts());

        table.events.clear();
        carrierAppBefore21();
        c = ring(GSM, B);
        idle();
        assertEquals(presented(c, GSM, B), table.events);
        assertEquals(1, systemIncomingBroadcasts());
        // Each of the two rings was asked once, the first through the binder and the second
        // through the broadcast.
        assertEquals(2, IncomingCallProcessor.sAsked.size());
    }

    @Test
    public void failedBindPresentsTheCallAndLeavesNothingToAskLater() throws Exception {
        ComponentName carrier = new ComponentName("com.teldavik.rw",
                "com.teldavik.rw.horseshoe.IncomingCallProcessor$CallService");
        // The static connection is taken by reflection, so the test can report the carrier service
        // as gone and later as back.
        ServiceConnection aidl = ReflectionHelpers.getStaticField(
                WaitForIncomingResult.AidlProcessor.class, "sServiceConnection");
        aidl.onServiceDisconnected(carrier);
        // With the component unbindable, the attempt to bind again fails, and the ring must still
        // be presented.
        shadowOf(app).declareComponentUnbindable(carrier);
        ConnectionCookie first = ring(VOIP, A);
        idle();
        assertEquals(presented(first, VOIP, A), table.events);

        // the carrier app is reachable again: the next ring is decided alone, at once
        table.events.clear();
        aidl.onServiceConnected(carrier, new IncomingCallProcessor.CallService().onBind(null));
        ConnectionCookie second = ring(VOIP, B);
        idle();
        assertEquals(presented(second, VOIP, B), table.events);
        // Only the second ring was asked, so the first ring's failed ask was not kept to retry
        // later.
        assertEquals(1, IncomingCallProcessor.sAsked.size());
    }

    /** The ordered broadcasts sent so far (the route of carrier apps before 2.1). */
    private long systemIncomingBroadcasts() {
        // Counts the broadcasts with this action sent so far.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.teldavik.rw.NEW_SYSTEM_INCOMING_CALL".equals(i.getAction())).count();
    }

    @Test
    public void rejectedCallIsHungUpAndItsDisconnectKeptFromTheApp() throws Exception {
        carrierAppBefore21();
        // A is blocked, so the carrier app's verdict on A is reject.
        IncomingCallProcessor.sBlocked.add(A);
        ConnectionCookie c = ring(GSM, A);
        idle();
        assertEquals(State.DISCONNECTED, table.get(c).state);
        // The rejected call ends up DISCONNECTED with hangup code -1.
        assertEquals(-1, table.get(c).hangupCode);

        // The later disconnect report is consumed: the call leaves the table, and the app gets no
        // event.
        monitor.onDisconnect(c);
        idle();
        assertEquals(null, table.get(c));
        assertTrue(table.events.isEmpty());
    }

    @Test
    public void voipCallIsHungUpWithTheSipCode() throws Exception {
        // With a VOIP call already active on A, a second VOIP ring is refused with SIP 486, and no
        // event shows it was ever presented.
        IncomingCallProcessor.sVoipBusyCode = 486;
        table.add(VOIP, A, State.ACTIVE);
        ConnectionCookie c = ring(VOIP, B);
        idle();
        assertEquals(486, table.get(c).hangupCode);
        assertTrue(table.events.isEmpty());
    }

    @Test
    public void secondRingWaitsForTheFirstAndListedCallsAreHungUpAfterTheQueueDrains() throws Exception {
        ConnectionCookie held = table.add(VOIP, A, State.HOLDING);
        // Both rings arrive before the looper runs, so the second one waits in the queue behind
        // the first.
        ConnectionCookie first = ring(GSM, A);
        ConnectionCookie second = ring(GSM, B);
        idle();

        List<String> expected = new ArrayList<String>(presented(first, GSM, A));
        expected.addAll(presented(second, GSM, B));
        assertEquals(expected, table.events);
        // the held call was still up when the queued ring was offered, and hung up after
        assertEquals(Arrays.asList(A), Arrays.asList(IncomingCallProcessor.sAsked.get(1)
                .getStringArray("com.android.phone.EXTRA_ACTIVE_BG_CALL_ADDRESSES")));
        // It was hung up once the queue had drained.
        assertEquals(State.DISCONNECTED, table.get(held).state);
    }

    /** A VoIP call on A; A rings on the cell phone: the handover is started. */
    private ConnectionCookie[] startWifiToCellHandover() throws Exception {
        // An active VOIP call on A, then a cell ring from the same A, starts a Wi-Fi-to-cell
        // handover. The Wi-Fi leg gets hangup code 380, and the cell leg becomes ACTIVE without
        // the user answering.
        ConnectionCookie wifi = table.add(VOIP, A, State.ACTIVE);
        ConnectionCookie cell = ring(GSM, A);
        idle();
        assertTrue(monitor.isHandoverInProgress());
        assertEquals(380, table.get(wifi).hangupCode);
        assertEquals(State.ACTIVE, table.get(cell).state);
        return new ConnectionCookie[]{wifi, cell};
    }

    private Intent handoverCompleted() {
        // Fails unless the last broadcast is the handover completion, which is then returned for
        // its status extra.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(HandoverStateMonitor.ACTION_VOIP_HANDOVER_COMPLETED, last.getAction());
        return last;
    }

    @Test
    public void handoverByAutoAnswerEndsTheActiveCallAndCompletes() throws Exception {
        ConnectionCookie[] legs = startWifiToCellHandover();
        // The Wi-Fi leg ends, then the GSM phone's state change lets the monitor complete the
        // handover.
        monitor.onDisconnect(legs[0]);
        monitor.onPreciseCallStateChanged(new PhoneCookie(GSM));
        idle();

        assertFalse(monitor.isHandoverInProgress());
        assertTrue(handoverCompleted().getBooleanExtra(HandoverStateMonitor.EXTRA_HANDOVER_STATUS_SUCCESS, false));
        // The legs are associated, the audio mode is set, and the old leg is switched over. State
        // changes then go out for the GSM phone and the VOIP phone, in that order.
        assertEquals(Arrays.asList("associate " + legs[0].getCookie() + " " + legs[1].getCookie(),
                "setAudioMode", "switchHandover " + legs[0].getCookie(),
                "preciseCallStateChanged " + GSM, "preciseCallStateChanged " + VOIP), table.events);
        assertEquals(null, table.get(legs[0]));
    }

    @Test
    public void handoverFailsWhenTheNewCallDrops() throws Exception {
        ConnectionCookie[] legs = startWifiToCellHandover();
        // The cell leg is dropped in the table before the monitor hears of its disconnect.
        table.drop(legs[1], false);
        monitor.onDisconnect(legs[1]);
        idle();

        assertFalse(monitor.isHandoverInProgress());
        assertFalse(handoverCompleted().getBooleanExtra(HandoverStateMonitor.EXTRA_HANDOVER_STATUS_SUCCESS, true));
        // On failure the old Wi-Fi leg is disconnected too, and phone state 1 is reported.
        assertEquals(Arrays.asList("associate " + legs[0].getCookie() + " " + legs[1].getCookie(),
                "disconnect " + legs[0].getCookie(), "phoneState 1 "), table.events);
    }

    @Test
    public void lostSignalDisconnectIsWithheldFor15Seconds() throws Exception {
        ConnectionCookie c = table.add(VOIP, A, State.ACTIVE);
        table.drop(c, true);
        monitor.onDisconnect(c);
        // At 14.9 seconds the disconnect is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertTrue(table.get(c).disconnectPending);

        // 100 ms more makes 15.0 seconds; the pending flag clears, and still no event has gone
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(table.get(c).disconnectPending);
        assertTrue(table.events.isEmpty());
        // the phone process reports the call gone for good
        monitor.onDisconnect(c);
        idle();
        assertEquals(Arrays.asList("disconnect " + c.getCookie(), "phoneState 1 "), table.events);
    }

    @Test
    public void emergencyCallKeepsItsIdleStateFromTheApp() throws Exception {
        // A DIALING call to 911, which the first state change below puts the monitor into its
        // emergency dial handling for.
        ConnectionCookie c = table.add(GSM, "911", State.DIALING);
        monitor.onPreciseCallStateChanged(new PhoneCookie(GSM));
        idle();
        table.drop(c, false);
        monitor.onPreciseCallStateChanged(new PhoneCookie(GSM));
        monitor.onDisconnect(c);
        monitor.onPreciseCallStateChanged(new PhoneCookie(GSM));
        idle();
        // EmergencyDialState holds back the idle change; back in InitState the next one goes out
        assertEquals(Arrays.asList("preciseCallStateChanged " + GSM, "disconnect " + c.getCookie(),
                "phoneState 1 ", "preciseCallStateChanged " + GSM, "phoneState 1 "), table.events);
    }

    @Test
    public void cdmaCallWaitingIsPresentedAsCallWaiting() throws Exception {
        // A CDMA call is already active on A when B's call-waiting notice arrives.
        table.add(CDMA, A, State.ACTIVE);
        CallWaitingCookie cw = table.callWaiting(B);
        monitor.onCdmaCallWaiting(cw);
        idle();
        // Presented like a ring, but with a callWaiting event first and CDMA as the phone type.
        assertEquals(Arrays.asList("callWaiting " + cw.getCookie(), "incomingRing " + CDMA,
                "phoneState 0 " + B, "preciseCallStateChanged " + CDMA), table.events);
    }
}
