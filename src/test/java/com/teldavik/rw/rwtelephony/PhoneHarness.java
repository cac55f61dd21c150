package com.teldavik.rw.rwtelephony;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.phone.RwPhoneProcess;
import com.teldavik.rw.internal.telephony.interop.phone.ConnectionInterop;
import com.teldavik.rw.internal.telephony.interop.phone.IPhone;
import com.teldavik.rw.sip.Sipp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone as the phone process runs it: SIPp on the settings document's SIP port, the phone
 * process stand-in bound to RwTelephonyService, its phone registered.
 */
public class PhoneHarness implements AutoCloseable {
    public final TestRwTelephonyApplication app =
            (TestRwTelephonyApplication) RuntimeEnvironment.getApplication();
    public final RwPhoneProcess process = new RwPhoneProcess();
    public IPhone phone;
    /** The far end's media address in SIPp's SDP: what the phone sends there arrives here. */
    public final DatagramSocket media;
    private Sipp mSipp;

    public PhoneHarness() throws Exception {
        media = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        media.setSoTimeout(5000);
    }

    /** Runs one scenario of stubs/sipp on the SIP port, until it ends or close(). */
    public PhoneHarness sipp(String scenario, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("-timeout", "30s",
                "-key", "mport", "" + media.getLocalPort()));
        all.addAll(Arrays.asList(args));
        mSipp = new Sipp(app.sipPort, scenario, all.toArray(new String[0]));
        return this;
    }

    /** The phone process binds RwTelephonyService and registers its phone. */
    public IPhone bind() throws Exception {
        // a device up for a minute: the dial throttle measures from boot
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        ComponentName cn = new ComponentName(app, RwTelephonyService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(cn.getPackageName(), cn.getClassName()), cn,
                Robolectric.buildService(RwTelephonyService.class).create().get().onBind(new Intent()));
        assertTrue(process.bind(app));
        await("phone bound", () -> process.phone != null);
        return phone = process.phone;
    }

    /** bind(), then waits for the registration with SIPp. */
    public IPhone register() throws Exception {
        bind();
        await("in service", () -> {
            try {
                return phone.isInService();
            } catch (Exception e) {
                return false;
            }
        });
        return phone;
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The exit code of SIPp once its calls are done (-m), waiting at most 10 s. */
    public int sippExit() throws Exception {
        return mSipp.waitFor(10000);
    }

    public String sippOutput() throws Exception {
        return mSipp.output();
    }

    @Override
    public void close() throws Exception {
        // a call left up would keep its audio group running into later tests
        List<ConnectionInterop> calls = phone == null ? null : phone.getConnections();
        for (int i = 0; calls != null && i < calls.size(); i++) {
            phone.hangupConnection(calls.get(i).mId);
        }
        media.close();
        if (mSipp != null) {
            mSipp.close();
        }
    }
}
