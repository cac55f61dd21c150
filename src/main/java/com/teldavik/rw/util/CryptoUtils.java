/*
 * Hashes text with MD5 or HMAC-SHA1 through the JCA; both take the UTF-8 bytes of the input and
 * pass the raw digest to the one hex helper.
 */
package com.teldavik.rw.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests as lower-case hex strings of the UTF-8 bytes of their input.
 */
public class CryptoUtils {
    private static final String TAG = CryptoUtils.class.getSimpleName();

    public static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // A missing algorithm comes out as an unchecked IllegalStateException, so callers
            // declare nothing.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key is used as the bytes of the string as given.
     */
    public static String hmacSha1(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes two lower-case digits per byte, high nibble first; the mask undoes sign extension,
     * e.g. byte -1 (0xff) gives (-1 >> 4) & 0xf = 15 and then 15, so "ff", and a 16-byte MD5
     * digest gives 32 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
