/*
 * Runs the post-call rating flow end to end under Robolectric. Phone-state broadcasts simulate a
 * call, the dialog of the RateCallScreen that starts is answered, and the resulting work intent is
 * run in RateService, a subclass of AbstractRateCallService. RateService records the posted data,
 * and whether the shared Wi-Fi lock was held, in static queues; a latch can hold it back so
 * further work queues up. setUp resets the core, grants phone-state permission, sets a device id,
 * declares the service with its post-data action, and initialises RepublicCore with the rate-call
 * screen enabled.
 */
package com.teldavik.rw.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.teldavik.rw.CoreTestSupport;
import com.teldavik.rw.RepublicCore;
import com.teldavik.rw.WakefulIntentService;
import com.teldavik.rw.util.CryptoUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RateCallScreenTest {
    private Application app;

    /** The app's rate-call service, as an app using the library declares it. */
    public static class RateService extends AbstractRateCallService {
        static final BlockingQueue<String> posted = new LinkedBlockingQueue<>();
        static final BlockingQueue<Boolean> wifiHeld = new LinkedBlockingQueue<>();
        /**
         * A count of zero lets work run at once; a test swaps in a count of one to hold the first
         * work back.
         */
        static CountDownLatch gate = new CountDownLatch(0);

        @Override
        protected void doWakefulWork(Intent intent) {
            try {
                // Waits at most 5 s on the latch. It then reads WakefulIntentService's private
                // static Wi-Fi lock by reflection while the work is still running.
                gate.await(5, TimeUnit.SECONDS);
                wifiHeld.add(((WifiManager.WifiLock) CoreTestSupport.get(WakefulIntentService.class, "sWifiLock")).isHeld());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // String.valueOf turns a missing extra into the text "null", because
            // LinkedBlockingQueue rejects null elements.
            posted.add(String.valueOf(intent.getStringExtra("data")));
        }
    }

    @Before
    public void setUp() throws Exception {
        app = CoreTestSupport.reset();
        // The queues and the latch are static, so each test starts with them empty and open.
        RateService.posted.clear();
        RateService.wifiHeld.clear();
        RateService.gate = new CountDownLatch(0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The posted user_id is expected to equal this device id.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("990000862471854");
        ComponentName cn = new ComponentName(app, RateService.class);
        // Declaring the service and its action filter is what lets the work intent started after
        // the rating name RateService, which the first test asserts.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForService(cn,
                new IntentFilter("com.teldavik.rw.analytics.AbstractRateCallService.ACTION_POST_DATA"));
        RepublicCore.Config c = new RepublicCore.ConfigBuilder(app).build();
        c.enableRateCallScreen = true;
        RepublicCore.init(c);
    }

    /** A call as the platform reports its phone states; returns the activity started after it. */
    private Intent call() throws Exception {
        // Off-hook followed by idle, one simulated minute apart, stands for a one-minute call.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        shadowOf(Looper.getMainLooper()).idle();
        // sInCall is read by reflection and polled for up to 2.5 s, so the clock is advanced only
        // after the off-hook state has been recorded.
        java.lang.reflect.Field inCall = RateCallScreen.Starter.class.getDeclaredField("sInCall");
        inCall.setAccessible(true);
        for (int i = 0; i < 50 && !inCall.getBoolean(null); i++) {
            Thread.sleep(50);
        }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = null;
        // Returns null if no activity starts within about 1 s, that is 20 tries at 50 ms.
        for (int i = 0; i < 20 && (started = shadowOf(app).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
        }
        return started;
    }

    /** After a call the rating screen asks, and the answer is posted to the rate-call service. */
    @Test
    public void ratingAfterCallIsPostedToService() throws Exception {
        // Opts into the pilot; noScreenOutsideThePilot shows that without this preference no
        // rating screen appears.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_pilot_participation", true).commit();
        Intent screen = call();
        assertNotNull(screen);
        assertEquals(RateCallScreen.class.getName(), screen.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, which shows the dialog read
        // back below.
        Robolectric.buildActivity(RateCallScreen.class, screen).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("How was the sound of your last call?", shadowOf(dialog).getMessage().toString());
        // The positive button is expected to produce a user_rating of 4 in the posted data.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(RateService.class.getName(), work.getComponent().getClassName());
        // Robolectric only records started services, so the captured intent is run by building the
        // service and calling startCommand.
        Robolectric.buildService(RateService.class, work).create().startCommand(0, 1);
        JSONObject data = new JSONObject(RateService.posted.poll(5, TimeUnit.SECONDS));
        assertEquals(4, data.getInt("user_rating"));
        assertEquals("990000862471854", data.getString("user_id"));
        // The expected digest is recomputed from the posted id and compared with the posted
        // digest.
        assertEquals(CryptoUtils.hmacSha1("UUZIRk9aQWNmMDpiU2FOaTJrckk1VE9cITQ5dTFpXA==",
                data.getString("id") + "-14"), data.getString("digest"));
        // The lock is released after the work finishes, so it is polled for up to 5 s before the
        // assertion.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        for (int i = 0; i < 50 && lock.isHeld(); i++) {
            Thread.sleep(100);
        }
        assertFalse("wake lock released after the work", lock.isHeld());
    }

    /** Work queued behind running work still runs with the shared Wi-Fi lock held. */
    @Test
    public void queuedWorkKeepsTheWifiLock() throws Exception {
        // The closed latch holds the first work inside doWakefulWork while the second start
        // command queues behind it.
        RateService.gate = new CountDownLatch(1);
        ServiceController<RateService> s = Robolectric.buildService(RateService.class,
                new Intent(app, RateService.class)).create();
        s.startCommand(0, 1);
        s.startCommand(0, 2);
        RateService.gate.countDown();
        // Each work item reads the lock, so two TRUE values mean the lock was still held when the
        // queued second work ran.
        assertEquals(Boolean.TRUE, RateService.wifiHeld.poll(5, TimeUnit.SECONDS));
        assertEquals("second work", Boolean.TRUE, RateService.wifiHeld.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void noScreenOutsideThePilot() throws Exception {
        // Without the pilot preference no activity starts and no work is queued.
        assertNull("call rating is disabled outside the pilot", call());
        assertNull("nothing to post without measurements or a rating", shadowOf(app).getNextStartedService());
    }
}
