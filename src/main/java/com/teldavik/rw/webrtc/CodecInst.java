package com.teldavik.rw.webrtc;

/**
 * Java wrapper for a native codec description, as the engine lists it (VoiceEngine.getCodec).
 * Changes made here stay on this copy until it is handed to setSendCodec or setRecCodec.
 */
public class CodecInst {
    /**
     * Handle to the native codec; every native method below acts on it, and dispose frees it.
     */
    private final long nativeCodecInst;

    private CodecInst(long codec) {
        nativeCodecInst = codec;
    }

    public native int plType();
    public native String name();
    public native int plFreq();
    public native int pacSize();
    public native int channels();
    public native int rate();

    public native void setPlType(int plType);
    public native void setPacSize(int pacSize);
    public native void setChannels(int channels);

    public native void dispose();

    @Override
    public String toString() {
        return name() + "/" + plFreq() + "/" + channels() + " pt=" + plType() + " pac=" + pacSize()
                + " rate=" + rate();
    }
}
