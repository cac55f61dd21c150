/*
 * Tests RwAudioGroup, which joins AudioStreams and sends, mixes and plays their audio, over real
 * loopback UDP sockets. Robolectric's audio shadows replace the hardware: the recorder source
 * fills every buffer with mMic, and the track listener decodes each write into 16-bit samples
 * queued with its track in mPlayed. Peers are plain DatagramSockets. feed() sends them constant
 * PCMU frames, receive() filters by payload type, and awaitSent, awaitPlayed and awaitQuiet poll
 * against deadlines. Every group and socket is tracked so tearDown can clear and close them, which
 * also ends the feeder threads.
 */
package com.teldavik.rw.rtp.group;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;

import com.squareup.wire.Wire;
import com.teldavik.rw.rtp.AudioCodec;
import com.teldavik.rw.rtp.AudioCrypto;
import com.teldavik.rw.rtp.stream.AudioStream;
import com.teldavik.rw.rwtelephony.RtpStatsMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RwAudioGroupTest {
    private static final InetAddress LO = InetAddress.getLoopbackAddress();
    /**
     * Set on every fed packet, and checked as the synchronization source in the receiver stats.
     */
    private static final int PEER_SSRC = 0x1234567;

    /**
     * The constant level the fake microphone records; 1000 is the level the tests look for in sent
     * and played frames.
     */
    private volatile short mMic = 1000;
    private final BlockingQueue<Object[]> mPlayed = new LinkedBlockingQueue<>();
    private final List<RwAudioGroup> mGroups = new ArrayList<>();
    private final List<DatagramSocket> mSockets = new ArrayList<>();
    /**
     * Each byte pair is read as a little-endian short, so played frames can be compared with
     * decoded G.711 levels.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mListener = (track, data, format) -> {
        short[] samples = new short[data.length / 2];
        ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        mPlayed.add(new Object[] {track, samples});
    };

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                // Fills exactly the requested range and reports all of it read, so a recording
                // read never comes up short.
                Arrays.fill(buf, off, off + len, mMic);
                return len;
            }
        });
        ShadowAudioTrack.addAudioDataListener(mListener);
    }

    @After
    public void tearDown() {
        for (RwAudioGroup group : mGroups) {
            // Clearing each group detaches its streams. Closing the sockets makes the feeder
            // threads' send or receive throw, which ends those threads.
            group.clear();
        }
        for (DatagramSocket socket : mSockets) {
            socket.close();
        }
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(mListener);
    }

    @Test
    public void twoGroupsExchangeG711Audio() throws Exception {
        AudioStream a = new AudioStream(LO);
        AudioStream b = new AudioStream(LO);
        // Each stream is pointed at the other's port and both use payload type 8, so the two
        // groups form a call over loopback.
        setUp(a, b.getLocalPort(), AudioCodec.getCodec(8, null, null));
        setUp(b, a.getLocalPort(), AudioCodec.getCodec(8, null, null));
        a.join(group(null));
        b.join(group(null));

        Set<Object> tracks = new HashSet<>();
        long deadline = System.currentTimeMillis() + 5000;
        // Collects tracks until two different ones have played the 1000 microphone level, or until
        // 5 s pass.
        while (tracks.size() < 2 && System.currentTimeMillis() < deadline) {
            Object[] frame = mPlayed.poll(100, TimeUnit.MILLISECONDS);
            if (frame != null && near((short[]) frame[1], 1000)) {
                tracks.add(frame[0]);
            }
        }
        assertEquals("both sides play the other's microphone", 2, tracks.size());
    }

    @Test
    public void holdAndMuteStopWhatTheyShould() throws Exception {
        DatagramSocket peer = socket();
        RwAudioGroup group = group(null);
        AudioStream stream = stream(peer, AudioCodec.PCMU);
        stream.join(group);
        // The peer sends level 2000, which plays back as 1980 after G.711 coding; that is the
        // value awaitPlayed looks for.
        feed(peer, stream.getLocalPort(), 2000);

        // normal: the microphone goes out as PCMU (1000 is 0xCE) and the peer plays
        assertEquals((byte) 0xce, receive(peer, 0, 3000)[12 + 80]);
        assertNotNull(awaitPlayed(1980));

        group.setMode(AudioGroup.MODE_MUTED);
        // A value of 0 makes awaitSent's tolerance 0, so five frames in a row must decode to
        // exactly 0.
        assertTrue("muted sends silence", awaitSent(peer, 0));
        mPlayed.clear();
        assertNotNull("muted still plays", awaitPlayed(1980));

        group.setMode(AudioGroup.MODE_ON_HOLD);
        // awaitQuiet succeeds once 150 ms pass with no packet of any type.
        assertTrue("nothing sent on hold", awaitQuiet(peer));
        mPlayed.clear();
        Thread.sleep(200);
        assertTrue("nothing played on hold", mPlayed.isEmpty());

        group.setMode(AudioGroup.MODE_NORMAL);
        // After returning to normal mode, sending must resume within 1 s.
        assertNotNull(receive(peer, 0, 1000));
    }

    @Test
    public void sendDtmfSendsRfc4733Events() throws Exception {
        DatagramSocket peer = socket();
        RwAudioGroup group = group(null);
        AudioStream stream = stream(peer, AudioCodec.PCMU);
        // 101 becomes the event payload type that receive() filters on below.
        stream.setDtmfType(101);
        stream.join(group);
        // Sends event code 11; 16 is out of range and throws, which is checked at the end.
        group.sendDtmf(11);

        List<ByteBuffer> events = new ArrayList<>();
        // The test expects DTMF_FRAMES + 2 packets, and the last three of them carry the end bit.
        for (byte[] p; events.size() < RwAudioGroup.DTMF_FRAMES + 2
                && (p = receive(peer, 101, 3000)) != null; ) {
            events.add(ByteBuffer.wrap(p));
        }
        assertEquals(RwAudioGroup.DTMF_FRAMES + 2, events.size());
        assertEquals("marker on the first", 0x80 | 101, events.get(0).get(1) & 0xff);
        int duration = 0;
        for (int i = 0; i < events.size(); i++) {
            ByteBuffer e = events.get(i);
            // Each packet is a 12-byte header plus a 4-byte event: the code at offset 12, the end
            // bit in byte 13 and the duration in bytes 14 and 15. The timestamp at offset 4 stays
            // that of the first packet.
            assertEquals(16, e.limit());
            assertEquals(events.get(0).getInt(4), e.getInt(4));
            assertEquals(11, e.get(12));
            assertEquals("end bit on the last three", i >= RwAudioGroup.DTMF_FRAMES - 1,
                    (e.get(13) & 0x80) != 0);
            assertTrue(e.getShort(14) >= duration);
            duration = e.getShort(14);
        }
        // Durations never decrease and finish at DTMF_FRAMES times 160.
        assertEquals(RwAudioGroup.DTMF_FRAMES * 160, duration);
        assertThrows(IllegalArgumentException.class, () -> group.sendDtmf(16));
    }

    @Test
    public void conferenceMixesEachPeerWithTheOthersAndCleansUp() throws Exception {
        RwAudioGroup group = group(null);
        // Three peers, each with its own stream in one group; only the first two send audio.
        DatagramSocket[] peers = {socket(), socket(), socket()};
        AudioStream[] streams = new AudioStream[3];
        for (int i = 0; i < 3; i++) {
            streams[i] = stream(peers[i], AudioCodec.PCMU);
            streams[i].join(group);
        }
        feed(peers[0], streams[0].getLocalPort(), 2000);
        feed(peers[1], streams[1].getLocalPort(), 4000);

        // mic 1000, peer 0 says 1980 and peer 1 3964 (their G.711 values)
        assertTrue(awaitSent(peers[2], 1000 + 1980 + 3964));
        // Each peer hears the microphone and the other peers but never itself; silent peer 2 hears
        // everything.
        assertTrue(awaitSent(peers[0], 1000 + 3964));
        assertTrue(awaitSent(peers[1], 1000 + 1980));
        // The local track plays the sum of the two peers that talk.
        assertNotNull(awaitPlayed(1980 + 3964));

        // a stream leaves: the others go on
        streams[1].join(null);
        assertNull(streams[1].getGroup());
        assertTrue(awaitSent(peers[2], 1000 + 1980));

        group.clear();
        for (AudioStream stream : streams) {
            assertNull(stream.getGroup());
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getName().startsWith("RwAudioGroup"));
        }
        // A cleared group accepts a stream again. Peer 0 then hears only the microphone, because
        // no other member talks.
        streams[0].join(group);
        assertTrue("the group restarts", awaitSent(peers[0], 1000));
    }

    @Test
    public void srtpPacketsAreEncryptedAndDecryptWithTheKey() throws Exception {
        // The sender's group encrypts with the key and the receiver is given the same key; middle
        // relays the packets between them.
        AudioCrypto key = AudioCrypto.generate();
        DatagramSocket middle = socket();
        AudioStream sender = stream(middle, AudioCodec.PCMU);
        sender.join(group(key));
        AudioStream receiver = stream(socket(), AudioCodec.PCMU);
        receiver.setCrypto(key);
        receiver.join(group(null));

        byte[] plain = new byte[160];
        Arrays.fill(plain, (byte) 0xce);
        for (int i = 0; i < 5; i++) {
            byte[] packet = receive(middle, 0, 3000);
            assertEquals("RTP + 80-bit tag", 12 + 160 + 10, packet.length);
            // The payload differs from the plain 0xCE fill, so it was encrypted.
            assertFalse(Arrays.equals(plain, Arrays.copyOfRange(packet, 12, 172)));
            middle.send(new DatagramPacket(packet, packet.length, LO, receiver.getLocalPort()));
        }
        // After five packets relayed by hand, a background thread relays the rest so the receiver
        // gets a steady stream.
        feedFrom(middle, receiver.getLocalPort());
        assertNotNull("the receiver decrypts it", awaitPlayed(1000));

        // the reference packet of AES_CM_128_HMAC_SHA1_80 (the RFC 3711 B.3 master key)
        byte[] packet = Arrays.copyOf(hex("800f1234decafbadcafebabeabababababababababababababababab"), 38);
        new Srtp(hex("E1F97A0D3E018BE0D64FA32C06DE41390EC675AD498AFEEBB6960B3AABE6")).protect(packet, 28);
        assertArrayEquals(hex("800f1234decafbadcafebabe4e55dc4ce79978d88ca4d215949d2402b78d6acc99ea179b8dbb"),
                packet);
    }

    @Test
    public void statsFramesReachTheStatsSocketOnLollipop() throws Exception {
        // The test listens on this local name before the group starts and accepts on a separate
        // thread; the accept shows the group connected.
        LocalServerSocket server = new LocalServerSocket("com/teldavik/rw/rtpstats");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Lollipop for this test and restored in finally, so other tests see
        // the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP);
        try {
            Future<LocalSocket> accepted = executor.submit(server::accept);
            DatagramSocket peer = socket();
            AudioStream stream = stream(peer, AudioCodec.PCMU);
            stream.join(group(null));
            feed(peer, stream.getLocalPort(), 2000);
            LocalSocket client = accepted.get(5, TimeUnit.SECONDS);
            client.setSoTimeout(3000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            // Each frame is a 4-byte big-endian length followed by that many bytes of a
            // Wire-encoded RtpStatsMessage.
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            RtpStatsMessage message = new Wire().parseFrom(body, RtpStatsMessage.class);

            // The message id is the stream's local port.
            assertEquals(stream.getLocalPort(), (int) message.id);
            RtpStatsMessage.ReceiverStats r = message.receiver_stats;
            assertTrue(r.num_cumulative > 10);
            // Every packet carries 160 payload bytes, so byte_count is 160 times the packet count.
            // Over steady loopback nothing is dropped, and the first mask byte is all ones.
            assertEquals(160 * r.num_cumulative, (int) r.byte_count);
            assertEquals(PEER_SSRC, (int) r.synchronization_source);
            assertEquals(0, (int) r.num_cumulative_drop);
            assertEquals(0xff, r.pkt_mask.getByte(0) & 0xff);
            assertNotNull(r.num_cumulative_discarded_old);
            assertNotNull(r.num_cumulative_dropped_overflow);
            assertNotNull(r.jitter);
            assertNotNull(r.max_jitter);
            assertNotNull(r.pkt_index);
            RtpStatsMessage.SenderStats s = message.sender_stats;
            assertTrue(s.num_cumulative > 10);
            assertEquals(160 * s.num_cumulative, (int) s.byte_count);
            // There is one timestamp for each sent packet.
            assertEquals((int) s.num_cumulative, s.pkt_timestamps.size());
            assertNotNull(s.pkt_index);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            server.close();
            executor.shutdownNow();
        }
    }

    @Test
    public void modeTable() {
        int[] modes = {AudioGroup.MODE_ON_HOLD, AudioGroup.MODE_MUTED, AudioGroup.MODE_NORMAL,
                AudioGroup.MODE_ECHO_SUPPRESSION};
        // Rows follow the order of modes; the columns are sends, plays and records.
        boolean[][] table = {{false, false, false}, {true, true, false}, {true, true, true},
                {true, true, true}};
        for (int i = 0; i < modes.length; i++) {
            assertArrayEquals(table[i], new boolean[] {RwAudioGroup.sends(modes[i]),
                    RwAudioGroup.plays(modes[i]), RwAudioGroup.records(modes[i])});
        }
        RwAudioGroup group = new RwAudioGroup(RuntimeEnvironment.getApplication(), null);
        // Both MODE_LAST + 1 and -1 are rejected.
        assertThrows(IllegalArgumentException.class, () -> group.setMode(AudioGroup.MODE_LAST + 1));
        assertThrows(IllegalArgumentException.class, () -> group.setMode(-1));

        // echo suppression holds the microphone down only while the far end is louder
        short[] mic = new short[160];
        Arrays.fill(mic, (short) 800);
        int[] far = new int[160];
        Arrays.fill(far, 400);
        // A far end of 400, quieter than the 800 microphone, leaves it alone. A far end of 4000 is
        // louder and cuts the microphone from 800 to 100.
        RwAudioGroup.suppressEcho(mic, far);
        assertEquals(800, mic[0]);
        Arrays.fill(far, 4000);
        RwAudioGroup.suppressEcho(mic, far);
        assertEquals(100, mic[0]);
    }

    private RwAudioGroup group(AudioCrypto crypto) {
        // Tracked so that tearDown clears it.
        RwAudioGroup group = new RwAudioGroup(RuntimeEnvironment.getApplication(), crypto);
        mGroups.add(group);
        return group;
    }

    private DatagramSocket socket() throws Exception {
        // Port 0 asks for any free port on loopback; the socket is tracked so tearDown closes it.
        DatagramSocket socket = new DatagramSocket(0, LO);
        mSockets.add(socket);
        return socket;
    }

    /**
     * Points the stream at the given loopback port and sets its codec.
     */
    private static void setUp(AudioStream stream, int port, AudioCodec codec) {
        stream.associate(LO, port);
        stream.setCodec(codec);
    }

    private static AudioStream stream(DatagramSocket peer, AudioCodec codec) throws Exception {
        AudioStream stream = new AudioStream(LO);
        setUp(stream, peer.getLocalPort(), codec);
        return stream;
    }

    /** Sends a constant PCMU frame every 20 ms from the peer until its socket closes. */
    private static void feed(DatagramSocket peer, int port, int value) {
        // 172 bytes hold a 12-byte RTP header and 160 PCMU samples, one 20 ms frame at 8000 Hz,
        // which matches the sleep below.
        byte[] packet = new byte[172];
        Arrays.fill(packet, 12, 172, G711.encode(false, value));
        new Thread(() -> {
            try {
                for (int seq = 0; ; seq++) {
                    // The header is rewritten for each packet: version 2 (0x80), payload type 0,
                    // the sequence number, a timestamp advancing 160 per frame, and the fixed
                    // SSRC.
                    ByteBuffer.wrap(packet).put((byte) 0x80).put((byte) 0).putShort((short) seq)
                            .putInt(seq * 160).putInt(PEER_SSRC);
                    peer.send(new DatagramPacket(packet, packet.length, LO, port));
                    Thread.sleep(20);
                }
            } catch (Exception closed) {
                // the test ended
            }
        }).start();
    }

    /** Forwards what the middle socket receives to the port, until it closes. */
    private static void feedFrom(DatagramSocket middle, int port) {
        new Thread(() -> {
            try {
                byte[] data = new byte[2048];
                while (true) {
                    // The buffer is reused for every packet, and only p.getLength() bytes are
                    // forwarded.
                    DatagramPacket p = new DatagramPacket(data, data.length);
                    middle.receive(p);
                    middle.send(new DatagramPacket(data, p.getLength(), LO, port));
                }
            } catch (Exception closed) {
                // the test ended
            }
        }).start();
    }

    /** The next packet of the payload type (any with -1), or null after the wait. */
    private static byte[] receive(DatagramSocket socket, int type, int millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        byte[] data = new byte[2048];
        while (System.currentTimeMillis() < deadline) {
            // The timeout is the time left, at least 1 ms, because a timeout of 0 would wait
            // forever.
            socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
            DatagramPacket p = new DatagramPacket(data, data.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                return null;
            }
            // The low seven bits of byte 1 are the payload type, with the marker bit masked off.
            // Packets of other types are skipped until the deadline.
            if (type < 0 || (data[1] & 0x7f) == type) {
                return Arrays.copyOf(data, p.getLength());
            }
        }
        return null;
    }

    /** Whether the peer's socket goes quiet for 150 ms. */
    private static boolean awaitQuiet(DatagramSocket peer) throws Exception {
        long deadline = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < deadline) {
            // Any packet arriving within 150 ms starts the wait again; after 2 s of continuous
            // traffic it gives up.
            if (receive(peer, -1, 150) == null) {
                return true;
            }
        }
        return false;
    }

    /** Whether the peer gets five frames in a row of that value. */
    private static boolean awaitSent(DatagramSocket peer, int value) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        for (int row = 0; row < 5 && System.currentTimeMillis() < deadline; ) {
            byte[] p = receive(peer, 0, 1000);
            // Byte 100 is payload sample 88. A value within 5% counts toward the run, and anything
            // else, including a timeout, resets the run to zero. For 1980 the tolerance is 1980 /
            // 20 = 99.
            row = p != null && Math.abs(G711.decode(false, p[100]) - value) <= value / 20 ? row + 1 : 0;
            if (row == 5) {
                return true;
            }
        }
        return false;
    }

    private AudioTrack awaitPlayed(int value) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            Object[] frame = mPlayed.poll(100, TimeUnit.MILLISECONDS);
            // Returns the track of the first played frame near the value, or null after 5 s.
            if (frame != null && near((short[]) frame[1], value)) {
                return (AudioTrack) frame[0];
            }
        }
        return null;
    }

    private static boolean near(short[] samples, int value) {
        // Only full 160-sample frames count, and their middle sample must be within value / 20.
        // Because that is integer division, 0 must match exactly.
        return samples.length == 160 && Math.abs(samples[80] - value) <= value / 20;
    }

    private static byte[] hex(String s) {
        // Two hex digits make each byte, and a trailing odd digit is dropped.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
