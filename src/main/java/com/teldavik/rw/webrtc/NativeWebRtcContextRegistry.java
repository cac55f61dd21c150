package com.teldavik.rw.webrtc;

import android.content.Context;
import android.util.Log;

/**
 * Manager for the WebRTC VoE library. Contains Java hooks for registering the
 * application context with the native library.
 */
public class NativeWebRtcContextRegistry {
    private static final String TAG = NativeWebRtcContextRegistry.class.getSimpleName();

    private static NativeWebRtcContextRegistry sInstance;
    private static boolean sLibraryExists;
    private boolean mRegistered;

    static {
        // Loaded once per class load. Any Throwable, including a link error, is caught so
        // isSupported() can report false instead of the class failing to initialize.
        try {
            System.loadLibrary("rw_webrtc_jni");
            sLibraryExists = true;
        } catch (Throwable t) {
            Log.e(TAG, "unable to link to webrtc library", t);
            sLibraryExists = false;
        }
    }

    public static NativeWebRtcContextRegistry getInstance() {
        if (sInstance == null) {
            synchronized (NativeWebRtcContextRegistry.class) {
                if (sInstance == null) {
                    sInstance = new NativeWebRtcContextRegistry();
                }
            }
        }

        return sInstance;
    }

    private NativeWebRtcContextRegistry() {}

    /**
     * Registers and initializes the WebRTC library.
     */
    public synchronized void registerLibrary(final Context context) {
        // The flag flips when the work is posted, not when the native call finishes, so repeated
        // calls are ignored until unregisterLibrary() runs.
        if (!mRegistered) {
            mRegistered = true;
            VoiceEngine.postRunnable(new Runnable() {
                @Override
                public void run() {
                    register(context);
                }
            });
        }
    }

    /**
     * Unregisters the library. Note that from this point forward you cannot perform
     * any more VoE library operations.
     */
    public synchronized void unregisterLibrary() {
        if (mRegistered) {
            mRegistered = false;
            VoiceEngine.postRunnable(new Runnable() {
                @Override
                public void run() {
                    unRegister();
                }
            });
        }
    }

    public static boolean isSupported() {
        return sLibraryExists;
    }

    /**
     * These natives resolve only if the library loaded; otherwise calling them throws
     * UnsatisfiedLinkError.
     */
    private native void register(Context context);
    private native void unRegister();
}
