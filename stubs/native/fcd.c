/*
 * libfcd.so - stand-in for the app's native FCD (floating car data) trip recorder (library
 * "fcd"), which cannot be had here. It defines the `native` methods of
 * com.zentatec.fcd.FCDTripRecorder.
 *
 * What it does: it keeps in memory what the Java side gives it and sends nothing anywhere.
 *  - startfcd starts a trip with a new id "<unix seconds>-<n>" (n counts the trips started in
 *    this process, from 1), keeping the device data given; a trip still running is ended first.
 *  - addgpsposition(lon, lat, bearing, accuracy) keeps the position in the running trip (and
 *    counts it); with no trip running it is ignored.
 *  - stopfcd ends the running trip.
 *  - gettripid answers the running trip's id, or "" when no trip runs (never null: the Java side
 *    stores it and shows it).
 *  - setdebug, setonboardmode and setfcdaccountkey keep their values.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libfcd.so stubs/native/fcd.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
    float lon, lat;
    int bearing;
    int accuracy;
} gps_position;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static int g_debug = 0;
static int g_onboard = 0;
static char g_account_origin[128] = "";
static char g_app_version[64] = "";

/* running trip */
static int g_running = 0;
static char g_trip_id[64] = "";
static unsigned long g_trips_started = 0;
static char g_device_name[128] = "", g_device_model[128] = "", g_os_version[64] = "";
static char g_device_id[128] = "", g_locale[32] = "", g_log_path[1024] = "";
static gps_position *g_positions = NULL;
static size_t g_position_count = 0;
static size_t g_position_cap = 0;

/* copies a Java string into buf (truncated, always terminated); null gives "" */
static void copy_jstring(JNIEnv *env, jstring s, char *buf, size_t size)
{
    const char *chars;
    buf[0] = '\0';
    if (s == NULL)
        return;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL)
        return;
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* caller holds g_lock */
static void end_trip(void)
{
    if (g_debug && g_running)
        fprintf(stderr, "fcd stand-in: trip %s ended with %lu positions\n", g_trip_id,
                (unsigned long)g_position_count);
    g_running = 0;
    g_trip_id[0] = '\0';
    free(g_positions);
    g_positions = NULL;
    g_position_count = 0;
    g_position_cap = 0;
}

JNIEXPORT void JNICALL Java_com_zentatec_fcd_FCDTripRecorder_startfcd(JNIEnv *env, jobject thiz, jstring device_name,
        jstring device_model, jstring os_version, jstring device_id, jstring locale, jstring log_path)
{
    char name[sizeof g_device_name], model[sizeof g_device_model], os[sizeof g_os_version];
    char id[sizeof g_device_id], loc[sizeof g_locale], path[sizeof g_log_path];
    (void)thiz;
    copy_jstring(env, device_name, name, sizeof name);
    copy_jstring(env, device_model, model, sizeof model);
    copy_jstring(env, os_version, os, sizeof os);
    copy_jstring(env, device_id, id, sizeof id);
    copy_jstring(env, locale, loc, sizeof loc);
    copy_jstring(env, log_path, path, sizeof path);

    pthread_mutex_lock(&g_lock);
    end_trip();
    memcpy(g_device_name, name, sizeof name);
    memcpy(g_device_model, model, sizeof model);
    memcpy(g_os_version, os, sizeof os);
    memcpy(g_device_id, id, sizeof id);
    memcpy(g_locale, loc, sizeof loc);
    memcpy(g_log_path, path, sizeof path);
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
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    g_onboard = onboard ? 1 : 0;
    pthread_mutex_unlock(&g_lock);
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
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    if (g_running) {
        if (g_position_count == g_position_cap) {
            size_t cap = g_position_cap ? g_position_cap * 2 : 256;
            gps_position *grown = realloc(g_positions, cap * sizeof *grown);
            if (grown != NULL) {
                g_positions = grown;
                g_position_cap = cap;
            }
        }
        if (g_position_count < g_position_cap) {
            gps_position *p = &g_positions[g_position_count++];
            p->lon = lon;
            p->lat = lat;
            p->bearing = bearing;
            p->accuracy = accuracy;
        }
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_zentatec_fcd_FCDTripRecorder_setfcdaccountkey(JNIEnv *env, jobject thiz, jstring origin,
        jstring app_version)
{
    char o[sizeof g_account_origin], v[sizeof g_app_version];
    (void)thiz;
    copy_jstring(env, origin, o, sizeof o);
    copy_jstring(env, app_version, v, sizeof v);
    pthread_mutex_lock(&g_lock);
    memcpy(g_account_origin, o, sizeof o);
    memcpy(g_app_version, v, sizeof v);
    pthread_mutex_unlock(&g_lock);
}
