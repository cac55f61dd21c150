/*
 * Runs a group of G.711 RTP streams on Java threads: add builds a Peer with its own receive thread
 * and starts the shared audio thread with the first stream, and remove stops that peer and, with
 * the last one, clears mThread so the audio loop ends. Each tick the audio thread copies the peer
 * list under the group lock, pulls one frame from each peer's jitter buffer, plays their sum and
 * hands each peer the mix minus its own audio. A Peer's receive fields are guarded by the Peer's
 * monitor, shared by its receive thread, pull and stats; its send fields belong to the audio
 * thread.
 */
package com.teldavik.rw.rtp.group;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rtp.AudioCodec;
import com.teldavik.rw.rtp.AudioCrypto;
import com.teldavik.rw.rtp.stream.AudioStream;
import com.teldavik.rw.rwtelephony.RtpStatsMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import okio.ByteString;

/**
 * The RW RTP audio group, the project's own Java engine: every 20 ms it takes a G.711 frame from
 * the microphone, mixes what each stream's peer sent (jitter-ordered) to the speaker, and sends
 * each peer the microphone plus the other peers. A receive thread per stream reads its socket.
 * Streams send with the group's SRTP key and receive with their own, when set. The counters of
 * each stream go once a second as {@link RtpStatsMessage}s to RtpStatsService (see report). The
 * threads run while the group has a stream.
 */
public class RwAudioGroup implements AudioGroup {
    private static final String TAG = RwAudioGroup.class.getSimpleName();

    static final String STATS_SOCKET = "com/teldavik/rw/rtpstats";
    static final int SAMPLE_RATE = 8000;
    /**
     * 160 samples at 8000 Hz is 20 ms, matching FRAME_NANOS, and one G.711 payload of 160 bytes.
     */
    static final int FRAME = 160;
    private static final long FRAME_NANOS = 20000000L;
    /**
     * 50 ticks of 20 ms make the one-second stats interval.
     */
    private static final int STATS_TICKS = 50;
    /**
     * Resolved when the class loads; if the service class or its callback method is absent,
     * statsCallback throws and class initialization fails.
     */
    private static final Method STATS_CALLBACK = statsCallback();
    /**
     * Playback of a peer starts only once this many frames are buffered.
     */
    private static final int PREBUFFER = 2;
    /**
     * Cap on buffered frames per peer, and also the gap past which pull jumps ahead.
     */
    private static final int MAX_BUFFERED = 10;
    /** An event lasts this many frames, then its end packet goes three times. */
    static final int DTMF_FRAMES = 5;
    /**
     * Goes into the low bits of the event's second byte, the RFC 4733 volume field, read as -10
     * dBm0.
     */
    private static final int DTMF_VOLUME = 10;
    /**
     * Caps sentTimestamps between reports; one second of audio is 50 packets, so 64 holds them
     * all.
     */
    private static final int MAX_TIMESTAMPS = 64;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context mContext;
    private final AudioCrypto mCrypto;
    /**
     * Guarded by the group monitor; insertion order fixes the order of mixing and of stats
     * messages.
     */
    private final Map<AudioStream, Peer> mPeers = new LinkedHashMap<>();
    private volatile int mMode = MODE_NORMAL;
    /**
     * The audio loop runs only while this still names its own thread, so setting it to null in
     * remove ends the loop.
     */
    private volatile Thread mThread;

    public RwAudioGroup(Context context, AudioCrypto crypto) {
        mContext = context;
        mCrypto = crypto;
    }

    @Override
    public AudioCrypto getCrypto() {
        return mCrypto;
    }

    public int getMode() {
        return mMode;
    }

    @Override
    public void setMode(int mode) {
        if (mode < 0 || mode > MODE_LAST) {
            throw new IllegalArgumentException("invalid mode: " + mode);
        }
        mMode = mode;
    }

    /** The mode table: whether a mode sends to the peers, plays them and reads the microphone. */
    static boolean sends(int mode) {
        // On hold neither sends nor plays; any mode other than normal and echo suppression still
        // sends and plays but feeds silence from the microphone.
        return mode != MODE_ON_HOLD;
    }

    static boolean plays(int mode) {
        return mode != MODE_ON_HOLD;
    }

    static boolean records(int mode) {
        return mode == MODE_NORMAL || mode == MODE_ECHO_SUPPRESSION;
    }

