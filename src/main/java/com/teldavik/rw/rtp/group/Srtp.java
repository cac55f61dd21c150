package com.teldavik.rw.rtp.group;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One direction of an SRTP session (RFC 3711) with AES_CM_128_HMAC_SHA1_80 and a key derivation
 * rate of 0: session keys derived once from the 30-byte master key and salt, the payload
 * encrypted in counter mode and the packet followed by an 80-bit HMAC-SHA1 tag. Not thread-safe.
 */
final class Srtp {
    static final int TAG_LENGTH = 10;

    private final SecretKeySpec mKey;
    private final byte[] mSalt;
    private final Mac mMac;
    private final Cipher mCipher;
    private int mRoc;
    private int mLastSeq = -1;

    Srtp(byte[] master) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(master, 16);
        byte[] salt = Arrays.copyOfRange(master, 16, 30);
        mKey = new SecretKeySpec(derive(key, salt, 0, 16), "AES");
        mMac = Mac.getInstance("HmacSHA1");
        mMac.init(new SecretKeySpec(derive(key, salt, 1, 20), "HmacSHA1"));
        mSalt = derive(key, salt, 2, 14);
        mCipher = Cipher.getInstance("AES/CTR/NoPadding");
    }

    /** The session key of the given label (0 cipher, 1 auth, 2 salt): RFC 3711 section 4.3. */
    static byte[] derive(byte[] key, byte[] salt, int label, int length)
            throws GeneralSecurityException {
        byte[] iv = Arrays.copyOf(salt, 16);
        iv[7] ^= label;
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(new byte[length]);
    }

    /** Encrypts and signs the RTP packet in place; the array needs room for the tag. */
    int protect(byte[] packet, int length) throws GeneralSecurityException {
        int seq = seq(packet);
        if (mLastSeq > 0x8000 && seq < mLastSeq - 0x8000) {
            mRoc++;
        }
        mLastSeq = seq;
        crypt(packet, length, mRoc, seq);
        System.arraycopy(tag(packet, length, mRoc), 0, packet, length, TAG_LENGTH);
        return length + TAG_LENGTH;
    }

    /** Checks and decrypts an SRTP packet in place: the RTP length, or -1 when it fails. */
    int unprotect(byte[] packet, int length) throws GeneralSecurityException {
        length -= TAG_LENGTH;
        if (length < 12) {
            return -1;
        }
        int seq = seq(packet);
        int roc = mRoc;
        if (mLastSeq >= 0 && mLastSeq < 0x8000 && seq - mLastSeq > 0x8000) {
            roc--;
        } else if (mLastSeq >= 0x8000 && mLastSeq - 0x8000 > seq) {
            roc++;
        }
        byte[] tag = tag(packet, length, roc);
        if (!MessageDigest.isEqual(Arrays.copyOf(tag, TAG_LENGTH),
                Arrays.copyOfRange(packet, length, length + TAG_LENGTH))) {
            return -1;
        }
        if (roc > mRoc || (roc == mRoc && seq > mLastSeq)) {
            mRoc = roc;
            mLastSeq = seq;
        }
        crypt(packet, length, roc, seq);
        return length;
    }

    private void crypt(byte[] packet, int length, int roc, int seq) throws GeneralSecurityException {
        byte[] iv = Arrays.copyOf(mSalt, 16);
        for (int i = 0; i < 4; i++) {
            iv[4 + i] ^= packet[8 + i];
            iv[8 + i] ^= roc >> (24 - 8 * i);
        }
        iv[12] ^= seq >> 8;
        iv[13] ^= seq;
        int offset = RwAudioGroup.headerLength(packet);
        mCipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
        mCipher.doFinal(packet, offset, length - offset, packet, offset);
    }

    private byte[] tag(byte[] packet, int length, int roc) {
        mMac.update(packet, 0, length);
        mMac.update(new byte[] {(byte) (roc >> 24), (byte) (roc >> 16), (byte) (roc >> 8), (byte) roc});
        return mMac.doFinal();
    }

    private static int seq(byte[] packet) {
        return ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
    }
}
