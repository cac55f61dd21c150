package com.teldavik.rw.webrtc;

/** Reads back, from the engine stand-in (stubs/jni), what a channel of the current engine was told. */
public class EngineProbe {
    public static native String describe(int channel);
}
