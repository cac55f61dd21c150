/*
 * Checks how RtpFactory treats a WEBRTC_RTP request. When the native WebRTC library is marked
 * missing, it falls back to RW_RTP and an RwAudioGroup. When the library is present, it honours
 * the request and returns a WebrtcAudioGroup. The missing state is simulated by flipping a private
 * static flag, which finally restores so the rest of the test sees the library present.
 */
package com.teldavik.rw.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.teldavik.rw.CoreTestSupport;
import com.teldavik.rw.rtp.RtpFactory.RtpType;
import com.teldavik.rw.rtp.group.AudioGroup;
import com.teldavik.rw.rtp.group.RwAudioGroup;
import com.teldavik.rw.rtp.group.WebrtcAudioGroup;
import com.teldavik.rw.webrtc.NativeWebRtcContextRegistry;
import com.teldavik.rw.webrtc.VoiceEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class RtpTypeFallbackTest {
    @Test
    public void webrtcTypeFallsBackToRwRtpWhenTheLibraryIsMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the library loads once per JVM: this is the state its failed load leaves
        CoreTestSupport.setStatic(NativeWebRtcContextRegistry.class, "sLibraryExists", false);
        try {
            RtpFactory.setRtpType(app, RtpType.WEBRTC_RTP);
            assertEquals(RtpType.RW_RTP, RtpFactory.getRtpType());
            // Even though WEBRTC_RTP was requested, createAudioGroup follows the fallen-back type
            // and returns the RW implementation.
            assertTrue(RtpFactory.createAudioGroup(app, null) instanceof RwAudioGroup);
        } finally {
            CoreTestSupport.setStatic(NativeWebRtcContextRegistry.class, "sLibraryExists", true);
        }
        RtpFactory.setRtpType(app, RtpType.WEBRTC_RTP);
        assertEquals(RtpType.WEBRTC_RTP, RtpFactory.getRtpType());
        AudioGroup group = RtpFactory.createAudioGroup(app, null);
        assertTrue(group instanceof WebrtcAudioGroup);
        // Removing from the group and switching back to RW_RTP leaves the factory in its RW state.
        // Idling VoiceEngine's looper then runs whatever those calls posted there before the test
        // ends.
        group.remove(null);
        RtpFactory.setRtpType(app, RtpType.RW_RTP);
        shadowOf(VoiceEngine.getLooper()).idle();
    }
}
