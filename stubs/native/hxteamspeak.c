/*
 * Stand-in for the native voice client behind HxTeamSpeakJni, which can't be had here.
 * It links over TCP to the voice server (stubs/server/VoiceServer.java): it sends
 * "PASS <password>\n", the server answers "OK <listeners online>\n" or "ERR <text>\n",
 * then streams 16-bit little-endian PCM samples, which playBack hands out n at a time.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define LINK_OK 0
#define LINK_FAILED -1
#define PLAY_OK 1
#define PLAY_NODATA -1
#define PLAY_NOLINK -2

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sock = -1;
static int online = 0;
static char lastError[256] = "";
static unsigned char *pending = NULL; /* bytes received, not yet played */
static size_t pendingLen = 0, pendingCap = 0;

static void closeLink(void) {
    if (sock >= 0) {
        close(sock);
        sock = -1;
    }
    pendingLen = 0;
    online = 0;
}

static int fail(const char *text) {
    snprintf(lastError, sizeof lastError, "%s", text);
    closeLink();
    return LINK_FAILED;
}

static int connectTo(const char *host, int port) {
    struct addrinfo hints = {0}, *res, *ai;
    char service[16], reason[128] = "no address for the voice server";
    struct timeval timeout = {5, 0};
    int rc;

    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if ((rc = getaddrinfo(host, service, &hints, &res)) != 0)
        return fail(gai_strerror(rc));
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        sock = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (sock < 0)
            continue;
        setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
        setsockopt(sock, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
        if (connect(sock, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        snprintf(reason, sizeof reason, "%s", strerror(errno));
        close(sock);
        sock = -1;
    }
    freeaddrinfo(res);
    return sock >= 0 ? LINK_OK : fail(reason);
}

static int handshake(const char *host, int port, const char *password) {
    char line[256];
    size_t len = 0;

    if (connectTo(host, port) != LINK_OK)
        return LINK_FAILED;
    snprintf(line, sizeof line, "PASS %s\n", password);
    if (send(sock, line, strlen(line), MSG_NOSIGNAL) < 0)
        return fail(strerror(errno));
    while (len < sizeof line - 1) {
        if (recv(sock, line + len, 1, 0) != 1)
            return fail("no answer from the voice server");
        if (line[len] == '\n')
            break;
        len++;
    }
    line[len] = '\0';
    if (strncmp(line, "OK ", 3) != 0)
        return fail(strncmp(line, "ERR ", 4) == 0 ? line + 4 : "unexpected answer from the voice server");
    online = atoi(line + 3);
    lastError[0] = '\0';
    return LINK_OK;
}

JNIEXPORT jint JNICALL Java_com_aldenex_app_weiqianbi_HxTeamSpeakJni_linkServer(
        JNIEnv *env, jobject self, jstring server, jint port, jstring password) {
    const char *host, *pass;
    int rc;

    pthread_mutex_lock(&lock);
    closeLink();
    if (server == NULL || password == NULL) {
        rc = fail("no voice server given");
    } else {
        host = (*env)->GetStringUTFChars(env, server, NULL);
        pass = (*env)->GetStringUTFChars(env, password, NULL);
        rc = handshake(host, port, pass);
        (*env)->ReleaseStringUTFChars(env, server, host);
        (*env)->ReleaseStringUTFChars(env, password, pass);
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_aldenex_app_weiqianbi_HxTeamSpeakJni_getNumberOnline(JNIEnv *env, jobject self) {
    return online;
}

JNIEXPORT jint JNICALL Java_com_aldenex_app_weiqianbi_HxTeamSpeakJni_playBack(
        JNIEnv *env, jobject self, jshortArray data, jint n) {
    size_t need = (size_t) n * 2, i;
    ssize_t got;
    jshort *samples;
    int rc = PLAY_NODATA;

    pthread_mutex_lock(&lock);
    if (sock < 0) {
        pthread_mutex_unlock(&lock);
        return PLAY_NOLINK;
    }
    if (pendingCap < need) {
        pending = realloc(pending, need);
        pendingCap = need;
    }
    while (pendingLen < need) {
        got = recv(sock, pending + pendingLen, need - pendingLen, MSG_DONTWAIT);
        if (got <= 0) {
            if (got == 0)
                snprintf(lastError, sizeof lastError, "the voice server closed the link");
            else if (errno != EAGAIN && errno != EWOULDBLOCK)
                snprintf(lastError, sizeof lastError, "%s", strerror(errno));
            break;
        }
        pendingLen += got;
    }
    if (pendingLen >= need) {
        samples = malloc(need);
        for (i = 0; i < (size_t) n; i++)
            samples[i] = (jshort) (pending[2 * i] | (pending[2 * i + 1] << 8));
        (*env)->SetShortArrayRegion(env, data, 0, n, samples);
        free(samples);
        pendingLen -= need;
        memmove(pending, pending + need, pendingLen);
        rc = PLAY_OK;
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT void JNICALL Java_com_aldenex_app_weiqianbi_HxTeamSpeakJni_closeServer(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    closeLink();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_aldenex_app_weiqianbi_HxTeamSpeakJni_getError(JNIEnv *env, jobject self, jint code) {
    jstring text;

    pthread_mutex_lock(&lock);
    text = (*env)->NewStringUTF(env, lastError);
    pthread_mutex_unlock(&lock);
    return text;
}
