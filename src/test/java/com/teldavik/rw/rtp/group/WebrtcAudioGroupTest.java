package com.teldavik.rw.rtp.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Base64;

import com.teldavik.rw.rtp.AudioCodec;
import com.teldavik.rw.rtp.AudioCrypto;
import com.teldavik.rw.rtp.stream.AudioStream;
import com.teldavik.rw.webrtc.CellNetworkRequester;
import com.teldavik.rw.webrtc.CodecInst;
import com.teldavik.rw.webrtc.EngineProbe;
import com.teldavik.rw.webrtc.NativeWebRtcContextRegistry;
import com.teldavik.rw.webrtc.TransportInst;
import com.teldavik.rw.webrtc.VoiceEngine;
import com.teldavik.rw.webrtc.WebrtcConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebrtcAudioGroupTest {
    private static final InetAddress LO = InetAddress.getLoopbackAddress();
    private Application app;
    private final List<AudioStream> streams = new ArrayList<>();
    /**
     * The far end of every stream, on an ephemeral loopback port; stream() associates each
     * AudioStream with it, so what the engine sends arrives here and sendRtp() sends from here.
     */
    private final DatagramSocket peer = new DatagramSocket(0, LO);
    /**
     * RTP sequence number, carried across sendRtp() calls within a test so successive packets keep
     * counting up.
     */
    private int seq;

    /**
     * The DatagramSocket field initializer throws a checked SocketException, so Java requires
     * every constructor to declare it.
     */
    public WebrtcAudioGroupTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NativeWebRtcContextRegistry.getInstance().registerLibrary(app);
        // Sets the private static sInstance to null by reflection, dropping whatever instance an
        // earlier test left there.
        java.lang.reflect.Field requester = CellNetworkRequester.class.getDeclaredField("sInstance");
        requester.setAccessible(true);
        requester.set(null, null);
        // Starts each test from a single network: netId 100, Wi-Fi, connected and active; tests
        // that need more add them with network().
        shadowOf(cm()).clearAllNetworks();
        NetworkInfo wifi = network(100, ConnectivityManager.TYPE_WIFI);
        shadowOf(cm()).setActiveNetworkInfo(wifi);
    }

    @After
    public void tearDown() {
        for (AudioStream s : streams) {
            // Releasing the streams queues work on the engine looper, which idle(0) then runs
            // before the next test.
            s.release();
        }
        idle(0);
        peer.close();
        // The multi-transport switch lives on a singleton, so it is reset here to keep it from
        // carrying into later tests.
        WebrtcConfiguration.getInstance().setMultiTransportGloballyEnabled(false);
    }

    private ConnectivityManager cm() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Registers a connected NetworkInfo of the given type under a shadow Network with that netId,
     * and returns the info so the caller can make it active or mark it roaming.
     */
    private NetworkInfo network(int netId, int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm()).addNetwork(ShadowNetwork.newInstance(netId), info);
        return info;
    }

    /**
     * Advances the VoiceEngine looper's clock by ms and runs everything due by then; idle(0) runs
     * only what is already due.
     */
    private static void idle(long ms) {
        shadowOf(VoiceEngine.getLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Binds a stream to loopback, aims it at peer and gives it the codec AudioCodec.getCodec picks
     * for these SDP values; the stream is kept for release in tearDown.
     */
    private AudioStream stream(int type, String rtpmap, String fmtp) throws Exception {
        AudioStream s = new AudioStream(LO);
        s.associate(LO, peer.getLocalPort());
        s.setCodec(AudioCodec.getCodec(type, rtpmap, fmtp));
        streams.add(s);
        return s;
    }

    /**
     * Returns the text after the first "key=" in the channel's description, up to the next
     * whitespace, or null when the key is absent; the leading \b keeps a key such as "rtp" from
     * matching inside "srtp=".
     */
    private static String probe(int channel, String key) {
        Matcher m = Pattern.compile("\\b" + key + "=(\\S*)").matcher(EngineProbe.describe(channel));
        return m.find() ? m.group(1) : null;
    }

    /** port:enabled:dest:destPort:byes:key:hash:truncation of each transport of the channel. */
    private static List<String[]> transports(int channel) {
        List<String[]> result = new ArrayList<>();
        Matcher m = Pattern.compile("transport=(\\S*)").matcher(EngineProbe.describe(channel));
        while (m.find()) {
            // The -1 limit keeps empty fields, trailing ones included, so each field stays at its
            // index; the default transport's empty hash (checked below) still yields "".
            result.add(m.group(1).split(":", -1));
        }
        return result;
    }

    /**
     * Each packet is a 32-byte RTP packet: 0x80 gives version 2 with no padding, extension or
     * CSRCs, bytes 2 and 3 hold the sequence number big-endian, and the rest stay zero; it goes to
     * the transport's local port, field 0.
     */
    private void sendRtp(String[] transport, int packets) throws Exception {
        for (int i = 0; i < packets; i++) {
            byte[] rtp = new byte[32];
            rtp[0] = (byte) 0x80;
            rtp[2] = (byte) (seq >> 8);
            rtp[3] = (byte) seq++;
            peer.send(new DatagramPacket(rtp, rtp.length, LO, Integer.parseInt(transport[0])));
        }
    }

    /**
     * Extras of every SIP_CALL_RTP_STATS broadcast, in the order they were sent.
     */
    private List<Bundle> stats() {
        List<Bundle> result = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.teldavik.rw.SIP_CALL_RTP_STATS".equals(i.getAction())) {
                result.add(i.getExtras());
            }
        }
        return result;
    }

    /**
     * Transport types in the newest stats broadcast; this throws if none has been sent yet.
     */
    private int[] lastTypes() {
        List<Bundle> all = stats();
        return all.get(all.size() - 1).getIntArray("android.net.sip.TRANSPORT_TYPES");
    }

    /**
     * %02x on a Byte formats the unsigned value, so -1 gives "ff" and each byte gives exactly two
     * lowercase digits.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    @Test
    public void streamGetsChannelCodecsSrtpDefaultTransportAndStatsEvery500ms() throws Exception {
        File dump = File.createTempFile("downlink", ".rtp");
        // The property has to be set before the join and the idle(0) that set up the channel, then
        // cleared so later tests write no dump; the file is later checked for the rtpplay header.
        SystemProperties.set("rtp.save.packet.downlink", dump.getPath());
        AudioCrypto groupKey = AudioCrypto.generate();
        AudioStream s = stream(120, "opus/48000/2",
                "maxplaybackrate=16000; stereo=1; useinbandfec=1; maxaveragebitrate=24000");
        s.setCrypto(AudioCrypto.generate());
        // The stream's own key and the group key are both expected in the channel's srtp field, as
        // stream/group.
        WebrtcAudioGroup group = new WebrtcAudioGroup(app, groupKey);
        s.join(group);
        group.setMode(AudioGroup.MODE_NORMAL);
        idle(0);
        SystemProperties.set("rtp.save.packet.downlink", "");

        // send is name/rate/channels/local payload type/packet size: 960 samples is 20 ms at 48
        // kHz; rec keeps the peer's dynamic type 120.
        assertEquals("opus/48000/2/111/960", probe(0, "send"));
        assertEquals("opus/120", probe(0, "rec"));
        // From the fmtp: maxplaybackrate=16000, useinbandfec=1 turned into 1,
        // maxaveragebitrate=24000.
        assertEquals("16000 1 24000", probe(0, "maxpb") + " " + probe(0, "fec") + " " + probe(0, "bitrate"));
        assertEquals(hex(s.getCrypto().getKey()) + "/" + hex(groupKey.getKey()), probe(0, "srtp"));
        assertEquals("127", probe(0, "dtmf"));
        assertTrue(new String(Files.readAllBytes(dump.toPath())).startsWith("#!rtpplay1.0"));
        List<String[]> t = transports(0);
        assertEquals(1, t.size());
        // Fields 1 to 3 of the only transport: enabled, destination address and destination port,
        // which must be the peer's.
        assertEquals(Arrays.asList("1", "127.0.0.1", "" + peer.getLocalPort()), Arrays.asList(t.get(0)).subList(1, 4));

        sendRtp(t.get(0), 10);
        idle(1000);
        List<Bundle> stats = stats();
        // After 1000 ms of idling, three broadcasts in all; the third reports 500 ms elapsed and
        // all 10 packets on the single Wi-Fi transport.
        assertEquals(3, stats.size());
        assertEquals(500_000_000L, stats.get(2).getLong("android.net.sip.EXTRA_WEBRTC_ELAPSED_NANOS"));
        assertArrayEquals(new int[] {ConnectivityManager.TYPE_WIFI}, stats.get(2).getIntArray("android.net.sip.TRANSPORT_TYPES"));
        assertArrayEquals(new int[] {10}, stats.get(2).getIntArray("android.net.sip.TRANSPORT_USED_PACKETS"));
        assertEquals(16384, stats.get(2).getInt("android.net.sip.EXTRA_RTP_EXPANSION_RATE"));
        assertEquals(0, stats.get(1).getInt("android.net.sip.EXTRA_RTP_EXPANSION_RATE"));
        assertEquals(0, stats.get(0).getInt("android.net.sip.EXTRA_RTP_CURRENT_BUFFER_SIZE"));

        // Leaving as the last stream removes channel 0 and releases the engine itself.
        s.join(null);
        idle(0);
        assertNull(EngineProbe.describe(0));
        assertNull(VoiceEngine.getEngine());
    }

    @Test
    public void fmtpParsingAndCodecPayloadMapping() throws Exception {
        // With no group key and no stream key, the srtp field is "/" on each channel.
        WebrtcAudioGroup group = new WebrtcAudioGroup(app, null);
        stream(96, "opus/48000/2", "stereo=0;maxplaybackrate=0").join(group);
        stream(97, "OPUS/48000/2", null).join(group);
        stream(98, "opus/48000/2", "useinbandfec=0 stereo=2 maxaveragebitrate=high").join(group);
        stream(0, null, "stereo=1").join(group);
        stream(99, "iLBC/8000", null).join(group);
        idle(0);
        // Traced: stereo=0 gives 1 channel and stereo=2 gives 2; maxplaybackrate absent or 0 gives
        // 8000; fec is -1 without useinbandfec and 0 for useinbandfec=0; a missing or non-numeric
        // bitrate gives 16000; space-separated fmtp parses like semicolon-separated; the rtpmap
        // name matches in any case; PCMU ignores stereo=1 and has no Opus fields (-1), its 160
        // samples being 20 ms at 8 kHz; iLBC's 240 samples are 30 ms at 8 kHz.
        String[][] expected = {
            {"opus/48000/1/111/960", "opus/96", "8000", "-1", "16000"},
            {"opus/48000/1/111/960", "opus/97", "8000", "-1", "16000"},
            {"opus/48000/2/111/960", "opus/98", "8000", "0", "16000"},
            {"PCMU/8000/1/0/160", "PCMU/0", "-1", "-1", "-1"},
            {"iLBC/8000/1/102/240", "iLBC/99", "-1", "-1", "-1"},
        };
        for (int ch = 0; ch < expected.length; ch++) {
            assertArrayEquals(expected[ch], new String[] {probe(ch, "send"), probe(ch, "rec"), probe(ch, "maxpb"),
                    probe(ch, "fec"), probe(ch, "bitrate")});
            assertEquals("/", probe(ch, "srtp"));
        }
        // every codec the engine lists has the local payload type AudioCodec gives its name
        VoiceEngine engine = VoiceEngine.getEngine();
        // Entries are "name=type" for the six known codecs; every engine codec must remove one,
        // and none may be left over, so the engine's list and these six match one to one.
        List<String> mapped = new ArrayList<>();
        for (AudioCodec known : new AudioCodec[] {AudioCodec.PCMU, AudioCodec.PCMA, AudioCodec.G722,
                AudioCodec.ILBC, AudioCodec.ISAC, AudioCodec.OPUS}) {
            mapped.add(known.rtpmap.split("/")[0].toLowerCase() + "=" + known.getLocalPayloadType());
        }
        for (int i = 0; i < engine.numOfCodecs(); i++) {
            CodecInst codec = engine.getCodec(i);
            assertTrue(codec.toString(), mapped.remove(codec.name().toLowerCase() + "=" + codec.plType()));
            // Each CodecInst returned by getCodec is disposed once it has been checked.
            codec.dispose();
        }
        assertEquals(Arrays.asList(), mapped);
    }

    @Test
    public void modeTableAndDtmf() throws Exception {
        WebrtcAudioGroup group = new WebrtcAudioGroup(app, null);
        stream(0, null, null).join(group);
        String flags = "";
        // Each mode is applied and run on the looper before the flags are read; traced, mode 2
        // gives 111, 1 gives 101, 3 gives 111 and 0 gives 000.
        for (int mode : new int[] {2, 1, 3, 0}) {
            group.setMode(mode);
            idle(0);
            flags += probe(0, "flags") + " ";
        }
        // send listen playout
        assertEquals("111 101 111 000 ", flags);
        try {
            // A mode past MODE_LAST is rejected with IllegalArgumentException.
            group.setMode(AudioGroup.MODE_LAST + 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        group.setMode(AudioGroup.MODE_NORMAL);
        // One digit sent gives an event count of 1 on the channel.
        group.sendDtmf(5);
        idle(0);
        assertEquals("1", probe(0, "events"));
    }

    @Test
    public void multipathAddsTransportsThatMultiPathManagerSwitchesFromStats() throws Exception {
        // Besides Wi-Fi 100: mobile 101, a second Wi-Fi 102, and a roaming mobile-HIPRI 103; only
        // 101 ends up with a transport here.
        Network mobile = ShadowNetwork.newInstance(101);
        network(101, ConnectivityManager.TYPE_MOBILE);
        network(102, ConnectivityManager.TYPE_WIFI);
        NetworkInfo roaming = network(103, ConnectivityManager.TYPE_MOBILE_HIPRI);
        roaming.setRoaming(true);
        byte[] secret = "0123456789abcdef0123456789abcdef".getBytes("US-ASCII");
        String salt = Base64.encodeToString("salt-0123456789a".getBytes("US-ASCII"), Base64.NO_WRAP);
        AudioStream s = stream(96, "opus/48000/2", null);
        // Multi-transport is configured on the stream with its first argument false; the global
        // switch is turned on before the group exists.
        s.setMultiTransport(false, secret, salt);
        WebrtcConfiguration.getInstance().setMultiTransportGloballyEnabled(true);
        WebrtcAudioGroup group = new WebrtcAudioGroup(app, null);
        s.join(group);
        group.setMode(AudioGroup.MODE_NORMAL);
        // At 3500 ms multipath is still off and there is only the default transport.
        idle(3500);
        assertFalse(group.isMultiTransportEnabled());
        assertEquals(1, transports(0).size());

        // multipath comes on after 4 s; nothing arrives, so MultiPathManager turns the cell path on
        idle(1000);
        assertTrue(group.isMultiTransportEnabled());
        List<String[]> t = transports(0);
        assertEquals(2, t.size());
        assertEquals("1", t.get(1)[1]);
        assertArrayEquals(new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}, lastTypes());
        // by default only the costly (cell) path is truncated
        group.setPacketTruncation(30);
        idle(0);
        // Field 7 is the truncation; the Wi-Fi path keeps 0 while the cell path takes the 30.
        assertEquals("0 30", transports(0).get(0)[7] + " " + transports(0).get(1)[7]);
        // registration hash: SHA-256 of salt, secret, key (little-endian)
        ByteBuffer input = ByteBuffer.allocate(16 + 32 + 4).order(ByteOrder.LITTLE_ENDIAN);
        input.put(Base64.decode(salt, 0)).put(secret).putInt(Integer.parseInt(t.get(1)[5]));
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(input.array())), t.get(1)[6]);
        assertEquals("", t.get(0)[6]);

        // audio flows on the default path alone: the cell path goes off once its share decays
        for (int i = 0; i < 3; i++) {
            sendRtp(t.get(0), 25);
            idle(500);
        }
        assertEquals("1", transports(0).get(1)[1]);
        for (int i = 0; i < 3; i++) {
            sendRtp(t.get(0), 25);
            idle(500);
        }
        assertEquals("0", transports(0).get(1)[1]);
        assertArrayEquals(new int[] {ConnectivityManager.TYPE_WIFI}, lastTypes());

        // the lost network's transport is dropped for good, with a bye
        shadowOf(cm()).removeNetwork(mobile);
        // Each registered network callback is told about the lost network by hand.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm()).getNetworkCallbacks()) {
            callback.onLost(mobile);
        }
        // Even with costly transports allowed, the lost network's transport stays disabled with
        // its bye field (4) set to 1, and it stays in the list as the second of two.
        group.setCostlyTransportsEnabled(true);
        idle(0);
        t = transports(0);
        assertEquals("0:1", t.get(1)[1] + ":" + t.get(1)[4]);
        assertEquals(2, t.size());
        try {
            // Creating a transport on the removed network fails with TransportException.
            TransportInst.create(app, VoiceEngine.getEngine(), 0, mobile, s);
            fail();
        } catch (TransportInst.TransportException expected) {
        }
    }

    @Test
    public void rejoinAfterTheLastStreamLeftStartsTheGroupAfresh() throws Exception {
        Network mobile = ShadowNetwork.newInstance(101);
        network(101, ConnectivityManager.TYPE_MOBILE);
        AudioStream s = stream(0, null, null);
        // Here multi-transport is configured with its first argument true, and without the global
        // switch.
        s.setMultiTransport(true, new byte[32], Base64.encodeToString(new byte[16], Base64.NO_WRAP));
        WebrtcAudioGroup group = new WebrtcAudioGroup(app, null);
        s.join(group);
        idle(4000);
        // Allowing costly transports after 4 s turns the cell path on.
        group.setCostlyTransportsEnabled(true);
        idle(0);
        assertEquals("1", transports(0).get(1)[1]);

        // a re-INVITE rejoins the only stream: the group is torn down, then set up as on the first join
        s.join(null);
        s.join(group);
        idle(4000);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm()).getNetworkCallbacks()) {
            // The mobile network is announced again to every registered callback.
            callback.onAvailable(mobile);
        }
        idle(0);
        // the cell network is asked for again, and the cell path starts off
        assertEquals(2, shadowOf(cm()).getNetworkCallbacks().size());
        // The cell path starts off even though costly transports were allowed before the leave, so
        // that setting did not survive the group's teardown.
        assertEquals("0", transports(0).get(1)[1]);
        s.join(null);
        idle(0);
        // The last leave releases the engine.
        assertNull(VoiceEngine.getEngine());
    }
}
