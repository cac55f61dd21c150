/*
 * Wraps one native transport handle and manages its socket, network and enable state. create()
 * makes a UDP socket, bound to a given Network when one is passed, and pulls its raw fd by
 * reflection. It then obtains the transport from the voice engine, records the network type, and
 * points the native receiver and sender at the stream's ports. Finally it applies replication and
 * registration settings from configuration. After that, enable, disable and foreverDisable move
 * the transport through its states under the object lock; foreverDisable is permanent and sends a
 * bye when registration params were set.
 */
package com.teldavik.rw.webrtc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.teldavik.rw.rtp.stream.AudioStream;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Java wrapper for a native transport object
 */
public class TransportInst {
    private final static String TAG = TransportInst.class.getSimpleName();

    /**
     * Handle of the native transport this object wraps; it is fixed at construction.
     */
    private final long nativeTransportInst;
    /**
     * A ConnectivityManager TYPE_* value, or 8 when no Network was given.
     */
    private int mNetworkType;
    private Network mNetwork;
    private DatagramSocket mSocket;
    /**
     * True only after enableTransport returned 0, and cleared only after disableTransport returned
     * 0.
     */
    private boolean mEnabled;
    /**
     * Once set, it is never cleared, and enable() then refuses to act.
     */
    private boolean mIsForeverDisabled;
    /**
     * Set when registration params were passed; foreverDisable uses it to decide whether to send a
     * bye.
     */
    private boolean mIsRegisteredAsAlternate;

    private TransportInst(long transport) {
        nativeTransportInst = transport;
    }

    public static TransportInst create(Context context, VoiceEngine voiceEngine,
                                   int channel, Network network, AudioStream stream)
            throws TransportException {
        WebrtcConfiguration config = WebrtcConfiguration.getInstance();
        // Create transport objects
        DatagramSocket socket = getSocketForNetwork(network);
        // On failure getFdForSocket closes the socket itself before throwing.
        int fd = getFdForSocket(socket);
        TransportInst transport = voiceEngine.createTransport(channel);
        // Throws when the Network has no NetworkInfo; setSocket closes the socket first.
        transport.setSocket(context, network, socket);
        Log.i(TAG, "creating " + transport.toString());
        // Native calls here return 0 on success; any other value closes the socket and aborts
        // creation.
        if (transport.setLocalReceiver(stream.getLocalPort(), fd) != 0) {
            socket.close();
            throw new TransportInst.TransportException("error setting local port");
        }
        if (transport.setSendDestination(stream.getRemotePort(), stream.getRemoteAddress().getHostAddress()) != 0) {
            socket.close();
            throw new TransportInst.TransportException("error setting dest addr");
        }

        // Replication is applied to the default transport, or to every transport when
        // configuration says all are replicated; a negative configured value leaves it unset.
        if (network == null || config.getAllTransportsAreReplicated()) {
            if (config.getReplication() >= 0) {
                transport.setPacketReplication(config.getReplication());
            }
        }

        /**
         * This chunk configures streams for registration. In order to register a stream,
         * the key is a random int and the hash is a SHA-256 of the stream salt,
         * the shared secret and the key.
         */
        if (network != null && config.doMultipleTransportRequireRegistration()) {
            // Registration needs both the secret and the salt. Without them the transport is
            // disabled for good, so it can never be enabled.
            if (stream.getSharedSecret() != null && stream.getMultiTransportSalt() != null) {
                Random random = new SecureRandom();
                // The key lies in [0, Integer.MAX_VALUE). If hashing fails, no registration params
                // are set and the transport stays usable.
                int key = random.nextInt(Integer.MAX_VALUE);
                byte[] hash = generateHash(key, stream.getMultiTransportSalt(), stream.getSharedSecret());
                if (hash != null) {
                    Log.i(TAG, "setting registration key " + key + " for " + transport.toString());
                    transport.setMultistreamParams(key, hash);
                }
            } else {
                Log.e(TAG, "we should register the stream as alternate, but no salt was found in configuration");
                Log.v(TAG, "shared=" + stream.getSharedSecret() + ", salt=" + stream.getMultiTransportSalt());
                transport.foreverDisable();
            }
        }

        return transport;
    }

    public Network getNetwork() {
        return mNetwork;
    }

