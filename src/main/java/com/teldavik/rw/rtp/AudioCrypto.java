package com.teldavik.rw.rtp;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * An SRTP master key and salt for AES_CM_128_HMAC_SHA1_80 (RFC 4568): 16 key bytes followed by
 * 14 salt bytes, 30 in all, as carried base64-encoded in an SDP "a=crypto" line.
 */
public class AudioCrypto {
    public static final String SUITE = "AES_CM_128_HMAC_SHA1_80";
    public static final int KEY_LENGTH = 30;

    private final byte[] mKey;

    public AudioCrypto(byte[] key) {
        if (key == null || key.length != KEY_LENGTH) {
            throw new IllegalArgumentException("SRTP key must be " + KEY_LENGTH + " bytes");
        }
        mKey = key.clone();
    }

    /** A fresh random master key and salt. */
    public static AudioCrypto generate() {
        byte[] key = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(key);
        return new AudioCrypto(key);
    }

    /** Parses the inline key of an SDP crypto attribute: "inline:BASE64[|lifetime][|MKI:len]". */
    public static AudioCrypto fromInline(String inline) {
        String value = inline.startsWith("inline:") ? inline.substring(7) : inline;
        int bar = value.indexOf('|');
        return new AudioCrypto(Base64.decode(bar < 0 ? value : value.substring(0, bar), Base64.NO_WRAP));
    }

    public String toInline() {
        return "inline:" + Base64.encodeToString(mKey, Base64.NO_WRAP);
    }

    public byte[] getKey() {
        return mKey.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioCrypto && Arrays.equals(mKey, ((AudioCrypto) o).mKey);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mKey);
    }
}
