/*
 * Declares a group that holds audio streams and shares one mode, DTMF sending and one crypto
 * object.
 */
package com.teldavik.rw.rtp.group;

import com.teldavik.rw.rtp.AudioCrypto;
import com.teldavik.rw.rtp.stream.AudioStream;

public interface AudioGroup {
    int MODE_ON_HOLD = 0;
    int MODE_MUTED = 1;
    int MODE_NORMAL = 2;
    int MODE_ECHO_SUPPRESSION = 3;
    /**
     * Equals MODE_ECHO_SUPPRESSION, so the mode constants span 0 through 3.
     */
    int MODE_LAST = 3;

    void setMode(int mode);

    void sendDtmf(int event);

    void add(AudioStream stream);

    void remove(AudioStream stream);

    void clear();

    AudioCrypto getCrypto();
}
