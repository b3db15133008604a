/*
 * Stand-in for the endpoint's native engine, endpoint-lib, which is the maker's and can't be had
 * here. It keeps the device details, connects to the RS over TCP at the port in ENDPOINT_RS_PORT
 * (default below), reports the connection status, and answers the RS's START and STOP lines with
 * the app's callbacks: no more than the app needs to run.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define DEFAULT_RS_PORT "47115"

static JavaVM *jvm;
static jobject app;                 /* global reference to the EndpointApplication */
static char device_line[1024];      /* the device details, sent to the RS once connected */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int rs_socket = -1;          /* the connection held now, or -1 */
static unsigned generation;         /* counts setRSAddress calls: an older connection stays silent */

struct connection {
    unsigned generation;
    char address[256];
};

/* Prints and clears an exception that a callback threw; returns 1 if there was one. */
static int cleared(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* Methods are looked up through the object's class: FindClass on a native thread can't see the
 * app's class loader. */
static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    cleared(env);
    return id;
}

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jmethodID id = method(env, obj, name, sig);
    if (!id)
        return NULL;
    va_list args;
    va_start(args, sig);
    jobject result = (*env)->CallObjectMethodV(env, obj, id, args);
    va_end(args);
    return cleared(env) ? NULL : result;
}

static jint call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jmethodID id = method(env, obj, name, sig);
    if (!id)
        return -1;
    va_list args;
    va_start(args, sig);
    jint result = (*env)->CallIntMethodV(env, obj, id, args);
    va_end(args);
    return cleared(env) ? -1 : result;
}

static jdouble call_double(JNIEnv *env, jobject obj, const char *name) {
    jmethodID id = method(env, obj, name, "()D");
    jdouble result = id ? (*env)->CallDoubleMethod(env, obj, id) : 0;
    cleared(env);
    return result;
}

static void call_void(JNIEnv *env, const char *name, const char *sig, ...) {
    jmethodID id = method(env, app, name, sig);
    if (!id)
        return;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, app, id, args);
    va_end(args);
    cleared(env);
}

