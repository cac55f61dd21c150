/*
 * Stand-in for the native WebRTC voice engine library rw_webrtc_jni (librw_webrtc_jni.so), which
 * can't be had here. It implements every native of com.teldavik.rw.webrtc.VoiceEngine, CodecInst,
 * TransportInst and NativeWebRtcContextRegistry. It keeps channels, the codecs it lists (payload
 * numbers as rtp.AudioCodec gives them), transports and their state. It makes no audio: receive
 * statistics come from the RTP packets it drains from the enabled transports' sockets (sequence
 * numbers, duplicates, late packets) each time the channel's network stats are asked for.
 * EngineProbe_describe is for tests only: it reports what a channel was told.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define MAX_CHANNELS 32
#define MAX_TRANSPORTS 64
#define WINDOW 512

typedef struct { int pltype; char name[32]; int plfreq, pacsize, channels, rate; } codec_t;

static const codec_t CODECS[] = {
    {0, "PCMU", 8000, 160, 1, 64000}, {8, "PCMA", 8000, 160, 1, 64000},
    {9, "G722", 16000, 320, 1, 64000}, {102, "iLBC", 8000, 240, 1, 13300},
    {103, "ISAC", 16000, 480, 1, 32000}, {111, "opus", 48000, 960, 2, 64000},
};
#define NUM_CODECS ((int) (sizeof(CODECS) / sizeof(CODECS[0])))

typedef struct {
    int used, sending, listening, playing;
    codec_t send, rec;
    int has_send, has_rec, max_playback, fec, bitrate, dtmf_type, dtmf_events, last_event;
    int srtp;
    unsigned char srtp_recv[30], srtp_send[30];
    FILE *dump[2];
    int play_local, play_mic;
    /* receive state: highest sequence seen, and which of the last WINDOW sequences arrived */
    int have_seq, high_seq, interval_high;
    unsigned char seen[WINDOW];
    int neteq, normal, plc, late_total;
} channel_t;

typedef struct transport {
    int channel, local_port, fd, dest_port, enabled, truncation, replication;
    int key, registered, byes;
    char dest[64];
    unsigned char hash[32];
    int used, dup, late, err, bytes_sent, bytes_recv;
} transport_t;

typedef struct {
    channel_t ch[MAX_CHANNELS];
    transport_t *tr[MAX_TRANSPORTS];
    int ntr;
    FILE *debug;
} engine_t;

static jobject g_context;
static engine_t *g_engine;

static jlong handle(JNIEnv *env, jobject obj, const char *field) {
    return (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "J"));
}
#define ENGINE ((engine_t *) (intptr_t) handle(env, thiz, "nativeVoiceEngine"))
#define CODEC ((codec_t *) (intptr_t) handle(env, thiz, "nativeCodecInst"))
#define TRANSPORT ((transport_t *) (intptr_t) handle(env, thiz, "nativeTransportInst"))

static channel_t *chan(engine_t *e, int c) {
    return (e && c >= 0 && c < MAX_CHANNELS && e->ch[c].used) ? &e->ch[c] : NULL;
}

static jobject make(JNIEnv *env, const char *cls, const char *sig, ...) {
    jclass k = (*env)->FindClass(env, cls);
    va_list ap;
    va_start(ap, sig);
    jobject o = (*env)->NewObjectV(env, k, (*env)->GetMethodID(env, k, "<init>", sig), ap);
    va_end(ap);
    return o;
}

/* ---- NativeWebRtcContextRegistry ---- */
JNIEXPORT void JNICALL Java_com_teldavik_rw_webrtc_NativeWebRtcContextRegistry_register(JNIEnv *env, jobject thiz, jobject context) {
    if (g_context) (*env)->DeleteGlobalRef(env, g_context);
    g_context = (*env)->NewGlobalRef(env, context);
}
JNIEXPORT void JNICALL Java_com_teldavik_rw_webrtc_NativeWebRtcContextRegistry_unRegister(JNIEnv *env, jobject thiz) {
    if (g_context) (*env)->DeleteGlobalRef(env, g_context);
    g_context = NULL;
}