    /** Sends a telephone-event (0-9, *, #, A-D as 0-15) to every stream that has a DTMF type. */
    @Override
    public synchronized void sendDtmf(int event) {
        if (event < 0 || event > 15) {
            throw new IllegalArgumentException("invalid DTMF event: " + event);
        }
        for (Peer peer : mPeers.values()) {
            if (peer.dtmfType >= 0) {
                // Queued per peer and taken one at a time by the audio thread in Peer.send; peers
                // without a DTMF payload type ignore the event.
                peer.dtmf.add(event);
            }
        }
    }

    @Override
    public void add(AudioStream stream) {
        AudioCodec codec = stream.getCodec();
        // The check is on the engine number, so the peer may use any payload number for PCMU or
        // PCMA; that number goes in the headers.
        if (codec == null || (codec.getLocalPayloadType() != 0 && codec.getLocalPayloadType() != 8)) {
            throw new IllegalArgumentException("RW RTP takes PCMU and PCMA only: " + codec);
        }
        if (stream.getRemoteAddress() == null) {
            throw new IllegalStateException("stream not associated");
        }
        synchronized (this) {
            // A second add of the same stream is a no-op and starts no threads.
            if (mPeers.containsKey(stream)) {
                return;
            }
            Peer peer;
            try {
                // A failed SRTP setup leaves the stream out of the map, with no threads started.
                peer = new Peer(stream, codec);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("SRTP unavailable", e);
            }
            mPeers.put(stream, peer);
            peer.thread.start();
            // Only the first stream starts the audio thread; later ones join its loop at the next
            // tick's snapshot.
            if (mThread == null) {
                mThread = new Thread(this::run, TAG);
                mThread.start();
            }
        }
    }

