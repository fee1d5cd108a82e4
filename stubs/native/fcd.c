/*
 * libfcd.so - stand-in for the app's native FCD (floating car data) trip recorder (library
 * "fcd"), which cannot be had here. It defines the `native` methods of
 * com.zentatec.fcd.FCDTripRecorder.
 *
 * What it does: it keeps only the running trip's id, the one thing the Java side reads back, and
 * sends nothing anywhere.
 *  - startfcd starts a trip with a new id "<unix seconds>-<n>" (n counts the trips started in
 *    this process, from 1); a trip still running is ended first. The device data is not kept.
 *  - stopfcd ends the running trip.
 *  - gettripid answers the running trip's id, or "" when no trip runs (never null: the Java side
 *    stores it and shows it).
 *  - setdebug makes start and end print a line to stderr.
 *  - addgpsposition, setonboardmode and setfcdaccountkey do nothing.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libfcd.so stubs/native/fcd.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <time.h>

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static int g_debug = 0;

/* running trip */
static int g_running = 0;
static char g_trip_id[64] = "";
static unsigned long g_trips_started = 0;

/* caller holds g_lock */
static void end_trip(void)
{
    if (g_debug && g_running)
        fprintf(stderr, "fcd stand-in: trip %s ended\n", g_trip_id);
    g_running = 0;
    g_trip_id[0] = '\0';
}

JNIEXPORT void JNICALL Java_com_zentatec_fcd_FCDTripRecorder_startfcd(JNIEnv *env, jobject thiz, jstring device_name,
        jstring device_model, jstring os_version, jstring device_id, jstring locale, jstring log_path)
{
    (void)env; (void)thiz;
    (void)device_name; (void)device_model; (void)os_version; (void)device_id; (void)locale; (void)log_path;
    pthread_mutex_lock(&g_lock);
    end_trip();
    g_trips_started++;
    snprintf(g_trip_id, sizeof g_trip_id, "%lld-%lu", (long long)time(NULL), g_trips_started);
    g_running = 1;
    if (g_debug)
        fprintf(stderr, "fcd stand-in: trip %s started\n", g_trip_id);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_zentatec_fcd_FCDTripRecorder_stopfcd(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    end_trip();
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_zentatec_fcd_FCDTripRecorder_setdebug(JNIEnv *env, jobject thiz, jboolean enabled)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    g_debug = enabled ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_zentatec_fcd_FCDTripRecorder_setonboardmode(JNIEnv *env, jobject thiz, jboolean onboard)
{
    (void)env; (void)thiz; (void)onboard;
}

JNIEXPORT jstring JNICALL Java_com_zentatec_fcd_FCDTripRecorder_gettripid(JNIEnv *env, jobject thiz)
{
    char id[sizeof g_trip_id];
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    snprintf(id, sizeof id, "%s", g_running ? g_trip_id : "");
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, id);
}

/* FCDTripRecorder passes (longitude, latitude, bearing, accuracy) */
JNIEXPORT void JNICALL Java_com_zentatec_fcd_FCDTripRecorder_addgpsposition(JNIEnv *env, jobject thiz, jfloat lon, jfloat lat,
        jint bearing, jint accuracy)
{
    (void)env; (void)thiz; (void)lon; (void)lat; (void)bearing; (void)accuracy;
}

JNIEXPORT void JNICALL Java_com_zentatec_fcd_FCDTripRecorder_setfcdaccountkey(JNIEnv *env, jobject thiz, jstring origin,
        jstring app_version)
{
    (void)env; (void)thiz; (void)origin; (void)app_version;
}
