/*
 * Stand-in for libgaccel, the SDK's native network engine (see README: stubs).
 *
 * The real engine hooks the game's sockets inside its process and tunnels that traffic through
 * relay nodes; none of that is rebuilt here. This library keeps what GAccel hands it (nodes, pin,
 * advice, session, rules, path table, latency target), times real TCP connects to the nodes and
 * the main server on a probe thread, picks the current node from those results, and answers
 * nativeStats with what it holds. It sees no game traffic, so its traffic counters stay 0.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_NODES 64
#define ID_LEN 64
#define PROBE_TIMEOUT_MS 1000

typedef struct {
    char id[ID_LEN], udp_ip[ID_LEN], tcp_ip[ID_LEN];
    int udp_port, tcp_port, rtt, loss;
} node_t;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int verbose_log;
static node_t nodes[MAX_NODES];
static int node_count;
static char pinned[ID_LEN], advised[ID_LEN], current[ID_LEN];
static long long current_since;
static int has_session;
static long long session_id, session_deadline;
static int mode, allow_private;
static char *rules = NULL, *paths = NULL;
static char main_ip[ID_LEN];
static int main_port, main_rtt = -1;
static int probing, rerun, net_changes;

#define LOG(...) do { if (verbose_log) { fprintf(stderr, "gaccel: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void copy_jstring(JNIEnv *env, jstring s, char *dst, size_t cap) {
    dst[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, cap, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static node_t *find_node(const char *id) {
    for (int i = 0; i < node_count; i++) if (strcmp(nodes[i].id, id) == 0) return &nodes[i];
    return NULL;
}

/* Pinned node, else the advised node when usable, else the usable node with the lowest rtt. Lock held. */
static void pick_current(void) {
    node_t *pick = pinned[0] ? find_node(pinned) : NULL;
    if (pick == NULL) {
        node_t *a = advised[0] ? find_node(advised) : NULL;
        if (a != NULL && a->rtt > 0) pick = a;
    }
    if (pick == NULL && !pinned[0]) {
        for (int i = 0; i < node_count; i++)
            if (nodes[i].rtt > 0 && (pick == NULL || nodes[i].rtt < pick->rtt)) pick = &nodes[i];
    }
    const char *id = pick ? pick->id : "";
    if (strcmp(id, current) != 0) {
        snprintf(current, sizeof current, "%s", id);
        current_since = now_ms();
    }
}

/* Times a TCP connect; whole ms rounded up, at least 1, or -1 when it fails. */
static int time_connect(const char *ip, int port) {
    char service[16];
    struct addrinfo hints, *ai = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_NUMERICHOST;
    snprintf(service, sizeof service, "%d", port);
    if (port <= 0 || getaddrinfo(ip, service, &hints, &ai) != 0) return -1;
    int fd = socket(ai->ai_family, SOCK_STREAM, 0), rtt = -1;
    if (fd >= 0) {
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
        struct timespec t0, t1;
        clock_gettime(CLOCK_MONOTONIC, &t0);
        int r = connect(fd, ai->ai_addr, ai->ai_addrlen);
        if (r != 0 && errno == EINPROGRESS) {
            struct pollfd p = { fd, POLLOUT, 0 };
            int err = 0;
            socklen_t len = sizeof err;
            r = (poll(&p, 1, PROBE_TIMEOUT_MS) == 1
                    && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0) ? 0 : -1;
        }
        clock_gettime(CLOCK_MONOTONIC, &t1);
        if (r == 0) {
            long long us = (t1.tv_sec - t0.tv_sec) * 1000000LL + (t1.tv_nsec - t0.tv_nsec) / 1000;
            rtt = (int) ((us + 999) / 1000);
            if (rtt < 1) rtt = 1;
        }
        close(fd);
    }
    freeaddrinfo(ai);
    return rtt;
}

static void *probe_thread(void *arg) {
    (void) arg;
    node_t snap[MAX_NODES];
    char mip[ID_LEN];
    pthread_mutex_lock(&mu);
again:;
    int n = node_count, mport = main_port;
    memcpy(snap, nodes, sizeof(node_t) * n);
    snprintf(mip, sizeof mip, "%s", main_ip);
    pthread_mutex_unlock(&mu);

    for (int i = 0; i < n; i++) snap[i].rtt = time_connect(snap[i].tcp_ip, snap[i].tcp_port);
    int mrtt = mip[0] ? time_connect(mip, mport) : -1;

    pthread_mutex_lock(&mu);
    for (int i = 0; i < n; i++) {
        node_t *nd = find_node(snap[i].id);
        if (nd == NULL) continue;
        nd->rtt = snap[i].rtt;
        nd->loss = snap[i].rtt > 0 ? 0 : 100;
        LOG("probe %s %s:%d rtt=%d", nd->id, nd->tcp_ip, nd->tcp_port, nd->rtt);
    }
    if (mip[0] && strcmp(mip, main_ip) == 0 && mport == main_port) main_rtt = mrtt;
    if (rerun) { rerun = 0; goto again; }
    probing = 0;
    pick_current();
    pthread_mutex_unlock(&mu);
    return NULL;
}

