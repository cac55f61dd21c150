package com.teldavik.rw.stubs;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Stand-in for an NTP server (Debian's chrony is not available here): an SNTP responder on
 * 127.0.0.1 at a free UDP port. It answers each client request with its own clock, which runs
 * offsetMillis ahead of this machine's, as a stratum-1 server (mode 4, the client's transmit time
 * echoed as originate time). Point the platform at it with Settings.Global "ntp_server" =
 * "ntp://127.0.0.1:" + port().
 */
public final class NtpResponder implements Closeable {
    private static final long NTP_EPOCH_OFFSET_S = 2208988800L; // 1900 -> 1970

    private final DatagramSocket mSocket;
    private final long mOffsetMillis;
    private volatile int mRequests;

    public NtpResponder(long offsetMillis) throws SocketException {
        mOffsetMillis = offsetMillis;
        try {
            mSocket = new DatagramSocket(0, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        } catch (java.net.UnknownHostException e) {
            throw new SocketException(e.toString());
        }
        Thread t = new Thread(this::serve, "ntp-responder");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return mSocket.getLocalPort();
    }

    /** Requests answered so far. */
    public int requests() {
        return mRequests;
    }

    private long now() {
        return System.currentTimeMillis() + mOffsetMillis;
    }

    private void serve() {
        byte[] in = new byte[512];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(in, in.length);
                mSocket.receive(p);
                long received = now();
                int mode = in[0] & 7;
                if (p.getLength() < 48 || mode != 3) {
                    continue; // not a client request
                }
                int version = (in[0] >> 3) & 7;
                byte[] out = new byte[48];
                out[0] = (byte) ((version << 3) | 4); // LI 0, client's version, mode 4 (server)
                out[1] = 1; // stratum 1
                out[2] = in[2]; // poll
                out[3] = (byte) -20; // precision about 1 us
                out[12] = 'L'; out[13] = 'O'; out[14] = 'C'; out[15] = 'L'; // reference id
                writeTimestamp(out, 16, received - 1000); // reference time
                System.arraycopy(in, 40, out, 24, 8); // originate = client's transmit time
                writeTimestamp(out, 32, received);
                writeTimestamp(out, 40, now()); // transmit time
                mSocket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                mRequests++;
            } catch (SocketException closed) {
                return;
            } catch (java.io.IOException e) {
                // drop this request, keep serving
            }
        }
    }

    private static void writeTimestamp(byte[] b, int off, long millis) {
        long secs = millis / 1000 + NTP_EPOCH_OFFSET_S;
        long frac = ((millis % 1000) << 32) / 1000;
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (secs >>> (24 - 8 * i));
            b[off + 4 + i] = (byte) (frac >>> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        mSocket.close();
    }
}
