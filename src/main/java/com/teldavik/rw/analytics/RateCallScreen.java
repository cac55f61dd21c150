/*
 * Shows a post-call good/bad prompt and posts a JSON report that pairs the user's answer with
 * measured Wi‑Fi quality. The Starter receiver watches phone-state broadcasts and times each call
 * from off-hook to idle. It then asks showCallRatingActivity whether to open the screen, and if
 * not, it posts a report with no user rating at once. The screen takes over the static quality,
 * BSSID and cellular-call values in onCreate and shows RatingDialog. A rating then arrives from a
 * button, a touch or the 10-second timer and goes through recordRating into recordRatingImpl,
 * which builds and posts the report.
 */
package com.teldavik.rw.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Window;

import com.teldavik.rw.Common;
import com.teldavik.rw.LocalBroadcastReceiver;
import com.teldavik.rw.RwLog;
import com.teldavik.rw.WifiQuality;
import com.teldavik.rw.WifiQuality.Quality;
import com.teldavik.rw.auth.AccountPreferences;
import com.teldavik.rw.lib.R;
import com.teldavik.rw.tag.RwTagManager;
import com.teldavik.rw.util.CryptoUtils;
import com.teldavik.rw.wifi.RwWifiManager;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RateCallScreen extends FragmentActivity {
    private static final String TAG = RateCallScreen.class.getSimpleName();

    /**
     * Static hand-off slots read by the next screen instance or by Starter; onCreate moves them
     * into the instance fields and nulls them, so a later call cannot pick up stale values.
     */
    private static WifiQuality sQuality;
    private static String sBssid;
    private static String sP19CellCall; // whether the call went over the cellular network;
                                        // empty is treated as "unknown"
    private WifiQuality mQuality;
    private String mBssid;
    private String mP19CellCall;

    /**
     * Closes the screen after 10 s and records UNKNOWN if nothing was chosen; it ticks every 500
     * ms, but onTick does nothing.
     */
    private CountDownTimer mPreRateTimer = new FinishTimer(10 * 1000, 500); // 10s
    /**
     * Started only after a rating is recorded, so the screen closes 0.5 s later.
     */
    private CountDownTimer mPostRateTimer = new FinishTimer(500, 100); // 0.5s
    /**
     * Set by recordRating; the timer and touch paths check it so they don't record a second
     * UNKNOWN after a real answer.
     */
    private boolean mRecorded = false;

    /**
     * Decides whether to prompt and advances the persisted "rc_counter". Pilot participants are
     * prompted on every call; otherwise the account flag must be on. The frequency N then prompts
     * on every Nth call: with N=3 and the counter starting at 0, calls 1, 4 and 7 pass (counter %
     * 3 == 0) while the counter climbs. An N of 0 or less never prompts and resets the counter to
     * 0.
     */
    private static boolean showCallRatingActivity(Context context, long callDuration) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enablePilot = sharedPref.getBoolean(
                context.getString(R.string.enable_pilot_participation), false);
        AccountPreferences prefs = new AccountPreferences(context);
        if (enablePilot) {
            RwLog.i("republic", "User is participating in pilot program. "
                    + "Call rating shown for all calls");
            return true;
        } else if (!prefs.getCallRatingEnabled()) {
            return false;
        }

        // pilot mode is off, so check the rating frequency setting
        String defaultVal = context.getResources()
                .getString(R.string.rc_frequency_default);
        // The frequency is stored as a string, so parseInt throws NumberFormatException on
        // non-numeric text.
        int value = Integer.parseInt(sharedPref.getString(
                "pref_rc_frequency", defaultVal));

        int counter = sharedPref.getInt("rc_counter", 0);
        boolean rval = false;

        if (value > 0) {
            rval = (counter % value == 0);
            counter++;
        } else {
            counter = 0;
        }

        // Abort showing the dialog if call duration is between 0 and 10 seconds
        if ((callDuration >= 0) && (callDuration < 10 * 1000)) {
            if (rval) {
                RwLog.i("republic", "Call duration was only " + callDuration/1000 +
                        " seconds (10 sec threshold), so we're not showing the call "
                        + "rating screen");
            }
            rval = false;
        } else {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("rc_counter", counter);
            editor.commit();
        }
        return rval;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is added, so this comes before the
        // dialog is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Takes ownership of the pending values, so each call's data is reported at most once
        // through this screen.
        mQuality = sQuality;
        sQuality = null;

        mBssid = sBssid;
        sBssid = null;

        mP19CellCall = sP19CellCall;
        sP19CellCall = null;

        FragmentManager manager = getSupportFragmentManager();
        DialogFragment dialog = new RatingDialog();
        dialog.show(manager, "call_rating");

        // Starts the 10-second fallback; a button press cancels it in recordRating.
        mPreRateTimer.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        RwTagManager.trackAppView(RateCallScreen.class.getCanonicalName());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A closed screen records nothing more and finishes nothing more.
        mPreRateTimer.cancel();
        mPostRateTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaves without recording anything: onDestroy cancels the timers.
        finish();

        RwTagManager.trackEvent("rate_action", "button_press", "back_button");
    }

    /**
     * Cancels the fallback, starts the short close timer, and reports from the instance copies
     * taken in onCreate.
     */
    private void recordRating(Quality rating) {
        mRecorded = true;
        mPreRateTimer.cancel();
        mPostRateTimer.start();

        recordRatingImpl(getBaseContext(), rating.getRating(), mQuality, mBssid, mP19CellCall);
    }

    /**
     * Builds and posts one report. A rating below 0 means the user gave none (Starter passes -1);
     * if there is also no quality sample, nothing is sent.
     */
    private static void recordRatingImpl(Context ctx, float rating, WifiQuality quality,
            String bssId, String p19CellCall) {
        if (quality == null && rating < 0.f) {
            RwLog.d(TAG, "No data worth saving for the call rating");
            return;
        }
        JSONObject object = new JSONObject();

        try {
            TelephonyManager tm = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // A null or empty BSSID is sent as an empty string; otherwise only its MD5 digest goes
            // into the report, not the raw BSSID.
            String bssidMd5 = TextUtils.isEmpty(bssId) ? "" : CryptoUtils.md5(bssId);
            // A fresh random id for each report; it also feeds the digest.
            String id = UUID.randomUUID().toString();

            // Example: if Wi‑Fi is disabled, has no connection info, or its supplicant is in one
            // of the listed idle or disconnected states, the result is "true". A connected
            // supplicant leaves "unknown", and any other incoming value passes through unchanged.
            if (TextUtils.isEmpty(p19CellCall)) {
                p19CellCall = "unknown";
            }
            if (p19CellCall.equals("unknown")) {
                WifiManager mWifiMan = (WifiManager)ctx.getSystemService(
                        Context.WIFI_SERVICE);
                if (mWifiMan.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    p19CellCall = "true";
                } else {
                    WifiInfo wi = RwWifiManager.getWifiConnectionInfo(ctx);
                    if (wi == null) {
                        p19CellCall = "true";
                    } else {
                        switch (wi.getSupplicantState()) {
                            case DISCONNECTED:
                            case DORMANT:
                            case INACTIVE:
                            case INVALID:
                            case UNINITIALIZED:
                                p19CellCall = "true";
                            default:
                                break;
                        }
                    }
                }
            }

            // -1 marks each metric as absent; the values stay -1 when quality is null.
            int autoRating = -1;
            int latency = -1;
            int loss = -1;
            double jitter = -1;
            int signal = -1;
            int linkSpeed = -1;
            int scoredLatency = -1;
            int scoredLoss = -1;
            int scoredJitter = -1;
            int scoredSignal = -1;
            int scoredLinkSpeed = -1;

            if (quality != null) {
                autoRating = quality.getQuality(ctx).getRating();
                latency = (int) quality.latency;
                loss = (int) quality.loss;
                jitter = quality.jitter;
                signal = (int) quality.signal;
                linkSpeed = (int) quality.linkSpeed;
                scoredLatency = WifiQuality.scoreLatency(quality.latency);
                scoredLoss = WifiQuality.scoreLoss(quality.loss);
                scoredJitter = WifiQuality.scoreJitter(quality.jitter);
                scoredSignal = WifiQuality.scoreSignal(quality.signal);
                scoredLinkSpeed = WifiQuality.scoreLinkSpeed(quality.linkSpeed);
            }

            // The user rating is truncated to int, so -1.0 becomes -1; the digest binds id, auto
            // rating and user rating together.
            object.put("digest", makeDigest(id, autoRating, (int) rating));
            object.put("user_id_type", "device_id");
            object.put("user_id", tm.getDeviceId());
            object.put("id", id);
            object.put("auto_rating", autoRating);
            object.put("user_rating", (int) rating);
            object.put("p19_cell_call", p19CellCall);
            object.put("latency", latency);
            object.put("latency_score", scoredLatency);
            object.put("loss", loss);
            object.put("loss_score", scoredLoss);
            object.put("jitter", jitter);
            object.put("jitter_score", scoredJitter);
            object.put("signal", signal);
            object.put("signal_score", scoredSignal);
            object.put("link_speed", linkSpeed);
            object.put("link_speed_score", scoredLinkSpeed);
            object.put("wifi_mac_md5", bssidMd5);

            AbstractRateCallService.postData(ctx, object);
        } catch (JSONException e) {
            RwLog.e(TAG, "Error creating JSON object for call rating");
        }
    }

    /**
     * Two-button dialog hosted only by RateCallScreen; onAttach casts the activity so clicks can
     * call recordRating directly, and rethrows with a clearer message if the host differs.
     */
    public static class RatingDialog extends DialogFragment {
        RateCallScreen listener;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                listener = (RateCallScreen) activity;
            }catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement RateCallScreen");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.title_rating);

            builder.setPositiveButton(R.string.rating_good, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.recordRating(Quality.GOOD);
                }
            });

            builder.setNegativeButton(R.string.rating_bad, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   listener.recordRating(Quality.BAD);
                }
            });
            Dialog dialog = builder.create();
            // Touches outside the dialog don't dismiss it, so the prompt stays until a button,
            // back press or timer ends it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            Activity activity = getActivity();
            if (activity != null)
                getActivity().finish();
        }
    }

    /**
     * One class serves both timers; onFinish records UNKNOWN only when no rating exists yet, then
     * closes the screen.
     */
    private class FinishTimer extends CountDownTimer {
        public FinishTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if (!mRecorded) {
                recordRating(Quality.UNKNOWN);
            }
            finish();
        }
    }

    /**
     * Any touch the activity receives counts as "no answer": it records UNKNOWN once and closes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mRecorded) {
            recordRating(Quality.UNKNOWN);
        }
        finish();
        return true;
    }

    /**
     * Keeps call state across broadcasts in static fields, since each broadcast may reach a
     * different receiver instance.
     */
    public static class Starter implements LocalBroadcastReceiver {
        private static boolean sInCall = false;
        private static long sCallStart = -1;

        @Override
        public void onReceive(final Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intentAction)) {
                String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Only an idle state after an off-hook call counts; idle without a prior off-hook
                // does nothing, and ringing is ignored.
                if (extra.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                    if (sInCall) {
                        sInCall = false;
                        long callDuration;
                        if (sCallStart < 0) {
                            callDuration = -1;
                        } else {
                            // Elapsed-realtime milliseconds: off-hook at 100000 and idle at 145000
                            // give 45000, long enough to prompt; negative results become -1,
                            // meaning unknown.
                            callDuration = Common.saferElapsedRealtime() - sCallStart;
                        }
                        if (callDuration < 0) {
                            callDuration = -1;
                        }

                        if (showCallRatingActivity(context, callDuration)) {
                            // show call rating screen
                            Intent ratingIntent = new Intent(context, RateCallScreen.class);
                            ratingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(ratingIntent);
                        }  else {
                            // record call rating anyway
                            recordRatingImpl(context, -1.f, sQuality, sBssid, sP19CellCall);
                            sQuality = null;
                            sP19CellCall = null;
                        }
                    }
                } else if (extra.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    // Only the first off-hook of a call sets the start, so a repeated off-hook
                    // broadcast keeps the original start time.
                    if (!sInCall) {
                        sCallStart = Common.saferElapsedRealtime();
                    }
                    sInCall = true;
                }
            }
        }
    }

    /**
     * Concatenates the id and both ratings as decimal text (id "abc", 2, -1 gives "abc2-1") and
     * returns the HMAC-SHA1 of that text under the fixed key string.
     */
    private static String makeDigest(String id, int autoRating, int userRating) {
        StringBuilder sb = new StringBuilder();
        sb.append(id);
        sb.append(Integer.toString(autoRating));
        sb.append(Integer.toString(userRating));
        return CryptoUtils.hmacSha1("UUZIRk9aQWNmMDpiU2FOaTJrckk1VE9cITQ5dTFpXA==", sb.toString());
    }
}
