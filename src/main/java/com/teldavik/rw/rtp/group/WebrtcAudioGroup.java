/*
 * Runs a group of audio streams on a VoiceEngine, giving each stream its own engine channel and
 * doing every operation on the engine's looper through Handler messages. The public methods only
 * post messages, and handleMessage sends each one to a handle* method. Those methods create and
 * configure channels (codec, Opus fmtp settings, SRTP keys, DTMF payload type, a default
 * transport), apply the current mode to every channel, and, once multipath is on, keep per-network
 * extra transports in step with the connected networks. The constructor queues initialization
 * ahead of any later message. Removing the last stream destroys the group, and a later add
 * initializes it again.
 */
package com.teldavik.rw.rtp.group;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.rtp.AudioCodec;
import com.teldavik.rw.rtp.AudioCrypto;
import com.teldavik.rw.rtp.stream.AudioStream;
import com.teldavik.rw.webrtc.CellNetworkRequester;
import com.teldavik.rw.webrtc.CodecInst;
import com.teldavik.rw.webrtc.MultiPathManager;
import com.teldavik.rw.webrtc.TransportInst;
import com.teldavik.rw.webrtc.VoiceEngine;
import com.teldavik.rw.webrtc.WebrtcConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebrtcAudioGroup extends Handler implements AudioGroup {
    
    private static final String TAG = WebrtcAudioGroup.class.getSimpleName();
    
    /**
     * Message codes handled by handleMessage. Int payloads (mode, DTMF event, bitrate, truncation
     * percent, constructor modifier) travel in arg1, and AudioStream or Network objects travel in
     * obj.
     */
    private static final int MSG_SET_MODE = 0x9000;
    private static final int MSG_ADD_STREAM = 0x9001;
    private static final int MSG_REMOVE_STREAM = 0x9002;
    private static final int MSG_INITIALIZE = 0x9003;
    private static final int MSG_SEND_DTMF = 0x9004;
    private static final int MSG_UPDATE_TRANSPORTS = 0x9005;
    private static final int MSG_SET_BITRATE = 0x9006;
    private static final int MSG_ENABLE_COSTLY_TRANSPORTS = 0x9007;
    private static final int MSG_DISABLE_COSTLY_TRANSPORTS = 0x9008;
    private static final int MSG_SET_PACKET_TRUNCATION = 0x9009;
    
    /**
     * Code handed to CellNetworkRequester in handleInitialize. When arg1 is MSG_TYPE_NETWORK_LOST,
     * obj holds the lost Network, whose transports are dropped before the usual resync.
     */
    private final static int MSG_NETWORKS_UPDATED = 0x9010;
    private final static int MSG_ENABLE_MULTIPATH = 0x9011;
    
    /**
     * Network types whose transports are enabled from initialization on. Type 8 is also kept
     * unconditionally by transportInNetworkList.
     */
    private final static Integer[] DEFAULT_ENABLED_NETWORK_TYPES = new Integer[] {
        8,
        ConnectivityManager.TYPE_ETHERNET,
        ConnectivityManager.TYPE_WIFI
    };
    
    /**
     * Network types counted as costly: setCostlyTransportsEnabled adds them to or removes them
     * from mEnabledNetworkTypes, and isTransportCostly uses them to choose which transports get
     * truncation.
     */
    private final static Integer[] CELLULAR_NETWORK_TYPES = new Integer[] {
        ConnectivityManager.TYPE_BLUETOOTH,
        ConnectivityManager.TYPE_MOBILE,
        ConnectivityManager.TYPE_MOBILE_HIPRI
    };
    
    /**
     * Union of both arrays, built once. shouldNetworkBeEnabled accepts only these types whether or
     * not costly transports are on; the enable or disable choice is made later for each transport.
     */
    private final static List<Integer> ALLOWED_NETWORK_TYPES = new ArrayList<>();
    static {
        ALLOWED_NETWORK_TYPES.addAll(Arrays.asList(DEFAULT_ENABLED_NETWORK_TYPES));
        ALLOWED_NETWORK_TYPES.addAll(Arrays.asList(CELLULAR_NETWORK_TYPES));
    }
    
    /**
     * Bit in the constructor modifier that skips the MultiPathManager listener.
     */
    public final static int DISABLE_MULTIPATH_MASTER = 1;
    
    /**
     * Per-stream engine state: the channel id from createChannel and its transports, the default
     * one (null network) first and then per-network ones. getConstTransports copies the list into
     * a new array, so later list changes don't affect the caller's array.
     */
    public static class WebrtcStream {
        int channel;
        List<TransportInst> transports = new LinkedList<>();
        public TransportInst[] getConstTransports() {
            return transports.toArray(new TransportInst[transports.size()]);
        }
    }

    private Context mContext;
    private final Map<AudioStream, WebrtcStream> mStreams;
    private final AudioCrypto mCrypto;
    /**
     * Starting on hold means a newly added channel neither sends nor plays until setMode moves to
     * another mode.
     */
    private int mMode = MODE_ON_HOLD;
    private WebrtcDebugger mDebug;
    private Set<Integer> mEnabledNetworkTypes = new LinkedHashSet<>();
    /**
     * Set by destroy and cleared by handleInitialize. handleAddStream initializes again while it
     * is true, and handleEnableMultiPath ignores requests while it is true.
     */
    private boolean mDestroyed;
    private WebrtcRtpStatsBroadcaster mStatsBroadcaster;
    private boolean mMultiPathEnabled;
    /**
     * Truncation percent that handleUpdateTransports pushes to transports. It stays stored even
     * while multipath is off.
     */
    private int mTruncation;
    
    public WebrtcAudioGroup(Context context, AudioCrypto crypto) {
        this(context, crypto, 0);
    }
    
    /**
     * Binding the handler to the VoiceEngine looper puts every handle* method on that thread.
     * Initialization is posted rather than run here, and messages from one thread are handled in
     * order, so an add or setMode sent right after construction finds the group initialized.
     */
    public WebrtcAudioGroup(Context context, AudioCrypto crypto, int modifier) {
        super(VoiceEngine.getLooper());
        mContext = context;
        mStreams = new HashMap<AudioStream, WebrtcStream>();
        mCrypto = crypto;
        RwLog.d(TAG, toString() + " constructed");
        sendMessage(obtainMessage(MSG_INITIALIZE, modifier, 0));
    }

    @Override
    public AudioCrypto getCrypto() {
        return mCrypto;
    }
    
    @Override
    public void setMode(int mode) {
        // Only the range check runs on the caller's thread, so a bad mode throws at once instead
        // of on the looper.
        if (mode < 0 || mode > MODE_LAST) {
            throw new IllegalArgumentException("Invalid mode");
        }
        sendMessage(obtainMessage(MSG_SET_MODE, mode, 0));
    }
    
    @Override
    public void add(AudioStream stream) {
        sendMessage(obtainMessage(MSG_ADD_STREAM, stream));
    }
    
    @Override
    public void sendDtmf(int event) {
        sendMessage(obtainMessage(MSG_SEND_DTMF, event, 0));
    }
    
    @Override
    public void clear() {
        // Off the looper, clear re-posts itself and returns without waiting. On the looper it
        // iterates a copy of the keys, so changes to mStreams made during join cannot disturb the
        // loop.
        if (Looper.myLooper() != getLooper()) {
            post(this::clear);
            return;
        }
        for (AudioStream s : new LinkedList<AudioStream>(mStreams.keySet())) {
            RwLog.w(TAG, toString() + " removing existing stream " +
                    s);
            s.join(null);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case MSG_ENABLE_MULTIPATH: {
                    handleEnableMultiPath();
                    break;
                }
                case MSG_NETWORKS_UPDATED: {
                    // Lost-network transports are removed first, and the resync then rebuilds
                    // transports from the networks still connected.
                    if (msg.arg1 == CellNetworkRequester.MSG_TYPE_NETWORK_LOST) {
                        handleRemoveTransport((Network)msg.obj);
                    }
                    handleUpdateTransports();
                    break;
                }
                case MSG_SET_MODE: {
                    handleSetMode(msg.arg1);
                    break;
                }
                case MSG_ADD_STREAM: {
                    handleAddStream((AudioStream)msg.obj);
                    break;
                }
                case MSG_REMOVE_STREAM: {
                    handleRemoveStream((AudioStream)msg.obj);
                    break;
                }
                case MSG_INITIALIZE: {
                    handleInitialize(msg.arg1);
                    break;
                }
                case MSG_SEND_DTMF: {
                    handleSendDtmf(msg.arg1);
                    break;
                }
                case MSG_UPDATE_TRANSPORTS: {
                    handleUpdateTransports();
                    break;
                }
                case MSG_SET_BITRATE: {
                    handleSetBitrate(msg.arg1);
                    break;
                }
                case MSG_ENABLE_COSTLY_TRANSPORTS: {
                    handleSetCostlyTransportsEnabled(true);
                    break;
                }
                case MSG_DISABLE_COSTLY_TRANSPORTS: {
                    handleSetCostlyTransportsEnabled(false);
                    break;
                }
                case MSG_SET_PACKET_TRUNCATION: {
                    handleSetPacketTruncation(msg.arg1);
                    break;
                }
                default:
                        RwLog.e(TAG, "dropping unknown message: " + msg.what);
                    break;
            }
        }
    }
    
    /**
     * The modifier's DISABLE_MULTIPATH_MASTER bit decides whether a MultiPathManager, given this
     * group, listens to stats. The method then registers the group with the engine, starts the
     * debugger and subscribes to network changes with MSG_NETWORKS_UPDATED, clearing mDestroyed
     * last.
     */
    private void handleInitialize(int modifier) {
        RwLog.d(TAG, toString() + " initializing");
        
        mStatsBroadcaster = new WebrtcRtpStatsBroadcaster(
            mContext, VoiceEngine.getLooper());
        
        if ((modifier & DISABLE_MULTIPATH_MASTER) != 0) {
            RwLog.i(TAG, "multipath master disabled!");
        } else {
            mStatsBroadcaster.addListener(new MultiPathManager(this));
        }
        
        // Resetting to the defaults on every initialization means a group initialized again loses
        // cellular types enabled earlier.
        mEnabledNetworkTypes.clear();
        mEnabledNetworkTypes.addAll(Arrays.asList(DEFAULT_ENABLED_NETWORK_TYPES));
        VoiceEngine.registerAudioGroup(mContext, this);
        mDebug = new WebrtcDebugger();
        mDebug.start();
        
        CellNetworkRequester.getInstance(mContext).registerNetworkListener(
                this, MSG_NETWORKS_UPDATED);
        mDestroyed = false;
        
        RwLog.d(TAG, toString() + " initialized");
    }
    
    /**
     * Setting the same mode again is a no-op; a change is applied to all current channels at once.
     */
    private void handleSetMode(int mode) {
        if (mMode != mode) {
            RwLog.d(TAG, toString() + " switching mode from " +
                            modeToString(mMode) +
                            " to " +
                            modeToString(mode));
            mMode = mode;
            updateChannelModes();
        }
    }
    
    /**
     * Maps the mode to engine calls on each channel. ON_HOLD stops send, listen and playout; MUTED
     * stops listen and starts playout; NORMAL and ECHO_SUPPRESSION start listen and playout. A
     * call not returning 0 makes check throw, leaving later channels in their old mode. With no
     * engine it only logs.
     */
    private void updateChannelModes() {
        VoiceEngine engine = VoiceEngine.getEngine();
        if (engine == null) {
            RwLog.e(TAG, "there was no active VoiceEngine to apply mode " + mMode);
            return;
        } else {
            RwLog.d(TAG, toString() + " applying mode setting: " + modeToString(mMode));
        }
        
        for (WebrtcStream s : mStreams.values()) {
            switch (mMode) {
                case MODE_ON_HOLD: {
                    check(engine.stopSend(s.channel) == 0, "error stopping send " + s);
                    check(engine.stopListen(s.channel) == 0, "error starting listen " + s);
                    check(engine.stopPlayout(s.channel) == 0, "error stopping playout " + s);
                    break;
                }
                case MODE_MUTED: {
                    check(engine.stopListen(s.channel) == 0, "error stopping listen " + s);
                    check(engine.startPlayout(s.channel) == 0, "error starting playout " + s);
                    break;
                }
                case MODE_NORMAL:
                case MODE_ECHO_SUPPRESSION: {
                    check(engine.startListen(s.channel) == 0, "error starting listen " + s);
                    check(engine.startPlayout(s.channel) == 0, "error starting playout " + s);
                    break;
                }
            }
            // Send is started in every mode except hold, MUTED included.
            if (mMode != MODE_ON_HOLD) {
                check(engine.startSend(s.channel) == 0, "error starting send " + s);
            }
        }
    }
    
    /**
     * Runs from the MSG_ENABLE_MULTIPATH that handleAddStream schedules 4 seconds ahead. It asks
     * for a cellular network only once until destroy clears mMultiPathEnabled.
     */
    private void handleEnableMultiPath() {
        if (!mDestroyed) {
            if (!mMultiPathEnabled) {
                RwLog.d(TAG, toString() + ": enabling multipath");
                mMultiPathEnabled = true;
                CellNetworkRequester.getInstance(mContext).requestCellNetwork(mContext, this);
            }
        }
    }

    public void handleAddStream(AudioStream stream) {
        WebrtcConfiguration config = WebrtcConfiguration.getInstance();
        // Initializing again here always uses modifier 0, so the MultiPathManager listener is
        // attached even if the constructor disabled it.
        if (mDestroyed) {
            RwLog.i(TAG, "adding stream to a previously dead instance");
            handleInitialize(0);
        }
        
        VoiceEngine engine = VoiceEngine.getEngine();
        check(engine != null, "VoiceEngine was not initialized");
        // A null or already added stream gets no new channel; transports and modes are still
        // resynced.
        if (stream == null || mStreams.containsKey(stream)) {
            // reconsider transports even if stream already existed
            handleUpdateTransports();
            updateChannelModes();
            return;
        }
        
        // Either the stream's flag or the global setting schedules multipath, and the same two
        // flags later decide which streams handleUpdateTransports touches.
        boolean enableMultiPath =
                stream.isMultiTransportEnabled() ||
                        config.isMultiTransportGloballyEnabled();
        
        if (enableMultiPath) {
            // enable multipath after a delay
            sendEmptyMessageDelayed(MSG_ENABLE_MULTIPATH, 4_000);
        }
        
        CodecInst codec = null;
        WebrtcStream webrtcStream = new WebrtcStream();
        
        // A NullPointerException or a failed check anywhere below deletes the new channel and
        // rethrows as IllegalStateException. The codec is disposed in finally either way. For
        // example, if getCodec finds no match it returns null, codec.name() throws, and the
        // channel is deleted.
        try {
            //
            // 1. Create audio channel
            //
            webrtcStream.channel = engine.createChannel();
            
            RwLog.d(TAG, toString() + " adding new stream " +
                            webrtcStream.channel +
                            " on port " +
                            stream.getRemotePort());
            
            Map<String, Integer> fmtpParams =
                    getFmtpParams(stream.getCodec().fmtp);

            //
            // 2. Retrieve and configure codec
            //
            codec = getCodec(stream.getCodec());
            
            // Opus channel count: stereo=0 gives 1, any other stereo value gives 2, and no stereo
            // parameter gives 1.
            if (codec.name().equalsIgnoreCase("opus")) {
                final Integer stereoParam = fmtpParams.get("stereo");
                
                if (stereoParam != null) {
                    codec.setChannels(stereoParam == 0 ? 1 : 2);
                } else {
                    codec.setChannels(1);
                }
            }
            
            // Only a positive configured packet size overrides the codec's own; zero or negative
            // leaves it unchanged.
            final int packetSize = config.getPacketSize();
            if (packetSize > 0) {
                RwLog.d(TAG, toString() + " applying packet size setting: " +
                                config.getPacketSize()
                        );
                codec.setPacSize(packetSize);
            }
            
            // The send codec is set while the codec still carries the engine's local payload type.
            // Only the receive codec below gets the payload type changed afterward.
            check(engine.setSendCodec(webrtcStream.channel, codec) == 0, "error setting send codec");
            
            // use the payload type from the remote peer
            codec.setPlType(stream.getCodec().type);
            
            check(engine.setRecCodec(webrtcStream.channel, codec) == 0, "error setting recv codec");
            
            // Opus defaults: missing or non-positive maxplaybackrate gives 8000, and missing
            // maxaveragebitrate gives 16000. FEC is touched only when useinbandfec is present,
            // where any nonzero value turns it on.
            if (codec.name().equalsIgnoreCase("opus")) {
                Integer fmtpMaxPlaybackRate = fmtpParams.get("maxplaybackrate");

                if (fmtpMaxPlaybackRate == null || fmtpMaxPlaybackRate <= 0) {
                    check(engine.setOpusMaxPlaybackRate(webrtcStream.channel, 8000) == 0, "error setting max bandwidth");
                } else {
                    check(engine.setOpusMaxPlaybackRate(webrtcStream.channel, fmtpMaxPlaybackRate) == 0, "error setting max bandwidth");
                }

                Integer fmtpFecParam = fmtpParams.get("useinbandfec");
                if (fmtpFecParam != null) {
                    check(engine.setFECStatus(webrtcStream.channel, fmtpFecParam != 0) == 0, "error setting fec");
                }

                Integer fmtpBitrateParam = fmtpParams.get("maxaveragebitrate");
                if (fmtpBitrateParam != null) {
                    check(engine.setBitRate(webrtcStream.channel, fmtpBitrateParam) == 0, "error setting bitrate");
                } else {
                    check(engine.setBitRate(webrtcStream.channel, 16000) == 0, "error setting bitrate");
                }
            }

            //
            // 3. Configure crypto
            //
            byte[] sendKey = mCrypto == null ? null : mCrypto.getKey();
            byte[] recvKey = stream.getCrypto() == null ?
                    null : stream.getCrypto().getKey();
            // SRTP is set only when both the group key and the stream key exist; otherwise setSrtp
            // is not called.
            if (sendKey != null && recvKey != null) {
                check(engine.setSrtp(webrtcStream.channel, recvKey, sendKey) == 0, "error setting srtp");
            }
    
            // set a generic dtmf payload type
            check(engine.setSendTelephoneEventType(webrtcStream.channel,
                    127) == 0, "error setting dtmf type");
            
            //
            // 4. Configure transports
            //
    
            TransportInst t;
            // The default transport has a null network. A TransportException only logs, and the
            // stream is still added with an empty transport list. A failed enable check is not
            // caught here and reaches the outer catch.
            try {
                t = TransportInst.create(mContext, engine,
                        webrtcStream.channel,
                        null,
                        stream);
                check(t.enable() == 0, "error enabling transport");
                webrtcStream.transports.add(t);
            } catch (TransportInst.TransportException e) {
                RwLog.e(TAG, "error creating default transport");
            }
           
            // The stream is registered, and the stats and debug hooks learn of the channel, only
            // after every configuration step has succeeded.
            mStreams.put(stream, webrtcStream);
            mStatsBroadcaster.addChannel(webrtcStream);
            mDebug.startChannel(webrtcStream.channel);
        } catch (NullPointerException e) {
            engine.deleteChannel(webrtcStream.channel);
            throw new IllegalStateException(e);
        } catch (IllegalStateException e) {
            engine.deleteChannel(webrtcStream.channel);
            throw new IllegalStateException(e);
        } finally {
            if (codec != null) {
                codec.dispose();
            }
        }
        
        // finally, apply any applicable optional transports
        handleUpdateTransports();
        // Applied last so the new channel follows the group's current mode, which is on hold until
        // setMode.
        updateChannelModes();
    }
    
    /**
     * Splits on runs of space, ';' or '=' and reads tokens as key/value pairs, advancing two tokens per
     * pair. Example: "minptime=10;useinbandfec=1" gives {minptime=10, useinbandfec=1}. A trailing
     * key without a value is ignored. Null gives an empty map.
     */
    private Map<String, Integer> getFmtpParams(String fmtp) {
        Map<String, Integer> params = new HashMap<>();
        if (fmtp != null) {
            String tokens[] = fmtp.split("[ ;=]+");
            for (int i = 0; i < tokens.length - 1; ++i) {
                try {
                    // tokens[i++] reads the key and moves i to the value, and the loop's ++i then
                    // skips past the value. On a parse error the key is tokens[i - 1] and the pair
                    // is dropped. For example, "stereo=x;ptime=20" gives {ptime=20}.
                    params.put(tokens[i++], Integer.parseInt(tokens[i]));
                } catch (NumberFormatException e) {
                    RwLog.e(TAG, "unable to parse fmtp param: " + tokens[i - 1]);
                }
            }
        }
        return params;
    }
    
    /**
     * Scans the engine's codec list for the entry whose payload type equals the stream's local
     * payload type. Entries that don't match are disposed, the match is returned for the caller to
     * dispose, and null means no match.
     */
    private CodecInst getCodec(AudioCodec codecSpec) {
        VoiceEngine engine = VoiceEngine.getEngine();
        check(engine != null, "VoiceEngine was not initialized");
        int codecs = engine.numOfCodecs();
        for (int i = 0; i < codecs; ++i) {
            CodecInst codec = engine.getCodec(i);
            if (codec.plType() == codecSpec.getLocalPayloadType()) {
                RwLog.d(TAG, "found negotiated codec: " + codec);
                return codec;
            }
            codec.dispose();
        }
        return null;
    }

    @Override
    public void remove(AudioStream stream) {
        sendMessage(obtainMessage(MSG_REMOVE_STREAM, stream));
    }

    /**
     * A null or unknown stream removes nothing, but modes are still applied and destruction still
     * considered. The stop calls' results are ignored, and only deleteChannel is checked.
     */
    private void handleRemoveStream(AudioStream stream) {
        VoiceEngine engine = VoiceEngine.getEngine();
        if (stream != null) {
            RwLog.d(TAG, toString() + " removing stream: " +
                            stream.getRemotePort());
        }
        
        if (engine == null) {
            RwLog.i(TAG, toString() + " voice engine was already disposed");
        }
        
        WebrtcStream webrtcStream = mStreams.remove(stream);
        if (webrtcStream != null) {
            mStatsBroadcaster.removeChannel(webrtcStream);
            mDebug.stopChannel(webrtcStream.channel);
            
            if (engine != null) {
                engine.stopSend(webrtcStream.channel);
                engine.stopPlayout(webrtcStream.channel);
                engine.stopListen(webrtcStream.channel);

                check(engine.deleteChannel(webrtcStream.channel) == 0,
                        "VoE delete channel failed: " +
                        webrtcStream.channel);
            }
        }
        
        updateChannelModes();
        // An empty group is destroyed only when the engine still exists; with a null engine the
        // group stays registered.
        if (mStreams.size() == 0 && engine != null) {
            destroy();
        }

        
        if (stream != null) {
            RwLog.d(TAG, toString() + " done removing stream: " +
                    stream.getRemotePort());
        }
    }
    
    /**
     * Runs once, guarded by mDestroyed, which is set only at the end. Its clear call runs inline
     * on the looper but is posted when destroy comes from finalize on another thread.
     */
    private void destroy() {
        if (!mDestroyed) {
            RwLog.d(TAG, toString() + " destroying");
            mStatsBroadcaster.stop();
            clear();
            mDebug.stop();
            VoiceEngine.unregisterAudioGroup(this);
            if (mMultiPathEnabled) {
                CellNetworkRequester.getInstance(mContext).unregisterCellNetwork(mContext, this);
                mMultiPathEnabled = false;
            }
            RwLog.d(TAG, toString() + " destroyed");
            mDestroyed = true;
        }
    }
    
    private void handleSendDtmf(int event) {
        VoiceEngine engine = VoiceEngine.getEngine();
        check(engine != null, "VoiceEngine was not initialized");
        // Events outside 0 to 15 throw. A valid event is sent on every channel, and the first
        // failing send throws and skips the rest.
        check(event >= 0 && event <= 15, "invalid dtmf event: " + event);

        for (WebrtcStream s : mStreams.values()) {
            check(engine.sendTelephoneEvent(s.channel, event, true, 300) == 0,
                    "send dtmf failed");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }
    
    /**
     * Logs, then throws IllegalStateException. handleAddStream catches that exception to delete a
     * half-configured channel; elsewhere it propagates out of handleMessage.
     */
    private static void check(boolean value, String error) {
        if (!value) {
            RwLog.e(TAG, "webrtc error: " + error);
            throw new IllegalStateException(error);
        }
    }

    @Override
    public String toString() {
        // Gives a short id for logs, e.g. hashCode 123456 with two streams gives "#56[2 streams]".
        return "#" + (hashCode() % 100) + "[" + mStreams.size() + " streams]";
    }
    
    private static String modeToString(int mode) {
        switch (mode) {
            case MODE_ECHO_SUPPRESSION:
                return "[ECHO SUPPRESSION]";
            case MODE_MUTED:
                return "[MUTED]";
            case MODE_NORMAL:
                return "[NORMAL]";
            case MODE_ON_HOLD:
                return "[ON HOLD]";
            default:
                return "[UNKNOWN]";
        }
    }

    public boolean isMultiTransportEnabled() {
        return mMultiPathEnabled;
    }

    
    /**
     * On the looper this applies at once; from any other thread it posts the matching message.
     */
    public synchronized void setCostlyTransportsEnabled(boolean enable) {
        if (Looper.myLooper() == getLooper()) {
            handleSetCostlyTransportsEnabled(enable);
        } else {
            if (enable) {
                sendMessage(obtainMessage(MSG_ENABLE_COSTLY_TRANSPORTS));
            } else {
                sendMessage(obtainMessage(MSG_DISABLE_COSTLY_TRANSPORTS));
            }
        }
    }
    
    public synchronized void setPacketTruncation(int percent) {
        // Takes effect through handleUpdateTransports, so it reaches transports only while
        // multipath is enabled.
        sendMessage(obtainMessage(MSG_SET_PACKET_TRUNCATION, percent, 0));
    }
    
    private void handleSetPacketTruncation(int percent) {
        mTruncation = percent;
        handleUpdateTransports();
    }
    
    public synchronized void setBitrate(int bps) {
        sendMessage(obtainMessage(MSG_SET_BITRATE, bps, 0));
    }
    
    /**
     * Applies only to channels that exist now, ignoring each call's result. Channels added later
     * get their bitrate from fmtp or the 16000 default.
     */
    private void handleSetBitrate(int bps) {
        VoiceEngine engine = VoiceEngine.getEngine();
        if (engine == null) {
            RwLog.e(TAG, "could not update bitrate (null engine)");
        } else {
            for (WebrtcStream s : mStreams.values()) {
                engine.setBitRate(s.channel, bps);
            }
        }
    }

    /**
     * Changes only the set of enabled types. The resync then disables or enables transports on
     * cellular networks rather than deleting them.
     */
    private void handleSetCostlyTransportsEnabled(boolean enable) {
        if (enable) {
            mEnabledNetworkTypes.addAll(
                    Arrays.asList(CELLULAR_NETWORK_TYPES));
        } else {
            mEnabledNetworkTypes.removeAll(
                    Arrays.asList(CELLULAR_NETWORK_TYPES));
        }
        handleUpdateTransports();
    }

    /**
     * Each stream's first transport bound to the network is forever disabled and dropped from the
     * list. Streams without one are left unchanged.
     */
    private void handleRemoveTransport(Network network) {
        if (network != null && mStreams != null && !mStreams.isEmpty()) {
            for (Map.Entry<AudioStream, WebrtcStream> entry : mStreams.entrySet()) {
                final WebrtcStream stream = entry.getValue();
                TransportInst transport = getTransportForNetwork(network,
                        stream.transports);
                if (transport != null) {
                    RwLog.i(TAG, "deleting " + transport
                            + " - received network lost indication");
                    transport.foreverDisable();
                    stream.transports.remove(transport);
                }
            }
        }
    }
    
    /**
     * Does nothing unless multipath is on and an engine exists. For each stream with multipath
     * allowed, it deletes transports whose network is gone, creates missing per-network
     * transports, enables or disables them by network type, and then applies mTruncation to all
     * transports or only costly ones.
     */
    private void handleUpdateTransports() {
        
        // check master switch
        if (!isMultiTransportEnabled()) {
            return;
        }
        final WebrtcConfiguration config = WebrtcConfiguration.getInstance();
        
        final VoiceEngine engine = VoiceEngine.getEngine();
        if (engine == null) {
            RwLog.d(TAG, "could not update transports since engine was null");
            return;
        }
        final ConnectivityManager mgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Networks are queried before the empty-streams check, so the system service is consulted
        // even when there is nothing to update.
        List<Network> networks = getEnabledTransports(mgr);
        if (mStreams == null || mStreams.isEmpty()) {
            return;
        }
        for (Map.Entry<AudioStream, WebrtcStream> entry : mStreams.entrySet()) {
            WebrtcStream stream = entry.getValue();

            if (!config.isMultiTransportGloballyEnabled() &&
                    !entry.getKey().isMultiTransportEnabled()) {
                continue;
            }

            for (Iterator<TransportInst> iterator = stream.transports.iterator();
                    iterator.hasNext();) {
                TransportInst t = iterator.next();
                if (!transportInNetworkList(t, networks)) {
                    RwLog.i(TAG, "deleting " + t
                            + " - no longer in alternate network list");
                    t.foreverDisable();
                    iterator.remove();
                }
            }

            for (Network network : networks) {
                TransportInst t = getTransportForNetwork(network,
                        stream.transports);
                if (t == null) {
                    try {
                        t = TransportInst.create(mContext, engine,
                                stream.channel, network, entry.getKey());
                        entry.getValue().transports.add(t);
                    } catch (TransportInst.TransportException e) {
                        RwLog.e(TAG,
                                "error creating transport: " + e.getMessage());
                        // A failed creation schedules another full resync 500 ms later. This
                        // repeats as long as creation fails and multipath stays on.
                        sendMessageDelayed(obtainMessage(MSG_UPDATE_TRANSPORTS), 500);
                    }
                }

                if (t != null) {
                    boolean shouldTransportBeEnabled = mEnabledNetworkTypes
                            .contains(t.getNetworkType());

                    if (shouldTransportBeEnabled) {
                        check(t.enable() == 0, "error enabling transport");
                    } else {
                        // Disabling instead of deleting keeps the transport, so enabling costly
                        // types later reuses it.
                        check(t.disable() == 0, "error enabling transport");
                    }
                }
            }

            for (Iterator<TransportInst> iterator = stream.transports
                    .iterator(); iterator.hasNext();) {
                final TransportInst t = iterator.next();
                if (!config.onlyTruncateCostlyTransports()
                        || isTransportCostly(t)) {
                    t.setTruncation(mTruncation);
                }
            }
        }
    }
    
    /**
     * Filters every network the ConnectivityManager reports through shouldNetworkBeEnabled,
     * passing the active network's info for comparison. No networks gives an empty list.
     */
    private static List<Network> getEnabledTransports(ConnectivityManager mgr) {
        List<Network> result  = new LinkedList<>();
        Network networks[] = mgr.getAllNetworks();
        NetworkInfo defaultNetworkInfo = mgr.getActiveNetworkInfo();

        if (networks != null && networks.length != 0) {
            for (Network network : networks) {
                if (shouldNetworkBeEnabled(mgr, network, defaultNetworkInfo)) {
                    result.add(network);
                }
            }
        }
        return result;
    }
    
    /**
     * Accepts a network that is connected or connecting, not roaming, of an allowed type, and of a
     * different type from the active network. With Wi-Fi active, a connected mobile network
     * qualifies but another Wi-Fi one does not; with no active network, any allowed connected
     * network qualifies.
     */
    private static boolean shouldNetworkBeEnabled(ConnectivityManager mgr,
                                                  Network network,
                                                  NetworkInfo defaultNetInfo) {
        if (network != null) {
            NetworkInfo info = mgr.getNetworkInfo(network);
            if (info != null) {
                if (info.isConnectedOrConnecting() && !info.isRoaming()) {
                    if (ALLOWED_NETWORK_TYPES.contains(info.getType())) {
                        if (defaultNetInfo == null ||
                                info.getType() != defaultNetInfo.getType()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean isTransportCostly(TransportInst transportInst) {
        // Costly means the transport's network type is in CELLULAR_NETWORK_TYPES.
        return Arrays.asList(CELLULAR_NETWORK_TYPES).contains(transportInst.getNetworkType());
    }

    /**
     * Matches on the networks' toString values, not on equals. A transport with a null network
     * never matches, and only the first match is returned.
     */
    private static TransportInst getTransportForNetwork(Network network, List<TransportInst> transports) {
        for (TransportInst t : transports) {
            if (t.getNetwork() != null && t.getNetwork().toString().equals(network.toString())) {
                return t;
            }
        }
        return null;
    }

    /**
     * Type-8 transports are always kept. Others are kept only when their network equals one in the
     * list, and a null transport or an empty list gives false.
     */
    private static boolean transportInNetworkList(TransportInst t,
                                                  List<Network> networkList) {
        if (t != null) {
            if (t.getNetworkType() == 8) {
                return true;
            } else if (networkList != null && !networkList.isEmpty()) {
                Network tn = t.getNetwork();
                for (Network n : networkList) {
                    if (n.equals(tn)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
