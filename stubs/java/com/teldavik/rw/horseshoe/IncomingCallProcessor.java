package com.teldavik.rw.horseshoe;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.teldavik.rw.rwtelephony.IIncomingCallCallback;
import com.teldavik.rw.rwtelephony.IIncomingCallService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the carrier's main app's incoming-call decisions (the real one is another program):
 * the {@link CallService} binder and the receiver of NEW_SYSTEM_INCOMING_CALL answer a ringing call
 * with the extras its rules decide from the number and the active-call addresses it is given.
 * Rules: a blocked number is rejected; on the VoIP phone, while any call is up, a busy code set by
 * the user refuses the call with that SIP code; the number of the foreground call is that call
 * coming over the other network (handover: answer it and end the active one); the number of a held
 * call replaces that call (the held one is hung up); any other call is presented.
 */
public class IncomingCallProcessor {
    public static final Set<String> sBlocked = new HashSet<>();
    public static int sVoipBusyCode = -1;
    /** What each decision was given, in order. */
    public static final List<Bundle> sAsked = new ArrayList<>();

    public static Bundle decide(String number, Bundle given) {
        sAsked.add(given);
        List<String> fg = list(given.getStringArray("com.android.phone.EXTRA_ACTIVE_FG_CALL_ADDRESSES"));
        List<String> bg = list(given.getStringArray("com.android.phone.EXTRA_ACTIVE_BG_CALL_ADDRESSES"));
        Bundle verdict = new Bundle();
        if (sBlocked.contains(number)) {
            verdict.putBoolean("android.phone.extra.REJECT_CALL", true);
        } else if (sVoipBusyCode >= 0 && given.getBoolean("android.phone.extra.IS_REPUBLIC_PHONE")
                && (!fg.isEmpty() || !bg.isEmpty())) {
            verdict.putInt("android.phone.extra.SIP_HANGUP_RESPONSE", sVoipBusyCode);
        } else if (fg.contains(number)) {
            verdict.putString("android.phone.extra.AUTO_ANSWER_END_ACTIVE", number);
        } else if (bg.contains(number)) {
            verdict.putStringArray("android.phone.extra.EXTRA_HANGUP_CALLS", new String[]{number});
        }
        return verdict;
    }

    private static List<String> list(String[] a) {
        return a == null ? Arrays.<String>asList() : Arrays.asList(a);
    }

    /** The bound decision service; it answers from its main thread, as the app's binder would. */
    public static class CallService extends Service {
        private final IIncomingCallService.Stub mBinder = new IIncomingCallService.Stub() {
            @Override
            public void onIncomingCall(final String number, final Bundle extras,
                                       final IIncomingCallCallback callback) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onResult(decide(number, extras));
                        } catch (RemoteException ignored) {
                        }
                    }
                });
            }
        };

        @Override
        public IBinder onBind(Intent intent) {
            return mBinder;
        }
    }

    /** Receiver of the ordered NEW_SYSTEM_INCOMING_CALL broadcast: the verdict is its result. */
    public static class SystemIncomingCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle given = intent.getExtras();
            getResultExtras(true).putAll(decide(given.getString(Intent.EXTRA_PHONE_NUMBER), given));
        }
    }
}