/* Starts a probe unless one is running; with rerun, a running one probes again after. Lock held. */
static void start_probe(int again) {
    if (probing) { rerun |= again; return; }
    pthread_t t;
    probing = 1;
    if (pthread_create(&t, NULL, probe_thread, NULL) != 0) { probing = 0; return; }
    pthread_detach(t);
}

static void forget_results(void) {
    for (int i = 0; i < node_count; i++) { nodes[i].rtt = -1; nodes[i].loss = 100; }
    main_rtt = -1;
    current[0] = 0;
}

/* ---------------------------------------------------------------- JSON out */

typedef struct { char *p; size_t len, cap; } buf_t;

static void put(buf_t *b, const char *fmt, ...) {
    va_list ap;
    for (;;) {
        va_start(ap, fmt);
        int n = vsnprintf(b->p + b->len, b->cap - b->len, fmt, ap);
        va_end(ap);
        if (n < 0) return;
        if (b->len + n < b->cap) { b->len += n; return; }
        b->cap = (b->len + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
}

static void put_str(buf_t *b, const char *s) {
    put(b, "\"");
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') put(b, "\\%c", *s);
        else if ((unsigned char) *s < 0x20) put(b, "\\u%04x", *s);
        else put(b, "%c", *s);
    }
    put(b, "\"");
}

/* ---------------------------------------------------------------- JNI */

#define FN(name) Java_com_selroza_gaccel_NativeBridge_##name

JNIEXPORT jboolean JNICALL FN(nativeStart)(JNIEnv *env, jclass c, jboolean verbose) {
    pthread_mutex_lock(&mu);
    verbose_log = verbose;
    forget_results();
    LOG("start");
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(nativeInstallHooks)(JNIEnv *env, jclass c) {
    static const char *calls[] = { "connect", "sendto", "recvfrom", "getaddrinfo" };
    int found = 0;
    for (int i = 0; i < 4; i++) if (dlsym(RTLD_DEFAULT, calls[i]) != NULL) found++;
    LOG("installHooks found=%d", found);
    return found;
}

JNIEXPORT void JNICALL FN(nativeNetworkChanged)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    forget_results();
    net_changes++;
    LOG("networkChanged #%d", net_changes);
    start_probe(1);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(nativeSetNodes)(JNIEnv *env, jclass c, jstring text) {
    char *t = dup_jstring(env, text), *save = NULL;
    pthread_mutex_lock(&mu);
    node_count = 0;
    for (char *line = strtok_r(t, "\n", &save); line && node_count < MAX_NODES; line = strtok_r(NULL, "\n", &save)) {
        node_t *n = &nodes[node_count];
        memset(n, 0, sizeof *n);
        if (sscanf(line, "%63s %63s %d %63s %d", n->id, n->udp_ip, &n->udp_port, n->tcp_ip, &n->tcp_port) != 5) continue;
        n->rtt = -1; n->loss = 100;
        node_count++;
    }
    LOG("setNodes %d", node_count);
    pick_current();
    start_probe(1);
    pthread_mutex_unlock(&mu);
    free(t);
}

JNIEXPORT void JNICALL FN(nativeSetSession)(JNIEnv *env, jclass c, jlong id, jbyteArray key, jbyteArray ticket, jlong validMs) {
    pthread_mutex_lock(&mu);
    has_session = 1;
    session_id = id;
    session_deadline = now_ms() + validMs;
    LOG("setSession %llx key=%d ticket=%d valid=%lldms", (unsigned long long) id,
        key ? (int) (*env)->GetArrayLength(env, key) : 0,
        ticket ? (int) (*env)->GetArrayLength(env, ticket) : 0, (long long) validMs);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(nativeSetRules)(JNIEnv *env, jclass c, jint m, jboolean flag, jstring text) {
    char *t = dup_jstring(env, text);
    pthread_mutex_lock(&mu);
    free(rules);
    rules = t;
    mode = m;
    allow_private = flag;
    LOG("setRules mode=%d allow_private=%d", mode, allow_private);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(nativeProbe)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    LOG("probe");
    start_probe(0);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(nativeSetMainServer)(JNIEnv *env, jclass c, jstring ip, jint port) {
    pthread_mutex_lock(&mu);
    copy_jstring(env, ip, main_ip, sizeof main_ip);
    main_port = port;
    main_rtt = -1;
    LOG("setMainServer %s:%d", main_ip, main_port);
    pthread_mutex_unlock(&mu);
}

/* Keeps the pinned or advised node id ("" for none) and picks the current node again. */
static void keep_choice(JNIEnv *env, jstring id, char *dst, const char *what) {
    pthread_mutex_lock(&mu);
    copy_jstring(env, id, dst, ID_LEN);
    LOG("%s '%s'", what, dst);
    pick_current();
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(nativePinNode)(JNIEnv *env, jclass c, jstring id) {
    keep_choice(env, id, pinned, "pin");
}

JNIEXPORT void JNICALL FN(nativeAdviseNode)(JNIEnv *env, jclass c, jstring id) {
    keep_choice(env, id, advised, "advise");
}

JNIEXPORT void JNICALL FN(nativeLoadPaths)(JNIEnv *env, jclass c, jstring json) {
    char *t = dup_jstring(env, json);
    pthread_mutex_lock(&mu);
    free(paths);
    paths = t;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jstring JNICALL FN(nativeDumpPaths)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    jstring s = (*env)->NewStringUTF(env, paths ? paths : "");
    pthread_mutex_unlock(&mu);
    return s;
}

JNIEXPORT jstring JNICALL FN(nativeStats)(JNIEnv *env, jclass c, jboolean verbose) {
    buf_t b = { malloc(512), 0, 512 };
    pthread_mutex_lock(&mu);
    pick_current();
    long long now = now_ms();
    node_t *cur = current[0] ? find_node(current) : NULL;
    int usable = 0, rule_count = 0;
    for (int i = 0; i < node_count; i++) if (nodes[i].rtt > 0) usable++;
    for (const char *r = rules; r && *r; r++) if (*r == '\n' || r[1] == 0) rule_count++;
    int live = has_session && session_deadline > now;
    const char *p = paths;
    while (p && (*p == ' ' || *p == '\n')) p++;

    put(&b, "{\"ready\":%s,\"probing\":%s,\"node\":", live && cur && mode != 0 ? "true" : "false",
        probing ? "true" : "false");
    put_str(&b, current);
    put(&b, ",\"udp_rtt\":%d,\"main_direct\":%d,\"auto_direct\":%s,\"need_session\":%s,\"steady_id\":",
        cur ? cur->rtt : -1, main_rtt, !pinned[0] && usable == 0 && main_rtt > 0 ? "true" : "false",
        has_session && session_deadline - now < 5 * 60 * 1000 ? "true" : "false");
    put_str(&b, cur && now - current_since >= 60 * 1000 ? current : "");
    put(&b, ",\"paths\":%s,\"targets\":[],\"tcp_total\":0,\"tcp_fail\":0,\"tcp_active\":0,\"udp_flows\":0",
        p && *p == '[' ? p : "[]");
    put(&b, ",\"mode\":%d,\"rules\":%d,\"nodes\":[", mode, rule_count);
    for (int i = 0; i < node_count; i++) {
        node_t *n = &nodes[i];
        put(&b, "%s{\"id\":", i ? "," : "");
        put_str(&b, n->id);
        put(&b, ",\"rtt\":%d,\"loss\":%d,\"full\":%d,\"score\":%d,\"usable\":%s,\"current\":%s}",
            n->rtt, n->loss, n->rtt, n->rtt > 0 ? n->rtt : -1, n->rtt > 0 ? "true" : "false",
            n == cur ? "true" : "false");
    }
    put(&b, "]");
    if (verbose) {
        put(&b, ",\"session_id\":\"%016llx\",\"rule_lines\":[", (unsigned long long) session_id);
        char *copy = strdup(rules ? rules : ""), *save = NULL;
        int k = 0;
        for (char *l = strtok_r(copy, "\n", &save); l; l = strtok_r(NULL, "\n", &save)) {
            if (k++) put(&b, ",");
            put_str(&b, l);
        }
        free(copy);
        put(&b, "]");
    }
    put(&b, "}");
    pthread_mutex_unlock(&mu);
    jstring s = (*env)->NewStringUTF(env, b.p);
    free(b.p);
    return s;
}
