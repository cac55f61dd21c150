/*
 * Reports the environment code, falling back to PROD and warning once while sEnv is still zero.
 * isProd compares that result with the PROD constant.
 */
package com.teldavik.rw;

import android.util.Log;

public class Env {
    private static final String TAG = Env.class.getSimpleName();

    private static final int PROD = 1;

    private static int sEnv = 0;
    private static boolean sLoggedReturn = false;

    public static int get() {
        if (sEnv == 0) {
            if (!sLoggedReturn) {
                Log.w(TAG, "Env not inited yet, returning PROD");
                sLoggedReturn = true;
            }
            return PROD;
        }
        return sEnv;
    }

    public static boolean isProd() {
        return Env.get() == Env.PROD;
    }
}