    /**
     * Stores the network and socket first. For a bound network, a missing NetworkInfo means the
     * network is gone, so the socket is closed and creation fails.
     */
    private void setSocket(Context context, Network network, DatagramSocket sock) throws TransportException {
        mNetwork = network;
        mSocket = sock;
        if (network == null) {
            // 8 marks the default (unbound) network
            mNetworkType = 8;
        } else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info == null) {
                sock.close();
                throw new TransportException("network disconnected: " + network);
            }
            mNetworkType = info.getType();
        }
    }

    public int getNetworkType() {
        return mNetworkType;
    }

    /**
     * The no-argument constructor binds to any free local port; any failure, including bindSocket,
     * becomes a TransportException.
     */
    private static DatagramSocket getSocketForNetwork(Network network) throws TransportException {
        try {
            DatagramSocket sock = new DatagramSocket();
            if (network != null) {
                network.bindSocket(sock);
            }
            return sock;
        } catch (Throwable t) {
            throw new TransportException("unable to get socket for network: " + t.getMessage());
        }
    }

    /**
     * Calls the platform-internal methods getFileDescriptor$ and FileDescriptor.getInt$ through
     * reflection to get the integer fd the native layer needs.
     */
    private static int getFdForSocket(DatagramSocket socket)
            throws TransportException {
        try {
            Method getFdMethod = socket.getClass().getMethod("getFileDescriptor$");
            FileDescriptor fd = (FileDescriptor) getFdMethod.invoke(socket);
            Method getIntMethod = fd.getClass().getMethod("getInt$");
            return (Integer) getIntMethod.invoke(fd);
        } catch (Throwable t) {
            socket.close();
            throw new TransportException("unable to get fd for socket: " + t.getMessage());
        }
    }

    /**
     * Accepts 0 to 100 inclusive and rejects anything else before the native call. The native
     * status is discarded.
     */
    synchronized public void setTruncation(int pct) {
        if (pct < 0 || pct > 100) {
            throw new IllegalArgumentException("truncation pct must be between 0-100");
        }
        setPacketTruncation(pct);
    }

    /**
     * Returns 0 both on success and when nothing is done (forever disabled or already enabled), so
     * 0 does not prove the transport is on. Stats are fetched after the attempt, and the result is
     * discarded.
     */
    synchronized public int enable() {
        int result = 0;
        if (mIsForeverDisabled) {
            Log.d(TAG, "ignoring enable request - transport has been destroyed");
        } else if (!mEnabled) {
            Log.i(TAG, "enabling " + toString());
            result = enableTransport();
            if (result == 0) {
                mEnabled = true;
            }
            getTransportStats();
        }
        return result;
    }

    /**
     * If the native call fails, mEnabled stays true, so a later disable() will try again.
     */
    synchronized public int disable() {
        int result = 0;
        if (mEnabled) {
            Log.i(TAG, "disabling " + toString());
            result = disableTransport();
            if (result == 0) {
                mEnabled = false;
            }
        }
        return result;
    }

    /**
     * Calling this will disable the transport forever.
     */
    synchronized public void foreverDisable() {
        // The flag is set before disabling, so any later enable() is refused even if
        // disableTransport fails.
        mIsForeverDisabled = true;
        disable();
        if (mIsRegisteredAsAlternate) {
            sendBye();
        }
    }

    /**
     * Network type 8 prints as DEFAULT, and a missing Network prints as "0".
     */
    @Override
    public String toString() {
        String type = "";
        switch (mNetworkType) {
            case 8:
                type = "DEFAULT";
                break;
            case ConnectivityManager.TYPE_BLUETOOTH:
                type = "BLUETOOTH";
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                type = "ETHERNET";
                break;
            case ConnectivityManager.TYPE_MOBILE:
                type = "MOBILE";
                break;
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                type = "MOBILE_HIPRI";
                break;
            case ConnectivityManager.TYPE_WIFI:
                type = "WIFI";
                break;
            default:
                type = "UNKNOWN:" + mNetworkType;
                break;
        }

        return "transport " + type + " (" + (mNetwork == null ? "0" : mNetwork.toString()) + ")";
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Takes the object lock so stats are read while no enable or disable is in progress.
     */
    synchronized public TransportStatsInst getTransportStats() {
        return getStats();
    }

    /**
     * Buffer layout is the base64-decoded salt bytes, then the shared secret, then the key as 4
     * little-endian bytes; for example, key 1 appends 01 00 00 00. Returns the 32-byte SHA-256
     * digest, or null when SHA-256 is unavailable.
     */
    private static byte[] generateHash(int key, String stream_salt, byte[] shared_secret) {
        byte[] salt = Base64.decode(stream_salt, Base64.DEFAULT);
        ByteBuffer bb = ByteBuffer.allocate(salt.length + 4 + shared_secret.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(salt);
        bb.put(shared_secret);
        bb.putInt(key);
        byte[] to_hash = bb.array();
        byte[] result;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            result = md.digest(to_hash);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "unable to initialize SHA-256");
            result = null;
        }

        return result;
    }

    /**
     * The flag is set regardless of the native result, so foreverDisable will send a bye even if
     * registration returned an error.
     */
    private int setMultistreamParams(int key, byte[] hash) {
        mIsRegisteredAsAlternate = true;
        return setRegistrationParams(key, hash);
    }

    /**
     * Sets the packet truncation percentage
     * @param pct truncation percentage, 0-100
     */
    private native int setPacketTruncation(int pct);

    /**
     * Sets the number of times each packet will be replicated across each stream
     * @param replication the number of times the stream should be replicated
     */
    private native int setPacketReplication(int replication);

    /**
     * Like the other int-returning natives, 0 is treated as success by callers in this class.
     */
    private native int setLocalReceiver(int port, int fd);
    private native int setSendDestination(int port, String ip);

    private native int enableTransport();
    private native int disableTransport();

    /**
     * Builds the TransportStatsInst returned to Java callers.
     */
    private native TransportStatsInst getStats();

    private native int setRegistrationParams(int key, byte[] hash);

    private native int sendBye();

    /**
     * A checked exception that carries only a message; create() and its helpers throw it after
     * closing the socket they opened.
     */
    public static class TransportException extends Exception {
        public TransportException(String msg) {
            super(msg);
        }
    }
}