/* ---- VoiceEngine ---- */
/* Like the real engine, none can be made before the library was given the application context. */
JNIEXPORT jlong JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_create(JNIEnv *env, jclass k) {
    if (!g_context) return 0;
    g_engine = calloc(1, sizeof(engine_t));
    return (jlong) (intptr_t) g_engine;
}
JNIEXPORT void JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_dispose(JNIEnv *env, jobject thiz) {
    engine_t *e = ENGINE;
    for (int i = 0; i < e->ntr; i++) e->tr[i]->channel = -1;   /* transports outlive it, unbound */
    for (int c = 0; c < MAX_CHANNELS; c++) for (int d = 0; d < 2; d++) if (e->ch[c].dump[d]) fclose(e->ch[c].dump[d]);
    if (e->debug) fclose(e->debug);
    if (g_engine == e) g_engine = NULL;
    free(e);
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_createChannel(JNIEnv *env, jobject thiz) {
    engine_t *e = ENGINE;
    for (int c = 0; c < MAX_CHANNELS; c++) {
        if (!e->ch[c].used) {
            memset(&e->ch[c], 0, sizeof(channel_t));
            e->ch[c].used = 1;
            e->ch[c].dtmf_type = e->ch[c].max_playback = e->ch[c].fec = e->ch[c].bitrate = -1;
            return c;
        }
    }
    return -1;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_deleteChannel(JNIEnv *env, jobject thiz, jint c) {
    engine_t *e = ENGINE;
    channel_t *ch = chan(e, c);
    if (!ch) return -1;
    for (int d = 0; d < 2; d++) if (ch->dump[d]) fclose(ch->dump[d]);
    for (int i = 0; i < e->ntr; i++) if (e->tr[i]->channel == c) e->tr[i]->channel = -1;
    ch->used = 0;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_numOfCodecs(JNIEnv *env, jobject thiz) {
    return NUM_CODECS;
}
JNIEXPORT jobject JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_getCodec(JNIEnv *env, jobject thiz, jint i) {
    if (i < 0 || i >= NUM_CODECS) return NULL;
    codec_t *codec = malloc(sizeof(codec_t));
    *codec = CODECS[i];
    return make(env, "com/teldavik/rw/webrtc/CodecInst", "(J)V", (jlong) (intptr_t) codec);
}
/* A codec is accepted when the engine lists its name and rate, with 1 or 2 channels. */
static int set_codec(JNIEnv *env, jobject thiz, jint c, jobject jcodec, int rec) {
    channel_t *ch = chan(ENGINE, c);
    if (!ch || !jcodec) return -1;
    codec_t *codec = (codec_t *) (intptr_t) handle(env, jcodec, "nativeCodecInst");
    for (int i = 0; i < NUM_CODECS; i++) {
        if (!strcmp(CODECS[i].name, codec->name) && CODECS[i].plfreq == codec->plfreq
                && codec->channels >= 1 && codec->channels <= 2 && codec->pltype >= 0 && codec->pltype < 128) {
            if (rec) { ch->rec = *codec; ch->has_rec = 1; } else { ch->send = *codec; ch->has_send = 1; }
            return 0;
        }
    }
    return -1;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_setSendCodec(JNIEnv *env, jobject thiz, jint c, jobject codec) {
    return set_codec(env, thiz, c, codec, 0);
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_setRecCodec(JNIEnv *env, jobject thiz, jint c, jobject codec) {
    return set_codec(env, thiz, c, codec, 1);
}
static int is_opus(channel_t *ch) {
    return ch && ch->has_send && !strcmp(ch->send.name, "opus");
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_setOpusMaxPlaybackRate(JNIEnv *env, jobject thiz, jint c, jint hz) {
    channel_t *ch = chan(ENGINE, c);
    if (!is_opus(ch) || hz < 8000 || hz > 48000) return -1;
    ch->max_playback = hz;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_setFECStatus(JNIEnv *env, jobject thiz, jint c, jboolean on) {
    channel_t *ch = chan(ENGINE, c);
    if (!is_opus(ch)) return -1;
    ch->fec = on ? 1 : 0;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_setBitRate(JNIEnv *env, jobject thiz, jint c, jint bps) {
    channel_t *ch = chan(ENGINE, c);
    if (!is_opus(ch) || bps < 6000 || bps > 510000) return -1;
    ch->bitrate = bps;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_setSrtp(JNIEnv *env, jobject thiz, jint c, jbyteArray recv, jbyteArray send) {
    channel_t *ch = chan(ENGINE, c);
    if (!ch || !recv || !send || (*env)->GetArrayLength(env, recv) != 30 || (*env)->GetArrayLength(env, send) != 30) return -1;
    (*env)->GetByteArrayRegion(env, recv, 0, 30, (jbyte *) ch->srtp_recv);
    (*env)->GetByteArrayRegion(env, send, 0, 30, (jbyte *) ch->srtp_send);
    ch->srtp = 1;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_setSendTelephoneEventType(JNIEnv *env, jobject thiz, jint c, jint pt) {
    channel_t *ch = chan(ENGINE, c);
    if (!ch || pt < 96 || pt > 127) return -1;
    ch->dtmf_type = pt;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_sendTelephoneEvent(JNIEnv *env, jobject thiz, jint c, jint event, jboolean oob, jint ms) {
    channel_t *ch = chan(ENGINE, c);
    if (!ch || !ch->sending || event < 0 || event > 255 || ms < 100 || ms > 60000 || (oob && ch->dtmf_type < 0)) return -1;
    ch->dtmf_events++;
    ch->last_event = event;
    return 0;
}
#define FLAG(fn, field, value) \
    JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_##fn(JNIEnv *env, jobject thiz, jint c) { \
        channel_t *ch = chan(ENGINE, c); \
        if (!ch) return -1; \
        ch->field = value; \
        return 0; \
    }
FLAG(startSend, sending, 1) FLAG(stopSend, sending, 0) FLAG(startListen, listening, 1)
FLAG(stopListen, listening, 0) FLAG(startPlayout, playing, 1) FLAG(stopPlayout, playing, 0)

JNIEXPORT jobject JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_createTransport(JNIEnv *env, jobject thiz, jint c) {
    engine_t *e = ENGINE;
    if (!chan(e, c) || e->ntr == MAX_TRANSPORTS) return NULL;
    transport_t *t = calloc(1, sizeof(transport_t));
    t->channel = c;
    t->fd = -1;
    t->replication = 1;
    e->tr[e->ntr++] = t;
    return make(env, "com/teldavik/rw/webrtc/TransportInst", "(J)V", (jlong) (intptr_t) t);
}

/* Drains every enabled transport of the channel and counts what arrived since the last call. */
static void receive(engine_t *e, int c, int *received, int *expected, int *discarded) {
    channel_t *ch = &e->ch[c];
    unsigned char buf[1500];
    *received = *discarded = 0;
    int start = ch->have_seq ? ch->high_seq : -1;
    for (int i = 0; i < e->ntr; i++) {
        transport_t *t = e->tr[i];
        if (t->channel != c || !t->enabled || t->fd < 0) continue;
        ssize_t n;
        while ((n = recv(t->fd, buf, sizeof(buf), MSG_DONTWAIT)) >= 0) {
            if (!ch->listening) continue;
            t->bytes_recv += n;
            if (n < 12 || (buf[0] >> 6) != 2) { t->err++; continue; }
            int seq = buf[2] << 8 | buf[3];
            if (!ch->have_seq) { ch->have_seq = 1; ch->high_seq = seq - 1; start = seq - 1; }
            int ahead = (int16_t) (seq - ch->high_seq);
            if (ahead <= -WINDOW) { t->late++; ch->late_total++; (*discarded)++; continue; }
            if (ahead > 0) {
                for (int s = 1; s <= ahead && s <= WINDOW; s++) ch->seen[(ch->high_seq + s) % WINDOW] = 0;
                ch->high_seq = (ch->high_seq + ahead) & 0xffff;
            }
            if (ch->seen[seq % WINDOW]) { t->dup++; (*discarded)++; continue; }
            ch->seen[seq % WINDOW] = 1;
            t->used++;
            (*received)++;
        }
    }
    *expected = ch->have_seq ? (uint16_t) (ch->high_seq - start) : 0;
    if (*expected < *received) *expected = *received;
}

/* While playing, each stats interval plays what was expected in it (at least one packet time, 20 ms =
 * two 10 ms decoder calls); what didn't arrive is concealed (expanded). */
JNIEXPORT jobject JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_getNetworkStats(JNIEnv *env, jobject thiz, jint c) {
    engine_t *e = ENGINE;
    channel_t *ch = chan(e, c);
    if (!ch) return NULL;
    int received, expected, discarded, expand = 0, loss = 0, discard = 0, slots = 0;
    receive(e, c, &received, &expected, &discarded);
    if (expected > 0) loss = (expected - received) * 16384 / expected;
    if (received + discarded > 0) discard = discarded * 16384 / (received + discarded);
    if (ch->playing) {
        slots = expected > 0 ? expected : 1;
        expand = (slots - received) * 16384 / slots;
        ch->neteq += 2 * slots;
        ch->normal += 2 * received;
        ch->plc += 2 * (slots - received);
    }
    return make(env, "com/teldavik/rw/webrtc/NetworkStatsInst", "(IIZIIIIIIIIIIII)V",
            received > 0 ? 20 : 0, 20 + 20 * ch->late_total, (jboolean) (ch->late_total > 0), loss, discard,
            expand, expand, 0, 0, 0, 0, 0, 0, 0, ch->plc);
}
JNIEXPORT jobject JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_getAudioDecodingStats(JNIEnv *env, jobject thiz, jint c) {
    channel_t *ch = chan(ENGINE, c);
    if (!ch) return NULL;
    return make(env, "com/teldavik/rw/webrtc/AudioDecodingStatsInst", "(IIIIII)V", 0, ch->neteq, ch->normal, ch->plc, 0, 0);
}

/* Debug hooks: a file to write must open for writing, a file to play must open for reading. */
static FILE *open_file(JNIEnv *env, jstring path, const char *mode) {
    if (!path) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, mode);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return f;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_startDebugRecording(JNIEnv *env, jobject thiz, jstring file) {
    engine_t *e = ENGINE;
    if (e->debug) return -1;
    e->debug = open_file(env, file, "w");
    return e->debug ? 0 : -1;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_stopDebugRecording(JNIEnv *env, jobject thiz) {
    engine_t *e = ENGINE;
    if (!e->debug) return -1;
    fclose(e->debug);
    e->debug = NULL;
    return 0;
}
static int direction(JNIEnv *env, jobject dir) {
    return dir ? (*env)->CallIntMethod(env, dir, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "ordinal", "()I")) : -1;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_startRtpDump(JNIEnv *env, jobject thiz, jint c, jstring file, jobject dir) {
    channel_t *ch = chan(ENGINE, c);
    int d = direction(env, dir);
    if (!ch || d < 0 || d > 1 || ch->dump[d]) return -1;
    ch->dump[d] = open_file(env, file, "w");
    if (!ch->dump[d]) return -1;
    fputs("#!rtpplay1.0 0.0.0.0/0\n", ch->dump[d]);
    fflush(ch->dump[d]);
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_stopRtpDump(JNIEnv *env, jobject thiz, jint c, jobject dir) {
    channel_t *ch = chan(ENGINE, c);
    int d = direction(env, dir);
    if (!ch || d < 0 || d > 1 || !ch->dump[d]) return -1;
    fclose(ch->dump[d]);
    ch->dump[d] = NULL;
    return 0;
}
static int play(JNIEnv *env, channel_t *ch, int *flag, jstring file) {
    FILE *f = ch ? open_file(env, file, "r") : NULL;
    if (!f) return -1;
    fclose(f);
    *flag = 1;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_startPlayingFileLocally(JNIEnv *env, jobject thiz, jint c, jstring file, jboolean loop) {
    channel_t *ch = chan(ENGINE, c);
    return play(env, ch, ch ? &ch->play_local : NULL, file);
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_startPlayingFileAsMicrophone(JNIEnv *env, jobject thiz, jint c, jstring file, jboolean loop) {
    channel_t *ch = chan(ENGINE, c);
    return play(env, ch, ch ? &ch->play_mic : NULL, file);
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_stopPlayingFileLocally(JNIEnv *env, jobject thiz, jint c) {
    channel_t *ch = chan(ENGINE, c);
    if (!ch || !ch->play_local) return -1;
    ch->play_local = 0;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_VoiceEngine_stopPlayingFileAsMicrophone(JNIEnv *env, jobject thiz, jint c) {
    channel_t *ch = chan(ENGINE, c);
    if (!ch || !ch->play_mic) return -1;
    ch->play_mic = 0;
    return 0;
}

/* ---- CodecInst ---- */
#define CODEC_GET(fn, field) \
    JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_CodecInst_##fn(JNIEnv *env, jobject thiz) { return CODEC->field; }
#define CODEC_SET(fn, field) \
    JNIEXPORT void JNICALL Java_com_teldavik_rw_webrtc_CodecInst_##fn(JNIEnv *env, jobject thiz, jint v) { CODEC->field = v; }
CODEC_GET(plType, pltype) CODEC_GET(plFreq, plfreq) CODEC_GET(pacSize, pacsize) CODEC_GET(channels, channels) CODEC_GET(rate, rate)
CODEC_SET(setPlType, pltype) CODEC_SET(setPacSize, pacsize) CODEC_SET(setChannels, channels)
JNIEXPORT jstring JNICALL Java_com_teldavik_rw_webrtc_CodecInst_name(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, CODEC->name);
}
JNIEXPORT void JNICALL Java_com_teldavik_rw_webrtc_CodecInst_dispose(JNIEnv *env, jobject thiz) {
    free(CODEC);
}

/* ---- TransportInst ---- */
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_TransportInst_setPacketTruncation(JNIEnv *env, jobject thiz, jint pct) {
    if (pct < 0 || pct > 100) return -1;
    TRANSPORT->truncation = pct;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_TransportInst_setPacketReplication(JNIEnv *env, jobject thiz, jint n) {
    if (n < 0) return -1;
    TRANSPORT->replication = n;
    return 0;
}
/* The socket must be a bound UDP socket; its port is the one the transport receives on. */
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_TransportInst_setLocalReceiver(JNIEnv *env, jobject thiz, jint port, jint fd) {
    transport_t *t = TRANSPORT;
    struct sockaddr_storage a;
    socklen_t len = sizeof(a);
    int type;
    socklen_t tlen = sizeof(type);
    if (port < 1 || port > 65535 || getsockname(fd, (struct sockaddr *) &a, &len) != 0
            || getsockopt(fd, SOL_SOCKET, SO_TYPE, &type, &tlen) != 0 || type != SOCK_DGRAM) return -1;
    t->local_port = port;
    t->fd = fd;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_TransportInst_setSendDestination(JNIEnv *env, jobject thiz, jint port, jstring ip) {
    transport_t *t = TRANSPORT;
    unsigned char addr[16];
    if (!ip || port < 1 || port > 65535) return -1;
    const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
    int ok = inet_pton(AF_INET, s, addr) == 1 || inet_pton(AF_INET6, s, addr) == 1;
    if (ok) snprintf(t->dest, sizeof(t->dest), "%s", s);
    (*env)->ReleaseStringUTFChars(env, ip, s);
    if (!ok) return -1;
    t->dest_port = port;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_TransportInst_enableTransport(JNIEnv *env, jobject thiz) {
    transport_t *t = TRANSPORT;
    if (t->channel < 0 || t->fd < 0 || !t->dest_port) return -1;
    t->enabled = 1;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_TransportInst_disableTransport(JNIEnv *env, jobject thiz) {
    TRANSPORT->enabled = 0;
    return 0;
}
JNIEXPORT jobject JNICALL Java_com_teldavik_rw_webrtc_TransportInst_getStats(JNIEnv *env, jobject thiz) {
    transport_t *t = TRANSPORT;
    return make(env, "com/teldavik/rw/webrtc/TransportStatsInst", "(IIIIII)V", t->used, t->dup, t->late, t->err, t->bytes_sent, t->bytes_recv);
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_TransportInst_setRegistrationParams(JNIEnv *env, jobject thiz, jint key, jbyteArray hash) {
    transport_t *t = TRANSPORT;
    if (!hash || (*env)->GetArrayLength(env, hash) != 32) return -1;
    (*env)->GetByteArrayRegion(env, hash, 0, 32, (jbyte *) t->hash);
    t->key = key;
    t->registered = 1;
    return 0;
}
JNIEXPORT jint JNICALL Java_com_teldavik_rw_webrtc_TransportInst_sendBye(JNIEnv *env, jobject thiz) {
    transport_t *t = TRANSPORT;
    if (!t->registered) return -1;
    t->byes++;
    return 0;
}

/* ---- test probe: what channel c of the current engine was told ---- */
static char *hex(char *out, const unsigned char *b, int n) {
    out[0] = 0;
    for (int i = 0; i < n; i++) sprintf(out + 2 * i, "%02x", b[i]);
    return out;
}
JNIEXPORT jstring JNICALL Java_com_teldavik_rw_webrtc_EngineProbe_describe(JNIEnv *env, jclass k, jint c) {
    channel_t *ch = chan(g_engine, c);
    if (!ch) return NULL;
    char out[4096], h1[80], h2[80];
    int n = snprintf(out, sizeof(out), "send=%s/%d/%d/%d/%d rec=%s/%d maxpb=%d fec=%d bitrate=%d srtp=%s/%s dtmf=%d events=%d flags=%d%d%d",
            ch->send.name, ch->send.plfreq, ch->send.channels, ch->send.pltype, ch->send.pacsize, ch->rec.name, ch->rec.pltype,
            ch->max_playback, ch->fec, ch->bitrate, hex(h1, ch->srtp_recv, ch->srtp ? 30 : 0), hex(h2, ch->srtp_send, ch->srtp ? 30 : 0),
            ch->dtmf_type, ch->dtmf_events, ch->sending, ch->listening, ch->playing);
    for (int i = 0; i < g_engine->ntr; i++) {
        transport_t *t = g_engine->tr[i];
        struct sockaddr_in a;
        socklen_t len = sizeof(a);
        if (t->channel != c || getsockname(t->fd, (struct sockaddr *) &a, &len) != 0) continue;
        n += snprintf(out + n, sizeof(out) - n, " transport=%d:%d:%s:%d:%d:%d:%s:%d", ntohs(a.sin_port), t->enabled,
                t->dest, t->dest_port, t->byes, t->key, hex(h1, t->hash, t->registered ? 32 : 0), t->truncation);
    }
    return (*env)->NewStringUTF(env, out);
}
