package com.teldavik.rw.rtp.stream;

import com.teldavik.rw.rtp.AudioCodec;
import com.teldavik.rw.rtp.AudioCrypto;
import com.teldavik.rw.rtp.group.AudioGroup;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * One RTP endpoint: a UDP socket on a local address, associated with the peer's address and
 * port, carrying the negotiated codec and the peer's SRTP key. It sends and receives only while it
 * is joined to an {@link AudioGroup}.
 */
public class AudioStream {
    private final DatagramSocket mSocket;
    private InetAddress mRemoteAddress;
    private int mRemotePort = -1;
    private AudioCodec mCodec;
    private AudioCrypto mCrypto;
    private int mDtmfType = -1;
    private boolean mMultiTransportEnabled;
    private byte[] mSharedSecret;
    private String mMultiTransportSalt;
    private AudioGroup mGroup;

    public AudioStream(InetAddress address) throws SocketException {
        mSocket = new DatagramSocket(new InetSocketAddress(address, 0));
    }

    public DatagramSocket getSocket() {
        return mSocket;
    }

    public int getLocalPort() {
        return mSocket.getLocalPort();
    }

    public void associate(InetAddress address, int port) {
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("invalid port: " + port);
        }
        mRemoteAddress = address;
        mRemotePort = port;
    }

    public InetAddress getRemoteAddress() {
        return mRemoteAddress;
    }

    public int getRemotePort() {
        return mRemotePort;
    }

    public AudioCodec getCodec() {
        return mCodec;
    }

    public void setCodec(AudioCodec codec) {
        mCodec = codec;
    }

    /** The peer's SRTP key, or null for plain RTP. */
    public AudioCrypto getCrypto() {
        return mCrypto;
    }

    public void setCrypto(AudioCrypto crypto) {
        mCrypto = crypto;
    }

    /** The payload type of the peer's telephone-event, or -1 when it has none. */
    public int getDtmfType() {
        return mDtmfType;
    }

    public void setDtmfType(int type) {
        mDtmfType = type;
    }

    public boolean isMultiTransportEnabled() {
        return mMultiTransportEnabled;
    }

    public void setMultiTransport(boolean enabled, byte[] sharedSecret, String salt) {
        mMultiTransportEnabled = enabled;
        mSharedSecret = sharedSecret;
        mMultiTransportSalt = salt;
    }

    public byte[] getSharedSecret() {
        return mSharedSecret;
    }

    public String getMultiTransportSalt() {
        return mMultiTransportSalt;
    }

    public synchronized AudioGroup getGroup() {
        return mGroup;
    }

    /** Leaves the current group, if any, then joins the given one; null only leaves. */
    public synchronized void join(AudioGroup group) {
        if (mGroup == group) {
            return;
        }
        if (mGroup != null) {
            mGroup.remove(this);
        }
        mGroup = group;
        if (group != null) {
            group.add(this);
        }
    }

    public void release() {
        join(null);
        mSocket.close();
    }
}