/* Appends a Java string (or "none") to buf. */
static void append_string(JNIEnv *env, char *buf, size_t size, jstring s) {
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    strncat(buf, chars ? chars : "none", size - strlen(buf) - 1);
    if (chars)
        (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void send_line(int fd, const char *line) {
    size_t done = 0, len = strlen(line);
    while (done < len) {
        ssize_t n = send(fd, line + done, len - done, MSG_NOSIGNAL);
        if (n <= 0)
            return;
        done += n;
    }
}

/* Answers START with one line of what the app's callbacks return now. */
static void send_report(JNIEnv *env, int fd) {
    char line[4096] = "IP=", part[256];
    (*env)->PushLocalFrame(env, 32);

    jobjectArray addresses = call_object(env, app, "getIPAddresses", "()[Ljava/lang/String;");
    jsize count = addresses ? (*env)->GetArrayLength(env, addresses) : 0;
    for (jsize i = 0; i < count; i++) {
        if (i > 0)
            strncat(line, ",", sizeof line - strlen(line) - 1);
        append_string(env, line, sizeof line, (*env)->GetObjectArrayElement(env, addresses, i));
    }
    jint index = count > 0 ? call_int(env, app, "getInterfaceIndexByIpAddress", "(Ljava/lang/String;)I",
                                      (*env)->GetObjectArrayElement(env, addresses, 0)) : -1;
    jobject network = call_object(env, app, "getActiveNetwork", "()Landroid/net/Network;");
    snprintf(part, sizeof part, " IFINDEX=%d NETWORK=%d WIFI=", index, network != NULL);
    strncat(line, part, sizeof line - strlen(line) - 1);

    jobject wifi = call_object(env, app, "getWifiStats", "()Landroid/net/wifi/WifiInfo;");
    if (wifi) {
        append_string(env, line, sizeof line, call_object(env, wifi, "getSSID", "()Ljava/lang/String;"));
        snprintf(part, sizeof part, ",%d", call_int(env, wifi, "getRssi", "()I"));
        strncat(line, part, sizeof line - strlen(line) - 1);
    } else {
        strncat(line, "none", sizeof line - strlen(line) - 1);
    }

    jobject location = call_object(env, app, "getLocation", "()Landroid/location/Location;");
    if (location)
        snprintf(part, sizeof part, " LOCATION=%f,%f", call_double(env, location, "getLatitude"),
                 call_double(env, location, "getLongitude"));
    else
        snprintf(part, sizeof part, " LOCATION=none");
    strncat(line, part, sizeof line - strlen(line) - 1);

    strncat(line, " NEMO=", sizeof line - strlen(line) - 1);
    jobject nemo = call_int(env, app, "hasNemoApp", "()I") == 1
            ? call_object(env, app, "getNemoStats", "()Lcom/rentano/ixchariot/NemoStats;") : NULL;
    if (nemo) {
        jclass cls = (*env)->GetObjectClass(env, nemo);
        append_string(env, line, sizeof line, (*env)->GetObjectField(env, nemo,
                (*env)->GetFieldID(env, cls, "systemType", "Ljava/lang/String;")));
        snprintf(part, sizeof part, ",%d,%d",
                 (*env)->GetIntField(env, nemo, (*env)->GetFieldID(env, cls, "signalStrength", "I")),
                 (*env)->GetIntField(env, nemo, (*env)->GetFieldID(env, cls, "signalQuality", "I")));
        strncat(line, part, sizeof line - strlen(line) - 1);
        cleared(env);
    } else {
        strncat(line, "none", sizeof line - strlen(line) - 1);
    }

    strncat(line, "\n", sizeof line - strlen(line) - 1);
    send_line(fd, line);
    (*env)->PopLocalFrame(env, NULL);
}

static int is_current(unsigned gen) {
    pthread_mutex_lock(&lock);
    int current = gen == generation;
    pthread_mutex_unlock(&lock);
    return current;
}

static int connect_to(const char *address) {
    const char *port = getenv("ENDPOINT_RS_PORT");
    struct addrinfo hints = {0}, *res, *p;
    int fd = -1;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(address, port && *port ? port : DEFAULT_RS_PORT, &hints, &res) != 0)
        return -1;
    for (p = res; p && fd < 0; p = p->ai_next) {
        fd = socket(p->ai_family, p->ai_socktype, p->ai_protocol);
        if (fd >= 0 && connect(fd, p->ai_addr, p->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

static void *rs_thread(void *arg) {
    struct connection *c = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);

    int fd = connect_to(c->address);
    pthread_mutex_lock(&lock);
    int current = c->generation == generation;
    if (current && fd >= 0)
        rs_socket = fd;
    pthread_mutex_unlock(&lock);

    if (current && fd >= 0) {
        call_void(env, "onRsConnectionStatusChanged", "(ZZ)V", JNI_TRUE, JNI_FALSE);
        send_line(fd, device_line);

        FILE *in = fdopen(dup(fd), "r");
        char line[256];
        while (in && fgets(line, sizeof line, in)) {
            line[strcspn(line, "\r\n")] = 0;
            if (strcmp(line, "START") == 0) {
                call_void(env, "onTestStatusChanged", "(Z)V", JNI_TRUE);
                send_report(env, fd);
            } else if (strcmp(line, "STOP") == 0) {
                call_void(env, "onTestStatusChanged", "(Z)V", JNI_FALSE);
            }
        }
        if (in)
            fclose(in);

        pthread_mutex_lock(&lock);
        if (rs_socket == fd)
            rs_socket = -1;
        pthread_mutex_unlock(&lock);
    }
    if (fd >= 0)
        close(fd);
    if (is_current(c->generation))
        call_void(env, "onRsConnectionStatusChanged", "(ZZ)V", JNI_FALSE, JNI_FALSE);

    (*jvm)->DetachCurrentThread(jvm);
    free(c);
    return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_rentano_ixchariot_EndpointApplication_startEndpoint(
        JNIEnv *env, jobject thiz, jstring osVersion, jint sdkVersion, jstring deviceId,
        jstring deviceName, jstring filesDir) {
    if (app)
        (*env)->DeleteGlobalRef(env, app);
    app = (*env)->NewGlobalRef(env, thiz);

    snprintf(device_line, sizeof device_line, "DEVICE sdk=%d os=", sdkVersion);
    append_string(env, device_line, sizeof device_line, osVersion);
    strncat(device_line, " id=", sizeof device_line - strlen(device_line) - 1);
    append_string(env, device_line, sizeof device_line, deviceId);
    strncat(device_line, " name=", sizeof device_line - strlen(device_line) - 1);
    append_string(env, device_line, sizeof device_line, deviceName);
    strncat(device_line, " files=", sizeof device_line - strlen(device_line) - 1);
    append_string(env, device_line, sizeof device_line, filesDir);
    strncat(device_line, "\n", sizeof device_line - strlen(device_line) - 1);
}

JNIEXPORT void JNICALL Java_com_rentano_ixchariot_EndpointApplication_setRSAddress(
        JNIEnv *env, jobject thiz, jstring rsAddress, jboolean dataChecksumEnabled) {
    struct connection *c = calloc(1, sizeof *c);
    append_string(env, c->address, sizeof c->address, rsAddress);

    pthread_mutex_lock(&lock);
    c->generation = ++generation;
    if (rs_socket >= 0)
        shutdown(rs_socket, SHUT_RDWR);
    rs_socket = -1;
    pthread_mutex_unlock(&lock);

    pthread_t thread;
    if (rsAddress && (*env)->GetStringUTFLength(env, rsAddress) > 0
            && pthread_create(&thread, NULL, rs_thread, c) == 0)
        pthread_detach(thread);
    else
        free(c);
}