    @Override
    public void remove(AudioStream stream) {
        Peer peer;
        Thread audio = null;
        synchronized (this) {
            peer = mPeers.remove(stream);
            if (peer == null) {
                return;
            }
            // Nulling mThread under the lock is what stops the loop; the thread reference is kept
            // to interrupt and join outside the lock.
            if (mPeers.isEmpty()) {
                audio = mThread;
                mThread = null;
            }
        }
        // The receive thread sees running false within its 50 ms socket timeout; the interrupt
        // wakes the audio thread from its sleep, and each join waits at most one second.
        peer.running = false;
        try {
            peer.thread.join(1000);
            if (audio != null) {
                audio.interrupt();
                audio.join(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (stream.getGroup() == this) {
            stream.join(null);
        }
    }

    @Override
    public void clear() {
        AudioStream[] streams;
        synchronized (this) {
            // Snapshot under the lock, then remove each stream outside it, since remove joins
            // threads and the audio thread needs the group lock every tick.
            streams = mPeers.keySet().toArray(new AudioStream[0]);
        }
        for (AudioStream stream : streams) {
            remove(stream);
        }
    }

    /** The audio thread: one 20 ms frame a tick, the stats once a second. */
    private void run() {
        AudioRecord record = null;
        AudioTrack track = null;
        LocalSocket stats = null;
        try {
            // A 25-frame buffer, 8000 bytes or half a second; if the recorder fails to initialize
            // it never starts, readMic returns false and the tick uses silence.
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, FRAME * 2 * 25);
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                record.startRecording();
            }
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, FRAME * 2 * 25,
                    AudioTrack.MODE_STREAM);
            // An uninitialized track is never played, so the play-state check below skips speaker
            // writes.
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.play();
            }
            short[] mic = new short[FRAME];
            int[] far = new int[FRAME];
            int[] mix = new int[FRAME];
            byte[] speaker = new byte[FRAME * 2];
            long next = System.nanoTime();
            // Counting from 1 makes the first report fall on tick 50, about one second in.
            for (int tick = 1; mThread == Thread.currentThread(); tick++) {
                Peer[] peers;
                synchronized (this) {
                    // Copied so no lock is held during audio reads, writes or socket sends.
                    peers = mPeers.values().toArray(new Peer[0]);
                }
                int mode = mMode;
                if (!records(mode) || !readMic(record, mic)) {
                    Arrays.fill(mic, (short) 0);
                }
                Arrays.fill(far, 0);
                // Each peer's own frame is kept so its outgoing mix can leave it out.
                short[][] heard = new short[peers.length][];
                boolean any = false;
                for (int i = 0; i < peers.length; i++) {
                    heard[i] = peers[i].pull();
                    if (heard[i] != null) {
                        any = true;
                        for (int j = 0; j < FRAME; j++) {
                            far[j] += heard[i][j];
                        }
                    }
                }
                if (mode == MODE_ECHO_SUPPRESSION) {
                    suppressEcho(mic, far);
                }
                // Ticks where no peer had a frame write nothing to the track rather than silence.
                if (plays(mode) && any && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    for (int j = 0; j < FRAME; j++) {
                        // Clipped to 16 bits and written little-endian, as ENCODING_PCM_16BIT
                        // expects.
                        int s = clip(far[j]);
                        speaker[2 * j] = (byte) s;
                        speaker[2 * j + 1] = (byte) (s >> 8);
                    }
                    track.write(speaker, 0, speaker.length);
                }
                for (int i = 0; i < peers.length; i++) {
                    for (int j = 0; j < FRAME; j++) {
                        // Mix-minus: with peers A, B and C, A is sent mic + B + C; the int sum is
                        // clipped only when encoded.
                        mix[j] = mic[j] + far[j] - (heard[i] == null ? 0 : heard[i][j]);
                    }
                    // Called even when not sending, so the timestamp keeps advancing and queued
                    // DTMF is dropped.
                    peers[i].send(mix, sends(mode));
                }
                if (tick % STATS_TICKS == 0) {
                    stats = report(stats, peers);
                }
                // An absolute schedule keeps the average at one frame per 20 ms; once more than
                // 100 ms behind it resets instead of bursting frames to catch up.
                next += FRAME_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                } else if (wait < -5 * FRAME_NANOS) {
                    next = System.nanoTime();
                }
            }
        } catch (InterruptedException e) {
            // the last stream left
        } catch (RuntimeException e) {
            // Any runtime failure ends the audio thread; the finally block still releases the
            // recorder, track and stats socket.
            RwLog.e(TAG, "audio thread failed", e);
        } finally {
            if (record != null) {
                record.release();
            }
            if (track != null) {
                track.release();
            }
            close(stats);
        }
    }

    private static boolean readMic(AudioRecord record, short[] mic) {
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return false;
        }
        // Reads until a full frame; a zero or negative count abandons the frame and the caller
        // fills it with silence.
        for (int n = 0; n < FRAME; ) {
            int count = record.read(mic, n, FRAME - n);
            if (count <= 0) {
                return false;
            }
            n += count;
        }
        return true;
    }

    /** Holds the microphone down (by 18 dB) while the far end is louder. */
    static void suppressEcho(short[] mic, int[] far) {
        // Compares summed absolute levels over one frame; far is the sum of all peers, and equal
        // levels leave the microphone as it is.
        long near = 0;
        long remote = 0;
        for (int j = 0; j < FRAME; j++) {
            near += Math.abs(mic[j]);
            remote += Math.abs(far[j]);
        }
        if (remote > near) {
            for (int j = 0; j < FRAME; j++) {
                mic[j] >>= 3;
            }
        }
    }

    private static int clip(int sample) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
    }

    /**
     * Hands on one stats message a stream, as the native engine did: on Lollipop, where
     * RtpStatsService listens on its own thread, as frames on its socket (4-byte big-endian
     * length, then the message); elsewhere the app only inits it, and the engine called its
     * callback directly.
     */
    private static LocalSocket report(LocalSocket socket, Peer[] peers) {
        // Off Lollipop no socket is kept: each peer's message goes straight to the callback, and
        // failures are only logged.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
            for (Peer peer : peers) {
                try {
                    STATS_CALLBACK.invoke(null, peer.stats().toByteArray());
                } catch (ReflectiveOperationException | RuntimeException e) {
                    RwLog.d(TAG, "rtp stats not sent: " + e);
                }
            }
            return null;
        }
        try {
            if (socket == null) {
                // Opened on first use and reused between reports; an IOException closes it and
                // returns null so the next report reconnects.
                socket = new LocalSocket();
                socket.connect(new LocalSocketAddress(STATS_SOCKET));
            }
            OutputStream out = socket.getOutputStream();
            for (Peer peer : peers) {
                byte[] message = peer.stats().toByteArray();
                // ByteBuffer is big-endian, so a 37-byte message goes out as 00 00 00 25 followed
                // by its bytes.
                out.write(ByteBuffer.allocate(4 + message.length).putInt(message.length)
                        .put(message).array());
            }
            out.flush();
            return socket;
        } catch (IOException e) {
            RwLog.d(TAG, "rtp stats not sent: " + e.getMessage());
            close(socket);
            return null;
        }
    }

    private static Method statsCallback() {
        try {
            Method m = Class.forName("com.teldavik.rw.rwtelephony.phone.RtpStatsService")
                    .getDeclaredMethod("callback", byte[].class);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close(LocalSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** The RTP header length with its CSRCs and extension. */
    static int headerLength(byte[] packet) {
        // The low four bits of byte 0 count CSRCs; with the X bit set the extension adds a 4-byte
        // header plus its length in 32-bit words, so 0x90 with extension length 1 gives 12 + 4 + 4
        // = 20.
        int length = 12 + 4 * (packet[0] & 0x0f);
        if ((packet[0] & 0x10) != 0 && packet.length >= length + 4) {
            length += 4 + 4 * (((packet[length + 2] & 0xff) << 8) | (packet[length + 3] & 0xff));
        }
        return length;
    }

    /** One stream in the group: its sending state, its receive thread and jitter buffer. */
    private final class Peer implements Runnable {
        final AudioStream stream;
        final DatagramSocket socket;
        final InetSocketAddress remote;
        final boolean alaw;
        final int type;
        final int dtmfType;
        final Srtp sender;
        final Srtp receiver;
        final Thread thread;
        final Queue<Integer> dtmf = new ConcurrentLinkedQueue<>();
        volatile boolean running = true;

        // sending (audio thread only)
        final int ssrc = RANDOM.nextInt();
        int seq = RANDOM.nextInt(0x10000);
        int timestamp = RANDOM.nextInt();
        int sentPackets;
        int sentBytes;
        int lastSentSeq;
        final List<Integer> sentTimestamps = new ArrayList<>();
        int dtmfEvent = -1;
        int dtmfStart;
        int dtmfCount;

        // receiving (guarded by this)
        final TreeMap<Long, short[]> buffer = new TreeMap<>();
        /**
         * -1 means nothing received yet; baseSeq is the first extended number and maxSeq the
         * highest.
         */
        long baseSeq = -1;
        long maxSeq = -1;
        /**
         * nextPlay is -1 while prebuffering; played is the last extended number handed out, and
         * anything at or below it is late.
         */
        long nextPlay = -1;
        long played = -1;
        /**
         * Bit i is set when maxSeq - i arrived.
         */
        long mask;
        int receivedPackets;
        int receivedBytes;
        int discarded;
        int overflow;
        int peerSsrc;
        long lastTransit;
        double jitter;
        double maxJitter;

        Peer(AudioStream stream, AudioCodec codec) throws GeneralSecurityException {
            this.stream = stream;
            socket = stream.getSocket();
            remote = new InetSocketAddress(stream.getRemoteAddress(), stream.getRemotePort());
            alaw = codec.getLocalPayloadType() == 8;
            // The peer's payload number: written in outgoing audio headers and required on
            // incoming packets.
            type = codec.type;
            dtmfType = stream.getDtmfType();
            // Outgoing packets use the group's key and incoming ones the stream's, each direction
            // with its own roll-over state.
            sender = mCrypto == null ? null : new Srtp(mCrypto.getKey());
            receiver = stream.getCrypto() == null ? null : new Srtp(stream.getCrypto().getKey());
            thread = new Thread(this, TAG + " " + stream.getLocalPort());
        }

        /** Sends this tick's frame, or the current telephone-event instead. */
        void send(int[] mix, boolean send) {
            // While not sending, queued tones are dropped and a running event is abandoned; a new
            // event takes the current timestamp as its start.
            if (!send) {
                dtmf.clear();
                dtmfEvent = -1;
            } else if (dtmfEvent < 0 && !dtmf.isEmpty()) {
                dtmfEvent = dtmf.poll();
                dtmfStart = timestamp;
                dtmfCount = 0;
            }
            // Sized for header, 160 payload bytes and the SRTP tag, so protect can append the tag
            // in place.
            byte[] packet = new byte[12 + FRAME + Srtp.TAG_LENGTH];
            int length;
            if (!send) {
                length = 0;
            } else if (dtmfEvent >= 0) {
                // dtmfCount runs 1 to 7, giving durations 160, 320, 480, 640, 800, 800, 800; the
                // marker is on the first, the end bit on counts 5, 6 and 7, and the event clears
                // after 7, all with timestamp dtmfStart.
                int duration = Math.min(++dtmfCount, DTMF_FRAMES) * FRAME;
                header(packet, dtmfType, dtmfCount == 1, dtmfStart);
                packet[12] = (byte) dtmfEvent;
                packet[13] = (byte) ((dtmfCount >= DTMF_FRAMES ? 0x80 : 0) | DTMF_VOLUME);
                packet[14] = (byte) (duration >> 8);
                packet[15] = (byte) duration;
                length = 16;
                if (dtmfCount >= DTMF_FRAMES + 2) {
                    dtmfEvent = -1;
                }
            } else {
                header(packet, type, false, timestamp);
                for (int j = 0; j < FRAME; j++) {
                    packet[12 + j] = G711.encode(alaw, clip(mix[j]));
                }
                length = 12 + FRAME;
            }
            // Advances every tick, including silent and DTMF ticks, so the audio clock keeps real
            // time.
            timestamp += FRAME;
            if (length == 0) {
                // Returning here means nothing is sent and the sequence number is left unchanged.
                return;
            }
            try {
                // Payload bytes are counted before the SRTP tag is added.
                int payload = length - 12;
                if (sender != null) {
                    length = sender.protect(packet, length);
                }
                socket.send(new DatagramPacket(packet, length, remote));
                sentPackets++;
                sentBytes += payload;
                lastSentSeq = seq;
                if (sentTimestamps.size() < MAX_TIMESTAMPS) {
                    // Read back from the header, so DTMF packets report their event start time.
                    sentTimestamps.add((packet[4] & 0xff) << 24 | (packet[5] & 0xff) << 16
                            | (packet[6] & 0xff) << 8 | (packet[7] & 0xff));
                }
            } catch (IOException | GeneralSecurityException e) {
                RwLog.d(TAG, "send failed: " + e.getMessage());
            }
            // Wraps at 16 bits and advances even when the send failed.
            seq = (seq + 1) & 0xffff;
        }

        private void header(byte[] packet, int payloadType, boolean marker, int time) {
            ByteBuffer.wrap(packet).put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType))
                    .putShort((short) seq).putInt(time).putInt(ssrc);
        }

        @Override
        public void run() {
            byte[] data = new byte[2048];
            DatagramPacket packet = new DatagramPacket(data, data.length);
            try {
                // The timeout lets the loop recheck running, which bounds how long remove waits.
                socket.setSoTimeout(50);
            } catch (IOException e) {
                RwLog.e(TAG, "rtp socket unusable", e);
                return;
            }
            while (running) {
                try {
                    packet.setLength(data.length);
                    socket.receive(packet);
                    receive(data, packet.getLength());
                } catch (SocketTimeoutException e) {
                    // check running
                } catch (IOException | GeneralSecurityException e) {
                    // A closed socket ends the thread; other receive or SRTP errors drop only that
                    // packet.
                    if (socket.isClosed()) {
                        return;
                    }
                }
            }
        }

        private void receive(byte[] data, int length) throws GeneralSecurityException {
            // At least a fixed header and RTP version 2 are required before anything else.
            if (length < 12 || (data[0] & 0xc0) != 0x80) {
                return;
            }
            // Authentication comes before header parsing; a failed packet counts as discarded.
            if (receiver != null && (length = receiver.unprotect(data, length)) < 0) {
                synchronized (this) {
                    discarded++;
                }
                return;
            }
            int offset = headerLength(data);
            // Packets of other payload types, including the peer's DTMF, are ignored, as are those
            // with no payload after the header.
            if ((data[1] & 0x7f) != type || offset >= length) {
                return;
            }
            ByteBuffer header = ByteBuffer.wrap(data);
            int seqNo = header.getShort(2) & 0xffff;
            int time = header.getInt(4);
            short[] pcm = new short[FRAME];
            // A payload shorter than 160 bytes leaves the rest of the frame silent.
            for (int j = 0; j < FRAME && offset + j < length; j++) {
                pcm[j] = G711.decode(alaw, data[offset + j]);
            }
            synchronized (this) {
                receivedPackets++;
                receivedBytes += length - offset;
                peerSsrc = header.getInt(8);
                // Arrival time in 8 kHz sample units minus the RTP timestamp; the jitter is the
                // RFC 3550 running average, moving 1/16 of each change.
                long transit = System.nanoTime() / (1000000000L / SAMPLE_RATE) - time;
                if (maxSeq >= 0) {
                    jitter += (Math.abs((int) (transit - lastTransit)) - jitter) / 16;
                    maxJitter = Math.max(maxJitter, jitter);
                }
                lastTransit = transit;
                // Extends the 16-bit number by the signed difference from maxSeq: with maxSeq
                // 65535, seqNo 2 gives (short)(2 - 65535) = 3, so ext 65538.
                long ext = maxSeq < 0 ? seqNo : maxSeq + (short) (seqNo - (int) (maxSeq & 0xffff));
                if (maxSeq < 0) {
                    baseSeq = ext;
                }
                if (ext > maxSeq) {
                    // Shifting records the new maximum as bit 0; a jump of 64 or more resets the
                    // window to that bit alone.
                    mask = ext - maxSeq >= 64 ? 1 : (mask << (ext - maxSeq)) | 1;
                    maxSeq = ext;
                } else if (maxSeq - ext < 64) {
                    mask |= 1L << (maxSeq - ext);
                }
                if (ext <= played || buffer.containsKey(ext)) {
                    discarded++;
                    return;
                }
                buffer.put(ext, pcm);
                // On overflow the oldest frame goes and, if playing, playback jumps to the new
                // oldest.
                if (buffer.size() > MAX_BUFFERED) {
                    buffer.pollFirstEntry();
                    overflow++;
                    if (nextPlay >= 0) {
                        nextPlay = buffer.firstKey();
                    }
                }
            }
        }

        /** The next frame to play, null while buffering or when the peer has gone quiet. */
        synchronized short[] pull() {
            // Prebuffering: wait for two frames, then start at the lowest buffered number.
            if (nextPlay < 0) {
                if (buffer.size() < PREBUFFER) {
                    return null;
                }
                nextPlay = buffer.firstKey();
            }
            // An underrun drops back to prebuffering.
            if (buffer.isEmpty()) {
                nextPlay = -1;
                return null;
            }
            // When the oldest frame is more than 10 ahead, playback skips the gap instead of
            // playing silence through it.
            if (buffer.firstKey() - nextPlay > MAX_BUFFERED) {
                nextPlay = buffer.firstKey();
            }
            // A missing number yields null, so that peer is silent for this tick, yet nextPlay
            // still advances.
            short[] pcm = buffer.remove(nextPlay);
            played = nextPlay++;
            return pcm;
        }

        /**
         * The stream's counters; id is its local port. Received: pkt_index the highest sequence
         * number, pkt_mask bit i (low bit of byte 0 first) set when pkt_index - i arrived, jitter
         * (RFC 3550) in ms times 10000, drops the packets never seen, discarded the late,
         * duplicate or unauthenticated ones. Sent: pkt_index the last sequence number and
         * pkt_timestamps the RTP timestamps sent since the last report.
         */
        synchronized RtpStatsMessage stats() {
            byte[] bits = new byte[8];
            for (int i = 0; i < 8; i++) {
                bits[i] = (byte) (mask >>> (8 * i));
            }
            // receivedPackets counts duplicates too, so it can exceed the expected count; the
            // result is clamped at 0.
            long lost = maxSeq < 0 ? 0 : maxSeq - baseSeq + 1 - receivedPackets;
            RtpStatsMessage.ReceiverStats received = new RtpStatsMessage.ReceiverStats.Builder()
                    .pkt_index((int) (maxSeq < 0 ? 0 : maxSeq & 0xffff))
                    .byte_count(receivedBytes)
                    .num_cumulative(receivedPackets)
                    .num_cumulative_drop((int) Math.max(0, lost))
                    .num_cumulative_discarded_old(discarded)
                    .num_cumulative_dropped_overflow(overflow)
                    .jitter((int) (jitter * 10000 * 1000 / SAMPLE_RATE))
                    .max_jitter((int) (maxJitter * 10000 * 1000 / SAMPLE_RATE))
                    .synchronization_source(peerSsrc)
                    .pkt_mask(ByteString.of(bits))
                    .build();
            RtpStatsMessage.SenderStats sent = new RtpStatsMessage.SenderStats.Builder()
                    .pkt_index(lastSentSeq)
                    .byte_count(sentBytes)
                    .num_cumulative(sentPackets)
                    .pkt_timestamps(new ArrayList<>(sentTimestamps))
                    .build();
            // Cleared so each report holds only timestamps sent since the previous one.
            sentTimestamps.clear();
            return new RtpStatsMessage.Builder().id(stream.getLocalPort())
                    .receiver_stats(received).sender_stats(sent).build();
        }
    }
}
