/*
 * libngnative.so - stand-in for the app's native map engine (library "ngnative"), which cannot
 * be had here. It is not a renderer: it draws nothing and never calls back into Java.
 *
 * It defines every `native` method of com.zentatec.ngx.MapRenderer and of
 * com.zentatec.ngx.tracks.SKTrackElement / SKTracksFile (SKMaps and ngx/search/tripadvisor are
 * out of the build and have no functions here).
 *
 * What it does:
 *  - Keeps what the Java side gives it, in static variables, and answers from that: zoom level,
 *    map angle, online flag, cache limit, the view (centre in mercator metres, zoom, screen size
 *    from init's glx/gly and then from setviewport, the call onDrawFrame makes with the surface
 *    size), the custom POIs added / deleted, map storages, measurement unit, language, the last
 *    position reported.
 *  - Before anything is given: view centre lon 0 / lat 0, zoom 17 (MapSurfaceView's
 *    DEFAULT_ZOOM_LEVEL), angle 0, screen 0 x 0 - so until init or setviewport gives a size
 *    (both come from the GL thread), the view centre sits at screen pixel (0, 0).
 *  - Conversions: spherical Web-Mercator (EPSG:3857, R = 6378137 m) for gps <-> mercator;
 *    screen <-> mercator from the view: view centre at the screen centre, metres per pixel
 *    2*pi*R / (256 * 2^zoom), y up in mercator and down on screen, the map turned by the angle
 *    (the angle is the bearing shown at the top of the screen, as setangle(heading) implies).
 *  - Argument order follows how MapSurfaceView calls (the parameter names in MapRenderer are
 *    not reliable): GPS pairs are (longitude, latitude) and results are [lon, lat]; the hit
 *    tests (getpoi, getcluster*) get screen pixels.
 *  - getpoi answers the custom POI nearest to the screen point within 24 px as the bytes
 *    {int -1, int id} (little-endian), else {int -2} ("nothing").
 *  - Routes, searches, map POIs, tiles, tracks, packages, geocoding: it answers "none" (empty
 *    buffer / count 0, null, false, 0 or -1 as fits the caller) and calls no callback.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libngnative.so stubs/native/ngnative.c -lm
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EARTH_RADIUS 6378137.0
#define HALF_WORLD (M_PI * EARTH_RADIUS)
#define MAX_LATITUDE 85.05112877980659
#define HIT_RADIUS_PX 24.0
#define NOTHING_HIT (-2)
#define CUSTOM_POI_HIT (-1)

/* ------------------------------------------------------------------------------------------ */
/* State (all access under g_lock: the GL thread and the UI thread both call in).              */
/* ------------------------------------------------------------------------------------------ */

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
#define LOCK() pthread_mutex_lock(&g_lock)
#define UNLOCK() pthread_mutex_unlock(&g_lock)

/* view */
static double g_center_x = 0.0;   /* mercator metres */
static double g_center_y = 0.0;
static double g_zoom = 17.0;      /* start value: MapSurfaceView.DEFAULT_ZOOM_LEVEL */
static double g_angle = 0.0;      /* degrees, bearing at the top of the screen */
static int g_screen_w = 0;
static int g_screen_h = 0;
static float g_density = 1.0f;

/* settings kept */
static jboolean g_online = JNI_FALSE;
static jlong g_cache_limit = 0;
static int g_measurement_unit = 2;  /* 2 metric, 4 miles/feet, 3 miles/yards (MapSurfaceView) */
static char g_language[32] = "";
static int g_search_max_results = 0;
static jboolean g_search_from_files = JNI_FALSE;
static double g_speed_limit_city = 0.0;
static double g_speed_limit_outside = 0.0;
static jboolean g_view_3d = JNI_FALSE;
static jboolean g_show_3d_buildings = JNI_FALSE;
static jboolean g_view_terrain = JNI_FALSE;
static jboolean g_heading_triangle = JNI_TRUE;
static jboolean g_auto_zoom = JNI_FALSE;
static jboolean g_route_rendering = JNI_TRUE;
static int g_ccp_icon = 0;
static jboolean g_follow_positions = JNI_FALSE;
static jboolean g_follow_heading = JNI_FALSE;
static jboolean g_matched_mode = JNI_FALSE;
static jboolean g_position_smoothing = JNI_FALSE;
static jboolean g_debug_positions = JNI_FALSE;
static int g_positioner = 0;
static double g_heading = 0.0;     /* last setheading / reportnewheading */

/* last position given (reportnewposition / setposition) */
static int g_has_position = 0;
static double g_pos_lat = 0.0, g_pos_lon = 0.0, g_pos_heading = 0.0;
static double g_pos_speed = 0.0, g_pos_accuracy = -1.0;

/* custom POIs */
typedef struct {
    int id;
    double mx, my;
    int icon_type;      /* custom poi texture: 29 favourite, 30 recent, 31 address, 32..39 pins */
    int map_texture;
    int cluster_texture;
    char color[16];
    int layer;
    int priority;
    int zoom;
    int width, height;
} custom_poi;

static custom_poi *g_pois = NULL;
static size_t g_poi_count = 0;
static size_t g_poi_cap = 0;

/* map storages: id = index; the maps path given to init is storage 0 */
typedef struct {
    int id;
    char *path;
} map_storage;

static map_storage *g_storages = NULL;
static size_t g_storage_count = 0;
static size_t g_storage_cap = 0;
static int g_next_storage_id = 0;
static int g_default_storage = -1;

/* ------------------------------------------------------------------------------------------ */
/* Helpers                                                                                     */
/* ------------------------------------------------------------------------------------------ */

static double deg2rad(double d) { return d * M_PI / 180.0; }
static double rad2deg(double r) { return r * 180.0 / M_PI; }

static void gps_to_mercator(double lon, double lat, double *mx, double *my)
{
    if (lat > MAX_LATITUDE) lat = MAX_LATITUDE;
    if (lat < -MAX_LATITUDE) lat = -MAX_LATITUDE;
    *mx = EARTH_RADIUS * deg2rad(lon);
    *my = EARTH_RADIUS * log(tan(M_PI / 4.0 + deg2rad(lat) / 2.0));
}

static void mercator_to_gps(double mx, double my, double *lon, double *lat)
{
    *lon = rad2deg(mx / EARTH_RADIUS);
    *lat = rad2deg(2.0 * atan(exp(my / EARTH_RADIUS)) - M_PI / 2.0);
}

static double metres_per_pixel(double zoom)
{
    return 2.0 * M_PI * EARTH_RADIUS / (256.0 * pow(2.0, zoom));
}

/* caller holds g_lock */
static void mercator_to_screen(double mx, double my, double *sx, double *sy)
{
    double mpp = metres_per_pixel(g_zoom);
    double a = deg2rad(g_angle);
    double ex = mx - g_center_x, ny = my - g_center_y;
    double rx = ex * cos(a) - ny * sin(a);
    double ry = ex * sin(a) + ny * cos(a);
    *sx = g_screen_w / 2.0 + rx / mpp;
    *sy = g_screen_h / 2.0 - ry / mpp;
}

/* caller holds g_lock */
static void screen_to_mercator(double sx, double sy, double *mx, double *my)
{
    double mpp = metres_per_pixel(g_zoom);
    double a = deg2rad(g_angle);
    double rx = (sx - g_screen_w / 2.0) * mpp;
    double ry = (g_screen_h / 2.0 - sy) * mpp;
    *mx = g_center_x + rx * cos(a) + ry * sin(a);
    *my = g_center_y - rx * sin(a) + ry * cos(a);
}

/* caller holds g_lock: keep the centre on the map (x wraps around, y is clamped) */
static void normalise_center(void)
{
    if (g_center_x > HALF_WORLD || g_center_x < -HALF_WORLD) {
        g_center_x = fmod(g_center_x + HALF_WORLD, 2.0 * HALF_WORLD);
        if (g_center_x < 0) g_center_x += 2.0 * HALF_WORLD;
        g_center_x -= HALF_WORLD;
    }
    if (g_center_y > HALF_WORLD) g_center_y = HALF_WORLD;
    if (g_center_y < -HALF_WORLD) g_center_y = -HALF_WORLD;
}

static double normalise_angle(double a)
{
    a = fmod(a, 360.0);
    if (a < 0) a += 360.0;
    return a;
}

static jdoubleArray new_double_array(JNIEnv *env, const double *values, jsize n)
{
    jdoubleArray arr = (*env)->NewDoubleArray(env, n);
    if (arr != NULL && n > 0)
        (*env)->SetDoubleArrayRegion(env, arr, 0, n, values);
    return arr;
}

static jintArray new_int_array(JNIEnv *env, const jint *values, jsize n)
{
    jintArray arr = (*env)->NewIntArray(env, n);
    if (arr != NULL && n > 0)
        (*env)->SetIntArrayRegion(env, arr, 0, n, values);
    return arr;
}

static void put_le32(unsigned char *p, int32_t v)
{
    uint32_t u = (uint32_t)v;
    p[0] = (unsigned char)(u & 0xff);
    p[1] = (unsigned char)((u >> 8) & 0xff);
    p[2] = (unsigned char)((u >> 16) & 0xff);
    p[3] = (unsigned char)((u >> 24) & 0xff);
}

static void put_le_double(unsigned char *p, double d)
{
    uint64_t u;
    int i;
    memcpy(&u, &d, sizeof u);
    for (i = 0; i < 8; i++)
        p[i] = (unsigned char)((u >> (8 * i)) & 0xff);
}

static jbyteArray new_byte_array(JNIEnv *env, const unsigned char *data, jsize n)
{
    jbyteArray arr = (*env)->NewByteArray(env, n);
    if (arr != NULL && n > 0)
        (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *)data);
    return arr;
}

/* a buffer holding one little-endian int: "count 0" or the getpoi discriminator -2 */
static jbyteArray new_int_buffer(JNIEnv *env, int32_t v)
{
    unsigned char b[4];
    put_le32(b, v);
    return new_byte_array(env, b, 4);
}

static jobject new_empty_array_list(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID ctor;
    jobject list;
    if (cls == NULL)
        return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    if (ctor == NULL)
        return NULL;
    list = (*env)->NewObject(env, cls, ctor);
    (*env)->DeleteLocalRef(env, cls);
    return list;
}

/* copies a Java string into buf (truncated, always terminated); null gives "" */
static void copy_jstring(JNIEnv *env, jstring s, char *buf, size_t size)
{
    const char *chars;
    buf[0] = '\0';
    if (s == NULL || size == 0)
        return;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL)
        return;
    strncpy(buf, chars, size - 1);
    buf[size - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* a malloc'd copy of a Java string, or NULL */
static char *dup_jstring(JNIEnv *env, jstring s)
{
    const char *chars;
    char *copy;
    if (s == NULL)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL)
        return NULL;
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* ---- custom POI table (caller holds g_lock) ---- */

static custom_poi *find_poi(int id)
{
    size_t i;
    for (i = 0; i < g_poi_count; i++)
        if (g_pois[i].id == id)
            return &g_pois[i];
    return NULL;
}

/* adds or replaces the poi with this id; returns 0 when out of memory */
static int put_poi(const custom_poi *p)
{
    custom_poi *existing = find_poi(p->id);
    if (existing != NULL) {
        *existing = *p;
        return 1;
    }
    if (g_poi_count == g_poi_cap) {
        size_t cap = g_poi_cap ? g_poi_cap * 2 : 64;
        custom_poi *grown = realloc(g_pois, cap * sizeof *grown);
        if (grown == NULL)
            return 0;
        g_pois = grown;
        g_poi_cap = cap;
    }
    g_pois[g_poi_count++] = *p;
    return 1;
}

static void remove_poi(int id)
{
    size_t i;
    for (i = 0; i < g_poi_count; i++) {
        if (g_pois[i].id == id) {
            g_pois[i] = g_pois[g_poi_count - 1];
            g_poi_count--;
            return;
        }
    }
}

/* id of the custom poi nearest to the screen point within the hit radius, else -1 / found=0 */
static int nearest_poi(double sx, double sy, int *found)
{
    size_t i;
    int best_id = -1;
    double best_d2 = HIT_RADIUS_PX * HIT_RADIUS_PX;
    *found = 0;
    for (i = 0; i < g_poi_count; i++) {
        double px, py, d2;
        mercator_to_screen(g_pois[i].mx, g_pois[i].my, &px, &py);
        d2 = (px - sx) * (px - sx) + (py - sy) * (py - sy);
        /* nearer wins; at equal distance the lower (stronger) id wins */
        if (d2 <= best_d2 && (!*found || d2 < best_d2 || g_pois[i].id < best_id)) {
            best_d2 = d2;
            best_id = g_pois[i].id;
            *found = 1;
        }
    }
    return best_id;
}

/* ---- map storages (caller holds g_lock) ---- */

static int add_storage(const char *path)
{
    size_t i;
    char *copy;
    if (path == NULL || path[0] == '\0')
        return -1;
    for (i = 0; i < g_storage_count; i++)
        if (strcmp(g_storages[i].path, path) == 0)
            return g_storages[i].id;
    if (g_storage_count == g_storage_cap) {
        size_t cap = g_storage_cap ? g_storage_cap * 2 : 4;
        map_storage *grown = realloc(g_storages, cap * sizeof *grown);
        if (grown == NULL)
            return -1;
        g_storages = grown;
        g_storage_cap = cap;
    }
    copy = strdup(path);
    if (copy == NULL)
        return -1;
    g_storages[g_storage_count].id = g_next_storage_id++;
    g_storages[g_storage_count].path = copy;
    g_storage_count++;
    return g_storages[g_storage_count - 1].id;
}

static map_storage *find_storage(int id)
{
    size_t i;
    for (i = 0; i < g_storage_count; i++)
        if (g_storages[i].id == id)
            return &g_storages[i];
    return NULL;
}

/* caller holds g_lock: a new position was given */
static void position_given(void)
{
    g_has_position = 1;
    if (g_follow_positions) {
        gps_to_mercator(g_pos_lon, g_pos_lat, &g_center_x, &g_center_y);
        normalise_center();
    }
    if (g_follow_heading)
        g_angle = g_pos_heading;
}

/* ------------------------------------------------------------------------------------------ */
/* MapRenderer: coordinates and view                                                           */
/* ------------------------------------------------------------------------------------------ */

/* (x, y) absolute screen pixels -> [mercatorX, mercatorY] */
JNIEXPORT jdoubleArray JNICALL Java_com_zentatec_ngx_MapRenderer_screentomercator(JNIEnv *env, jobject thiz, jdouble x, jdouble y)
{
    double r[2];
    (void)thiz;
    LOCK();
    screen_to_mercator(x, y, &r[0], &r[1]);
    UNLOCK();
    return new_double_array(env, r, 2);
}

/* (mercatorX, mercatorY) -> [screenX, screenY] absolute pixels */
JNIEXPORT jdoubleArray JNICALL Java_com_zentatec_ngx_MapRenderer_mercatortoscreen(JNIEnv *env, jobject thiz, jdouble mx, jdouble my)
{
    double r[2];
    (void)thiz;
    LOCK();
    mercator_to_screen(mx, my, &r[0], &r[1]);
    UNLOCK();
    return new_double_array(env, r, 2);
}

/* (x, y) absolute screen pixels -> [longitude, latitude] */
JNIEXPORT jdoubleArray JNICALL Java_com_zentatec_ngx_MapRenderer_screentogps(JNIEnv *env, jobject thiz, jdouble x, jdouble y)
{
    double mx, my, r[2];
    (void)thiz;
    LOCK();
    screen_to_mercator(x, y, &mx, &my);
    UNLOCK();
    mercator_to_gps(mx, my, &r[0], &r[1]);
    return new_double_array(env, r, 2);
}

/* called as (longitude, latitude) -> [screenX, screenY] */
JNIEXPORT jdoubleArray JNICALL Java_com_zentatec_ngx_MapRenderer_gpstoscreen(JNIEnv *env, jobject thiz, jdouble lon, jdouble lat)
{
    double mx, my, r[2];
    (void)thiz;
    gps_to_mercator(lon, lat, &mx, &my);
    LOCK();
    mercator_to_screen(mx, my, &r[0], &r[1]);
    UNLOCK();
    return new_double_array(env, r, 2);
}

/* (mercatorX, mercatorY) -> [longitude, latitude] */
JNIEXPORT jdoubleArray JNICALL Java_com_zentatec_ngx_MapRenderer_mercatortogps(JNIEnv *env, jobject thiz, jdouble mx, jdouble my)
{
    double r[2];
    (void)thiz;
    mercator_to_gps(mx, my, &r[0], &r[1]);
    return new_double_array(env, r, 2);
}

/* called as (longitude, latitude) -> [mercatorX, mercatorY] */
JNIEXPORT jdoubleArray JNICALL Java_com_zentatec_ngx_MapRenderer_gpstomercator(JNIEnv *env, jobject thiz, jdouble lon, jdouble lat)
{
    double r[2];
    (void)thiz;
    gps_to_mercator(lon, lat, &r[0], &r[1]);
    return new_double_array(env, r, 2);
}

/* test hook of the real engine; the stand-in does not crash the JVM */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_testcrash(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
}

JNIEXPORT jfloat JNICALL Java_com_zentatec_ngx_MapRenderer_getangle(JNIEnv *env, jobject thiz)
{
    jfloat a;
    (void)env; (void)thiz;
    LOCK();
    a = (jfloat)g_angle;
    UNLOCK();
    return a;
}

JNIEXPORT jfloat JNICALL Java_com_zentatec_ngx_MapRenderer_getzoom(JNIEnv *env, jobject thiz)
{
    jfloat z;
    (void)env; (void)thiz;
    LOCK();
    z = (jfloat)g_zoom;
    UNLOCK();
    return z;
}

/* time the last frame took to update, in ms: nothing is drawn */
JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_getupdatetime(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return 0;
}

/* callback registration: the stand-in never calls back, so nothing is kept */
JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_setup(JNIEnv *env, jobject thiz, jstring cls, jstring refresh,
        jstring routecomplete, jstring download, jstring searchfinish, jstring requestdownload)
{
    (void)env; (void)thiz; (void)cls; (void)refresh; (void)routecomplete; (void)download; (void)searchfinish;
    (void)requestdownload;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_setupnavigation(JNIEnv *env, jobject thiz, jstring cls,
        jstring updateroutestate, jstring rerouting, jstring destinationreached, jstring speedexceeded,
        jstring signalnewadvice, jstring audioplayerplayfile, jstring audioplayercheck)
{
    (void)env; (void)thiz; (void)cls; (void)updateroutestate; (void)rerouting; (void)destinationreached;
    (void)speedexceeded; (void)signalnewadvice; (void)audioplayerplayfile; (void)audioplayercheck;
    return 0;
}

/* keeps density, screen size (glx, gly), online flag, language; the maps path becomes storage 0 */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_init(JNIEnv *env, jobject thiz, jstring buildpath, jstring rpath,
        jstring scheme, jstring mappath, jstring advisorconfig, jstring advisorfiles, jstring visualadvisor,
        jstring tileurl, jstring routingserver, jfloat density, jint glx, jint gly, jboolean online, jint maxasync,
        jboolean home, jstring language, jint devicetype, jint uicache, jint shapescache, jint poicache)
{
    char *maps = dup_jstring(env, mappath);
    char lang[sizeof g_language];
    (void)thiz; (void)buildpath; (void)rpath; (void)scheme; (void)advisorconfig; (void)advisorfiles;
    (void)visualadvisor; (void)tileurl; (void)routingserver; (void)maxasync; (void)home; (void)devicetype;
    (void)uicache; (void)shapescache; (void)poicache;
    copy_jstring(env, language, lang, sizeof lang);
    LOCK();
    if (density > 0)
        g_density = density;
    if (glx > 0 && gly > 0) {
        g_screen_w = glx;
        g_screen_h = gly;
    }
    g_online = online;
    if (lang[0] != '\0')
        memcpy(g_language, lang, sizeof g_language);
    if (maps != NULL && maps[0] != '\0' && g_storage_count == 0) {
        int id = add_storage(maps);
        if (id >= 0)
            g_default_storage = id;
    }
    UNLOCK();
    free(maps);
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_registercoredump(JNIEnv *env, jobject thiz, jstring path)
{
    (void)env; (void)thiz; (void)path;
}

/* centres the view on the last position given, if any */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_centeronposition(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    LOCK();
    if (g_has_position) {
        gps_to_mercator(g_pos_lon, g_pos_lat, &g_center_x, &g_center_y);
        normalise_center();
    }
    UNLOCK();
}

/* called as (longitude, latitude): centres the view there */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_centeronuserposition(JNIEnv *env, jobject thiz, jdouble lon, jdouble lat)
{
    (void)env; (void)thiz;
    LOCK();
    gps_to_mercator(lon, lat, &g_center_x, &g_center_y);
    normalise_center();
    UNLOCK();
}

JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_reseteglcontext(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return 0;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setangle(JNIEnv *env, jobject thiz, jfloat angle)
{
    (void)env; (void)thiz;
    LOCK();
    g_angle = angle;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setzoom(JNIEnv *env, jobject thiz, jfloat zoom)
{
    (void)env; (void)thiz;
    LOCK();
    g_zoom = zoom;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setcachelimit(JNIEnv *env, jobject thiz, jlong limit)
{
    (void)env; (void)thiz;
    LOCK();
    g_cache_limit = limit;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setonline(JNIEnv *env, jobject thiz, jboolean online)
{
    (void)env; (void)thiz;
    LOCK();
    g_online = online;
    UNLOCK();
}

/* routes: none is calculated and routecompletecallback is never called */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setroute(JNIEnv *env, jobject thiz, jdouble a, jdouble b, jdouble c,
        jdouble d, jint e, jint f, jboolean g, jint h, jboolean i, jboolean j, jboolean k, jboolean l, jboolean m,
        jint n, jboolean o, jboolean p)
{
    (void)env; (void)thiz; (void)a; (void)b; (void)c; (void)d; (void)e; (void)f; (void)g; (void)h; (void)i;
    (void)j; (void)k; (void)l; (void)m; (void)n; (void)o; (void)p;
}

/*
 * Hit test at a screen point (MapSurfaceView passes touch pixels): {int -1, int id} for the
 * nearest custom poi within 24 px, else {int -2}. Map pois are never hit.
 */
JNIEXPORT jbyteArray JNICALL Java_com_zentatec_ngx_MapRenderer_getpoi(JNIEnv *env, jobject thiz, jdouble x, jdouble y)
{
    int found, id;
    unsigned char b[8];
    (void)thiz;
    LOCK();
    id = nearest_poi(x, y, &found);
    UNLOCK();
    if (!found)
        return new_int_buffer(env, NOTHING_HIT);
    put_le32(b, CUSTOM_POI_HIT);
    put_le32(b + 4, id);
    return new_byte_array(env, b, 8);
}

/* true = frame finished (there is never anything left to draw) */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_render(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_updateworldtextures(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_clearroutes(JNIEnv *env, jobject thiz, jboolean alternatives)
{
    (void)env; (void)thiz; (void)alternatives;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setviewterrain(JNIEnv *env, jobject thiz, jboolean terrain)
{
    (void)env; (void)thiz;
    LOCK();
    g_view_terrain = terrain;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setspeedlimitincity(JNIEnv *env, jobject thiz, jdouble v)
{
    (void)env; (void)thiz;
    LOCK();
    g_speed_limit_city = v;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setspeedlimitoutsidecity(JNIEnv *env, jobject thiz, jdouble v)
{
    (void)env; (void)thiz;
    LOCK();
    g_speed_limit_outside = v;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_switchstyle(JNIEnv *env, jobject thiz, jstring dir, jstring style, jint devicetype)
{
    (void)env; (void)thiz; (void)dir; (void)style; (void)devicetype;
}

/* navigation needs a route, and there is none */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_navigate(JNIEnv *env, jobject thiz, jboolean start)
{
    (void)env; (void)thiz; (void)start;
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_deselectclusterobjects(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
}

/* route simulation and position replay: none */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_pauseroutesimulation(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_increaseroutesimulationspeed(JNIEnv *env, jobject thiz, jint s)
{
    (void)env; (void)thiz; (void)s;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_decreaseroutesimulationspeed(JNIEnv *env, jobject thiz, jint s)
{
    (void)env; (void)thiz; (void)s;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_setroutesimulationspeed(JNIEnv *env, jobject thiz, jint s)
{
    (void)env; (void)thiz; (void)s;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_startroutesimulation(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_stoproutesimulation(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_startpositionreplay(JNIEnv *env, jobject thiz, jstring file)
{
    (void)env; (void)thiz; (void)file;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_stoppositionreplay(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_pausepositionreplay(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_resumepositionreplay(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_resumeroutesimulation(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_setreplayrate(JNIEnv *env, jobject thiz, jdouble rate)
{
    (void)env; (void)thiz; (void)rate;
    return JNI_FALSE;
}

/* keeps the language code; false only for a null or empty code */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_setlanguage(JNIEnv *env, jobject thiz, jstring language)
{
    char lang[sizeof g_language];
    (void)thiz;
    copy_jstring(env, language, lang, sizeof lang);
    if (lang[0] == '\0')
        return JNI_FALSE;
    LOCK();
    memcpy(g_language, lang, sizeof g_language);
    UNLOCK();
    return JNI_TRUE;
}

/* packages: none (count 0) */
JNIEXPORT jbyteArray JNICALL Java_com_zentatec_ngx_MapRenderer_getpackagelist(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    return new_int_buffer(env, 0);
}

/* clusters: none (count 0), so MapSurfaceView goes on to getpoi */
JNIEXPORT jbyteArray JNICALL Java_com_zentatec_ngx_MapRenderer_getclustermappois(JNIEnv *env, jobject thiz, jdouble x, jdouble y)
{
    (void)thiz; (void)x; (void)y;
    return new_int_buffer(env, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_zentatec_ngx_MapRenderer_getclustercustompois(JNIEnv *env, jobject thiz, jdouble x, jdouble y)
{
    (void)thiz; (void)x; (void)y;
    return new_int_buffer(env, 0);
}

JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_getnumberofroutes(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_setcurrentroute(JNIEnv *env, jobject thiz, jint index)
{
    (void)env; (void)thiz; (void)index;
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_getcurrentrouteindex(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return -1;
}

JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_getroutedistance(JNIEnv *env, jobject thiz, jint index)
{
    (void)env; (void)thiz; (void)index;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_getroutetime(JNIEnv *env, jobject thiz, jint index)
{
    (void)env; (void)thiz; (void)index;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_getroutestatus(JNIEnv *env, jobject thiz, jint index)
{
    (void)env; (void)thiz; (void)index;
    return JNI_FALSE;
}

/* keeps the flag; while set, each position given recentres the view */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_followpositions(JNIEnv *env, jobject thiz, jboolean follow)
{
    (void)env; (void)thiz;
    LOCK();
    g_follow_positions = follow;
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_showheadingtriangle(JNIEnv *env, jobject thiz, jboolean show)
{
    (void)env; (void)thiz;
    LOCK();
    g_heading_triangle = show;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setmeasurementunit(JNIEnv *env, jobject thiz, jint unit)
{
    (void)env; (void)thiz;
    LOCK();
    g_measurement_unit = unit;
    UNLOCK();
}

JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_getmeasurementunit(JNIEnv *env, jobject thiz)
{
    jint u;
    (void)env; (void)thiz;
    LOCK();
    u = g_measurement_unit;
    UNLOCK();
    return u;
}

/* centres the view on the mercator point */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_showposition(JNIEnv *env, jobject thiz, jdouble mx, jdouble my, jboolean findtile)
{
    (void)env; (void)thiz; (void)findtile;
    LOCK();
    g_center_x = mx;
    g_center_y = my;
    normalise_center();
    UNLOCK();
}

/*
 * Mercator box {xMin, yMin, xMax, yMax} + angle: the view is centred on the box, turned by the
 * angle, and zoomed so that the box fits the screen (when a screen size is known).
 */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setboundingbox(JNIEnv *env, jobject thiz, jdouble xmin, jdouble ymin,
        jdouble xmax, jdouble ymax, jfloat angle)
{
    double w = fabs(xmax - xmin), h = fabs(ymax - ymin);
    (void)env; (void)thiz;
    LOCK();
    g_center_x = (xmin + xmax) / 2.0;
    g_center_y = (ymin + ymax) / 2.0;
    normalise_center();
    g_angle = angle;
    if (g_screen_w > 0 && g_screen_h > 0 && (w > 0 || h > 0)) {
        double mpp = fmax(w / g_screen_w, h / g_screen_h);
        g_zoom = log2(2.0 * M_PI * EARTH_RADIUS / (256.0 * mpp));
    }
    UNLOCK();
}

/* {xMin, yMin, xMax, yMax} in mercator metres of the screen's four corners */
JNIEXPORT jdoubleArray JNICALL Java_com_zentatec_ngx_MapRenderer_getboundingbox(JNIEnv *env, jobject thiz)
{
    double cx[4], cy[4], r[4];
    int i;
    (void)thiz;
    LOCK();
    screen_to_mercator(0, 0, &cx[0], &cy[0]);
    screen_to_mercator(g_screen_w, 0, &cx[1], &cy[1]);
    screen_to_mercator(0, g_screen_h, &cx[2], &cy[2]);
    screen_to_mercator(g_screen_w, g_screen_h, &cx[3], &cy[3]);
    UNLOCK();
    r[0] = r[2] = cx[0];
    r[1] = r[3] = cy[0];
    for (i = 1; i < 4; i++) {
        r[0] = fmin(r[0], cx[i]);
        r[1] = fmin(r[1], cy[i]);
        r[2] = fmax(r[2], cx[i]);
        r[3] = fmax(r[3], cy[i]);
    }
    return new_double_array(env, r, 4);
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setsearchmaxresultnumber(JNIEnv *env, jobject thiz, jint n)
{
    (void)env; (void)thiz;
    LOCK();
    g_search_max_results = n;
    UNLOCK();
}

JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_getpositionerinuse(JNIEnv *env, jobject thiz)
{
    jint p;
    (void)env; (void)thiz;
    LOCK();
    p = g_positioner;
    UNLOCK();
    return p;
}

/*
 * The last position given (reportnewposition / setposition) as little-endian doubles
 * {latitude, longitude, heading}; null before any was given. No map matching here.
 */
JNIEXPORT jbyteArray JNICALL Java_com_zentatec_ngx_MapRenderer_getcurrentposition(JNIEnv *env, jobject thiz, jboolean matched)
{
    unsigned char b[24];
    int has;
    (void)thiz; (void)matched;
    LOCK();
    has = g_has_position;
    put_le_double(b, g_pos_lat);
    put_le_double(b + 8, g_pos_lon);
    put_le_double(b + 16, g_pos_heading);
    UNLOCK();
    if (!has)
        return NULL;
    return new_byte_array(env, b, 24);
}

/* {latitude, longitude} of the last position given, or null */
JNIEXPORT jdoubleArray JNICALL Java_com_zentatec_ngx_MapRenderer_getposition(JNIEnv *env, jobject thiz)
{
    double r[2];
    int has;
    (void)thiz;
    LOCK();
    has = g_has_position;
    r[0] = g_pos_lat;
    r[1] = g_pos_lon;
    UNLOCK();
    return has ? new_double_array(env, r, 2) : NULL;
}

/* no setter exists for it, so 0 */
JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_revisionnumber(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return 0;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_switchview(JNIEnv *env, jobject thiz, jboolean is3d)
{
    (void)env; (void)thiz;
    LOCK();
    g_view_3d = is3d;
    UNLOCK();
}

JNIEXPORT jdouble JNICALL Java_com_zentatec_ngx_MapRenderer_getcurrentspeed(JNIEnv *env, jobject thiz)
{
    jdouble s;
    (void)env; (void)thiz;
    LOCK();
    s = g_has_position ? g_pos_speed : 0.0;
    UNLOCK();
    return s;
}

/* removes no files (packages: none) */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_removerecursive(JNIEnv *env, jobject thiz, jstring path, jboolean keep)
{
    (void)env; (void)thiz; (void)path; (void)keep;
    return JNI_FALSE;
}

/* searches: none is started, searchfinishcallback is never called */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_multistepsearch(JNIEnv *env, jobject thiz, jstring q, jlong id,
        jstring text, jshort step)
{
    (void)env; (void)thiz; (void)q; (void)id; (void)text; (void)step;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_reportnewheading(JNIEnv *env, jobject thiz, jdouble heading)
{
    (void)env; (void)thiz;
    LOCK();
    g_heading = heading;
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_reportnewdeviceorientation(JNIEnv *env, jobject thiz, jint o)
{
    (void)env; (void)thiz; (void)o;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_reportdevicemotion(JNIEnv *env, jobject thiz, jdouble a, jdouble b,
        jdouble c, jdouble d, jdouble e, jdouble f)
{
    (void)env; (void)thiz; (void)a; (void)b; (void)c; (void)d; (void)e; (void)f;
    return JNI_TRUE;
}

/*
 * Called by MapSurfaceView.reportNewGPSPosition as (latitude, longitude, heading, speed,
 * accuracy); kept for getcurrentposition & co.
 */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_reportnewposition(JNIEnv *env, jobject thiz, jdouble lat, jdouble lon,
        jdouble heading, jdouble speed, jdouble accuracy)
{
    (void)env; (void)thiz;
    LOCK();
    g_pos_lat = lat;
    g_pos_lon = lon;
    g_pos_heading = heading;
    g_pos_speed = speed;
    g_pos_accuracy = accuracy;
    position_given();
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_reportreferenceheading(JNIEnv *env, jobject thiz, jdouble heading)
{
    (void)env; (void)thiz; (void)heading;
    return JNI_TRUE;
}

/* keeps the flag; while set, each position given turns the map to its heading */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_followheading(JNIEnv *env, jobject thiz, jboolean follow)
{
    (void)env; (void)thiz;
    LOCK();
    g_follow_heading = follow;
    UNLOCK();
    return JNI_TRUE;
}

/* the default map storage's id (see changedefaultstorage), -1 when there is none */
JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_getdefaultmaprepokey(JNIEnv *env, jobject thiz)
{
    jint id;
    (void)env; (void)thiz;
    LOCK();
    id = g_default_storage;
    UNLOCK();
    return id;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setloggerpath(JNIEnv *env, jobject thiz, jstring path)
{
    (void)env; (void)thiz; (void)path;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setadvisorconfigpath(JNIEnv *env, jobject thiz, jstring path)
{
    (void)env; (void)thiz; (void)path;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_blockroads(JNIEnv *env, jobject thiz, jdouble distance)
{
    (void)env; (void)thiz; (void)distance;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_unblockallroads(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
}

/* position logs (tracks): none is written */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_startloggingpositions(JNIEnv *env, jobject thiz, jstring path, jint opts)
{
    (void)env; (void)thiz; (void)path; (void)opts;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_stoploggingpositions(JNIEnv *env, jobject thiz, jint opts)
{
    (void)env; (void)thiz; (void)opts;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_pauseloggingpositions(JNIEnv *env, jobject thiz, jint opts)
{
    (void)env; (void)thiz; (void)opts;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_resumeloggingpositions(JNIEnv *env, jobject thiz, jint opts)
{
    (void)env; (void)thiz; (void)opts;
    return JNI_FALSE;
}

/* geocoding: none */
JNIEXPORT jbyteArray JNICALL Java_com_zentatec_ngx_MapRenderer_reversegeocodemercatorposition(JNIEnv *env, jobject thiz, jfloat x, jfloat y)
{
    (void)env; (void)thiz; (void)x; (void)y;
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_zentatec_ngx_MapRenderer_reversegeocodeposition(JNIEnv *env, jobject thiz, jfloat a, jfloat b)
{
    (void)env; (void)thiz; (void)a; (void)b;
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_setmatchedmode(JNIEnv *env, jobject thiz, jboolean enable)
{
    (void)env; (void)thiz;
    LOCK();
    g_matched_mode = enable;
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_debugpositions(JNIEnv *env, jobject thiz, jboolean debug, jboolean mode)
{
    (void)env; (void)thiz; (void)mode;
    LOCK();
    g_debug_positions = debug;
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_selectpositioner(JNIEnv *env, jobject thiz, jint type)
{
    (void)env; (void)thiz;
    LOCK();
    g_positioner = type;
    UNLOCK();
    return JNI_TRUE;
}

/* accuracy of the last position given, -1 when none */
JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_getgpsaccuracy(JNIEnv *env, jobject thiz)
{
    jint a;
    (void)env; (void)thiz;
    LOCK();
    a = (g_has_position && g_pos_accuracy >= 0) ? (jint)g_pos_accuracy : -1;
    UNLOCK();
    return a;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_localsearch(JNIEnv *env, jobject thiz, jstring q, jdouble lon,
        jdouble lat, jint radius)
{
    (void)env; (void)thiz; (void)q; (void)lon; (void)lat; (void)radius;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_categorysearch(JNIEnv *env, jobject thiz, jstring q, jdouble lon,
        jdouble lat, jint radius)
{
    (void)env; (void)thiz; (void)q; (void)lon; (void)lat; (void)radius;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_onelinesearch(JNIEnv *env, jobject thiz, jstring country,
        jstring text, jboolean online)
{
    (void)env; (void)thiz; (void)country; (void)text; (void)online;
    return JNI_FALSE;
}

/* count 0: no Place records */
JNIEXPORT jbyteArray JNICALL Java_com_zentatec_ngx_MapRenderer_getsearchresults(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    return new_int_buffer(env, 0);
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_getautocompletelist(JNIEnv *env, jobject thiz, jstring a,
        jstring b, jstring c, jstring d, jstring e, jint level)
{
    (void)env; (void)thiz; (void)a; (void)b; (void)c; (void)d; (void)e; (void)level;
    return JNI_FALSE;
}

/* declared (latitude, longitude, horizontalAccuracy, course); no caller in the repo */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setposition(JNIEnv *env, jobject thiz, jdouble lat, jdouble lon,
        jfloat accuracy, jboolean course)
{
    (void)env; (void)thiz; (void)course;
    LOCK();
    g_pos_lat = lat;
    g_pos_lon = lon;
    g_pos_accuracy = accuracy;
    position_given();
    UNLOCK();
}

/* changes the icon type of a custom poi; false if there is no poi with that id */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_setcustompoitype(JNIEnv *env, jobject thiz, jint id, jint type)
{
    custom_poi *p;
    jboolean ok = JNI_FALSE;
    (void)env; (void)thiz;
    LOCK();
    p = find_poi(id);
    if (p != NULL) {
        p->icon_type = type;
        ok = JNI_TRUE;
    }
    UNLOCK();
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_usepositionsmoothing(JNIEnv *env, jobject thiz, jboolean smooth)
{
    (void)env; (void)thiz;
    LOCK();
    g_position_smoothing = smooth;
    UNLOCK();
    return JNI_TRUE;
}

/* no tiles are cached */
JNIEXPORT jdouble JNICALL Java_com_zentatec_ngx_MapRenderer_getcachesize(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return 0.0;
}

/* MapSurfaceView.setMapHeading(heading, relativeToNorth): the map is turned to the heading */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setheading(JNIEnv *env, jobject thiz, jfloat heading, jboolean flag)
{
    (void)env; (void)thiz; (void)flag;
    LOCK();
    g_heading = heading;
    g_angle = heading;
    UNLOCK();
}

/* true if the storage id is known; it becomes the default */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_changedefaultstorage(JNIEnv *env, jobject thiz, jint id)
{
    jboolean ok = JNI_FALSE;
    (void)env; (void)thiz;
    LOCK();
    if (find_storage(id) != NULL) {
        g_default_storage = id;
        ok = JNI_TRUE;
    }
    UNLOCK();
    return ok;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_allowrouterendering(JNIEnv *env, jobject thiz, jboolean allow)
{
    (void)env; (void)thiz;
    LOCK();
    g_route_rendering = allow;
    UNLOCK();
}

/* packages: none */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_deletepackage(JNIEnv *env, jobject thiz, jstring id)
{
    (void)env; (void)thiz; (void)id;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_addpackage(JNIEnv *env, jobject thiz, jstring path, jstring name, jint version)
{
    (void)env; (void)thiz; (void)path; (void)name; (void)version;
    return JNI_FALSE;
}

/* true if the storage id was known; it is forgotten */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_deletemapstorage(JNIEnv *env, jobject thiz, jint id)
{
    size_t i;
    jboolean ok = JNI_FALSE;
    (void)env; (void)thiz;
    LOCK();
    for (i = 0; i < g_storage_count; i++) {
        if (g_storages[i].id == id) {
            free(g_storages[i].path);
            g_storages[i] = g_storages[g_storage_count - 1];
            g_storage_count--;
            if (g_default_storage == id)
                g_default_storage = -1;
            ok = JNI_TRUE;
            break;
        }
    }
    UNLOCK();
    return ok;
}

/* a new storage id for the path (the same id for a path already added), -1 for null/empty */
JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_addmapstorage(JNIEnv *env, jobject thiz, jstring path)
{
    char *p = dup_jstring(env, path);
    jint id;
    (void)thiz;
    LOCK();
    id = add_storage(p);
    UNLOCK();
    free(p);
    return id;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setsearchfromfiles(JNIEnv *env, jobject thiz, jboolean search)
{
    (void)env; (void)thiz;
    LOCK();
    g_search_from_files = search;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setautozoom(JNIEnv *env, jobject thiz, jboolean on)
{
    (void)env; (void)thiz;
    LOCK();
    g_auto_zoom = on;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setactiveclusteritem(JNIEnv *env, jobject thiz, jint a, jint b, jint c, jboolean d)
{
    (void)env; (void)thiz; (void)a; (void)b; (void)c; (void)d;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_deleteallcache(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_deletecacheolderthan(JNIEnv *env, jobject thiz, jlong seconds)
{
    (void)env; (void)thiz; (void)seconds;
}

/* map pois: none, {int -2} as getpoi answers "nothing" */
JNIEXPORT jbyteArray JNICALL Java_com_zentatec_ngx_MapRenderer_getmappoi(JNIEnv *env, jobject thiz, jdouble x, jdouble y)
{
    (void)thiz; (void)x; (void)y;
    return new_int_buffer(env, NOTHING_HIT);
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setccpicon(JNIEnv *env, jobject thiz, jint icon)
{
    (void)env; (void)thiz;
    LOCK();
    g_ccp_icon = icon;
    UNLOCK();
}

/* screen point (as for getpoi) -> id of the nearest custom poi within 24 px, else -1 */
JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_getcustompoi(JNIEnv *env, jobject thiz, jdouble x, jdouble y)
{
    int found, id;
    (void)env; (void)thiz;
    LOCK();
    id = nearest_poi(x, y, &found);
    UNLOCK();
    return found ? id : -1;
}

/* screen point (as for getpoi) -> ids of all custom pois within 24 px (possibly empty) */
JNIEXPORT jintArray JNICALL Java_com_zentatec_ngx_MapRenderer_getcustompois(JNIEnv *env, jobject thiz, jdouble x, jdouble y)
{
    jint *ids;
    jsize n = 0;
    size_t i;
    jintArray result;
    (void)thiz;
    LOCK();
    ids = malloc((g_poi_count ? g_poi_count : 1) * sizeof *ids);
    if (ids != NULL) {
        for (i = 0; i < g_poi_count; i++) {
            double px, py;
            mercator_to_screen(g_pois[i].mx, g_pois[i].my, &px, &py);
            if ((px - x) * (px - x) + (py - y) * (py - y) <= HIT_RADIUS_PX * HIT_RADIUS_PX)
                ids[n++] = g_pois[i].id;
        }
    }
    UNLOCK();
    result = new_int_array(env, ids, n);
    free(ids);
    return result;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_deletecustompoi(JNIEnv *env, jobject thiz, jint id)
{
    (void)env; (void)thiz;
    LOCK();
    remove_poi(id);
    UNLOCK();
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_deletecustompois(JNIEnv *env, jobject thiz, jintArray ids)
{
    jsize n, i;
    jint *values;
    (void)thiz;
    if (ids == NULL)
        return;
    n = (*env)->GetArrayLength(env, ids);
    values = (*env)->GetIntArrayElements(env, ids, NULL);
    if (values == NULL)
        return;
    LOCK();
    for (i = 0; i < n; i++)
        remove_poi(values[i]);
    UNLOCK();
    (*env)->ReleaseIntArrayElements(env, ids, values, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_deleteallcustompois(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    LOCK();
    g_poi_count = 0;
    UNLOCK();
}

/*
 * MapSurfaceView passes (id, mercatorX, mercatorY, customPoiTexture, categoryMapTexture,
 * clusterTexture, colourHex, layer, priority, zoomLevel, width, height). An id already present
 * is replaced.
 */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_addcustompoi(JNIEnv *env, jobject thiz, jint id, jdouble mx, jdouble my,
        jint icon_type, jint map_texture, jint cluster_texture, jstring color, jint layer, jint priority, jint zoom,
        jint width, jint height)
{
    custom_poi p;
    (void)thiz;
    memset(&p, 0, sizeof p);
    p.id = id;
    p.mx = mx;
    p.my = my;
    p.icon_type = icon_type;
    p.map_texture = map_texture;
    p.cluster_texture = cluster_texture;
    copy_jstring(env, color, p.color, sizeof p.color);
    p.layer = layer;
    p.priority = priority;
    p.zoom = zoom;
    p.width = width;
    p.height = height;
    LOCK();
    if (!put_poi(&p))
        fprintf(stderr, "ngnative stand-in: out of memory, custom poi %d not kept\n", (int)id);
    UNLOCK();
}

static jint int_at(const jint *a, jsize len, jsize i) { return (a != NULL && i < len) ? a[i] : 0; }
static double double_at(const jdouble *a, jsize len, jsize i) { return (a != NULL && i < len) ? a[i] : 0.0; }

/*
 * The same columns as addcustompoi, as arrays. ids decides the count; a shorter column gives 0
 * (MapSurfaceView's remainder chunk can pass widths/heights longer than the ids).
 */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_addcustompois(JNIEnv *env, jobject thiz, jintArray ids, jdoubleArray xs,
        jdoubleArray ys, jintArray icon_types, jintArray map_textures, jintArray cluster_textures, jobjectArray colors,
        jintArray layers, jintArray priorities, jintArray zooms, jintArray widths, jintArray heights)
{
    jintArray int_cols[8];
    jint *int_vals[8];
    jsize int_lens[8];
    jdouble *xv = NULL, *yv = NULL;
    jsize xl = 0, yl = 0, cl = 0, n, i;
    int k;
    custom_poi *batch;
    (void)thiz;

    if (ids == NULL)
        return;
    int_cols[0] = ids; int_cols[1] = icon_types; int_cols[2] = map_textures; int_cols[3] = cluster_textures;
    int_cols[4] = layers; int_cols[5] = priorities; int_cols[6] = zooms; int_cols[7] = widths;
    for (k = 0; k < 8; k++) {
        int_vals[k] = NULL;
        int_lens[k] = 0;
        if (int_cols[k] != NULL) {
            int_lens[k] = (*env)->GetArrayLength(env, int_cols[k]);
            int_vals[k] = (*env)->GetIntArrayElements(env, int_cols[k], NULL);
        }
    }
    n = int_lens[0];
    if (xs != NULL) {
        xl = (*env)->GetArrayLength(env, xs);
        xv = (*env)->GetDoubleArrayElements(env, xs, NULL);
    }
    if (ys != NULL) {
        yl = (*env)->GetArrayLength(env, ys);
        yv = (*env)->GetDoubleArrayElements(env, ys, NULL);
    }
    if (colors != NULL)
        cl = (*env)->GetArrayLength(env, colors);

    batch = calloc(n > 0 ? (size_t)n : 1, sizeof *batch);
    if (batch != NULL && int_vals[0] != NULL) {
        jint *hv = NULL;
        jsize hl = 0;
        if (heights != NULL) {
            hl = (*env)->GetArrayLength(env, heights);
            hv = (*env)->GetIntArrayElements(env, heights, NULL);
        }
        for (i = 0; i < n; i++) {
            custom_poi *p = &batch[i];
            p->id = int_vals[0][i];
            p->mx = double_at(xv, xl, i);
            p->my = double_at(yv, yl, i);
            p->icon_type = int_at(int_vals[1], int_lens[1], i);
            p->map_texture = int_at(int_vals[2], int_lens[2], i);
            p->cluster_texture = int_at(int_vals[3], int_lens[3], i);
            p->layer = int_at(int_vals[4], int_lens[4], i);
            p->priority = int_at(int_vals[5], int_lens[5], i);
            p->zoom = int_at(int_vals[6], int_lens[6], i);
            p->width = int_at(int_vals[7], int_lens[7], i);
            p->height = int_at(hv, hl, i);
            if (i < cl) {
                jstring s = (jstring)(*env)->GetObjectArrayElement(env, colors, i);
                copy_jstring(env, s, p->color, sizeof p->color);
                if (s != NULL)
                    (*env)->DeleteLocalRef(env, s);
            }
        }
        if (hv != NULL)
            (*env)->ReleaseIntArrayElements(env, heights, hv, JNI_ABORT);
        LOCK();
        for (i = 0; i < n; i++) {
            if (!put_poi(&batch[i])) {
                fprintf(stderr, "ngnative stand-in: out of memory, custom pois not kept\n");
                break;
            }
        }
        UNLOCK();
    }
    free(batch);
    for (k = 0; k < 8; k++)
        if (int_vals[k] != NULL)
            (*env)->ReleaseIntArrayElements(env, int_cols[k], int_vals[k], JNI_ABORT);
    if (xv != NULL)
        (*env)->ReleaseDoubleArrayElements(env, xs, xv, JNI_ABORT);
    if (yv != NULL)
        (*env)->ReleaseDoubleArrayElements(env, ys, yv, JNI_ABORT);
}

/*
 * MapSurfaceView.zoomInAt(x, y) passes (x, y, 1.5f, true, 500): the zoom level goes up by the
 * third argument and the map point under (x, y) stays under (x, y).
 */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_zoominat(JNIEnv *env, jobject thiz, jdouble x, jdouble y, jfloat levels,
        jboolean showposition, jint duration)
{
    double px, py;
    (void)env; (void)thiz; (void)showposition; (void)duration;
    LOCK();
    screen_to_mercator(x, y, &px, &py);
    g_zoom += levels;
    g_center_x = px;
    g_center_y = py;
    /* with P at the centre, the point mirrored through the centre is the new centre */
    screen_to_mercator(g_screen_w - x, g_screen_h - y, &px, &py);
    g_center_x = px;
    g_center_y = py;
    normalise_center();
    UNLOCK();
}

/* metres -> display text in the measurement unit kept (2 m/km, 4 ft/mi, 3 yd/mi) */
JNIEXPORT jstring JNICALL Java_com_zentatec_ngx_MapRenderer_formatdistancefordisplay(JNIEnv *env, jobject thiz, jint metres)
{
    char buf[64];
    int unit;
    (void)thiz;
    LOCK();
    unit = g_measurement_unit;
    UNLOCK();
    if (unit == 4) {
        double feet = metres * 3.28084;
        if (feet < 1000.0)
            snprintf(buf, sizeof buf, "%.0f ft", feet);
        else
            snprintf(buf, sizeof buf, "%.1f mi", metres / 1609.344);
    } else if (unit == 3) {
        double yards = metres * 1.0936133;
        if (yards < 1000.0)
            snprintf(buf, sizeof buf, "%.0f yd", yards);
        else
            snprintf(buf, sizeof buf, "%.1f mi", metres / 1609.344);
    } else {
        if (metres < 1000)
            snprintf(buf, sizeof buf, "%d m", (int)metres);
        else
            snprintf(buf, sizeof buf, "%.1f km", metres / 1000.0);
    }
    return (*env)->NewStringUTF(env, buf);
}

/* no route to zoom to */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_zoomtoroute(JNIEnv *env, jobject thiz, jfloat a, jfloat b, jint c, jint d,
        jint e, jint f)
{
    (void)env; (void)thiz; (void)a; (void)b; (void)c; (void)d; (void)e; (void)f;
}

/*
 * MapRenderer passes pan deltas in dp (pixels / density; finger movement, so the map follows
 * the finger), a scale factor (anchor offsets are already in the deltas, so the scale is about
 * the centre and comes first) and a rotation in degrees added to the angle.
 */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_transform(JNIEnv *env, jobject thiz, jfloat dx, jfloat dy,
        jfloat scale, jfloat rotate)
{
    (void)env; (void)thiz;
    LOCK();
    if (rotate != 0.0f)
        g_angle = normalise_angle(g_angle + rotate);
    if (scale > 0.0f && scale != 1.0f) {
        g_zoom += log2(scale);
        if (g_zoom < 0.0) g_zoom = 0.0;
        if (g_zoom > 24.0) g_zoom = 24.0;
    }
    if (dx != 0.0f || dy != 0.0f) {
        double mx, my;
        screen_to_mercator(g_screen_w / 2.0 - dx * g_density, g_screen_h / 2.0 - dy * g_density, &mx, &my);
        g_center_x = mx;
        g_center_y = my;
        normalise_center();
    }
    UNLOCK();
    return JNI_TRUE;
}

/* cluster objects: none */
JNIEXPORT jintArray JNICALL Java_com_zentatec_ngx_MapRenderer_getobjectlocation(JNIEnv *env, jobject thiz, jint a, jint b, jint c, jboolean d)
{
    (void)thiz; (void)a; (void)b; (void)c; (void)d;
    return new_int_array(env, NULL, 0);
}

/* {-1, -1}: no cluster (only asked after a cluster buffer with a count > 0, which never comes) */
JNIEXPORT jintArray JNICALL Java_com_zentatec_ngx_MapRenderer_getclustercenterindex(JNIEnv *env, jobject thiz, jdouble x, jdouble y)
{
    jint r[2] = { -1, -1 };
    (void)thiz; (void)x; (void)y;
    return new_int_array(env, r, 2);
}

/* the view centre as [longitude, latitude] */
JNIEXPORT jdoubleArray JNICALL Java_com_zentatec_ngx_MapRenderer_getviewpositiongps(JNIEnv *env, jobject thiz)
{
    double mx, my, r[2];
    (void)thiz;
    LOCK();
    mx = g_center_x;
    my = g_center_y;
    UNLOCK();
    mercator_to_gps(mx, my, &r[0], &r[1]);
    return new_double_array(env, r, 2);
}

/* onDrawFrame passes (0, 0, surfaceWidth, surfaceHeight): that is the screen size kept */
JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_setviewport(JNIEnv *env, jobject thiz, jint x, jint y, jint w, jint h)
{
    (void)env; (void)thiz; (void)x; (void)y;
    LOCK();
    if (w > 0 && h > 0) {
        g_screen_w = w;
        g_screen_h = h;
    }
    UNLOCK();
    return 0;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_show3dbuildings(JNIEnv *env, jobject thiz, jboolean show)
{
    (void)env; (void)thiz;
    LOCK();
    g_show_3d_buildings = show;
    UNLOCK();
}

/* ------------------------------------------------------------------------------------------ */
/* ngx/tracks: no GPX/KML engine here, every answer is "none"                                  */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jobject JNICALL Java_com_zentatec_ngx_tracks_SKTrackElement_addcollection(JNIEnv *env, jobject thiz, jobject parent,
        jstring name, jboolean routepoint)
{
    (void)env; (void)thiz; (void)parent; (void)name; (void)routepoint;
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_zentatec_ngx_tracks_SKTrackElement_addcollectionafterelement(JNIEnv *env, jobject thiz,
        jobject parent, jobject after, jstring name, jboolean routepoint)
{
    (void)env; (void)thiz; (void)parent; (void)after; (void)name; (void)routepoint;
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_zentatec_ngx_tracks_SKTrackElement_addcollectionbeforeelement(JNIEnv *env, jobject thiz,
        jobject parent, jobject before, jstring name, jboolean routepoint)
{
    (void)env; (void)thiz; (void)parent; (void)before; (void)name; (void)routepoint;
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_zentatec_ngx_tracks_SKTrackElement_addpointtocollection(JNIEnv *env, jobject thiz,
        jobject parent, jstring name, jobject point)
{
    (void)env; (void)thiz; (void)parent; (void)name; (void)point;
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_zentatec_ngx_tracks_SKTrackElement_addpointtocollectionafterelement(JNIEnv *env, jobject thiz,
        jobject parent, jobject after, jstring name, jobject point)
{
    (void)env; (void)thiz; (void)parent; (void)after; (void)name; (void)point;
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_zentatec_ngx_tracks_SKTrackElement_addpointtocollectionbeforeelement(JNIEnv *env, jobject thiz,
        jobject parent, jobject before, jstring name, jobject point)
{
    (void)env; (void)thiz; (void)parent; (void)before; (void)name; (void)point;
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_tracks_SKTrackElement_removetrackelement(JNIEnv *env, jobject thiz, jobject element)
{
    (void)env; (void)thiz; (void)element;
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_com_zentatec_ngx_tracks_SKTrackElement_getfirstchildelement(JNIEnv *env, jobject thiz, jobject parent)
{
    (void)env; (void)thiz; (void)parent;
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_zentatec_ngx_tracks_SKTrackElement_getnextsiblingelement(JNIEnv *env, jobject thiz, jobject element)
{
    (void)env; (void)thiz; (void)element;
    return NULL;
}

/* an empty java.util.ArrayList: no points */
JNIEXPORT jobject JNICALL Java_com_zentatec_ngx_tracks_SKTrackElement_getgeometryfortrackelement(JNIEnv *env, jobject thiz, jobject element)
{
    (void)thiz; (void)element;
    return new_empty_array_list(env);
}

/* an empty java.util.ArrayList: nothing loaded */
JNIEXPORT jobject JNICALL Java_com_zentatec_ngx_tracks_SKTrackElement_getallelementmetas(JNIEnv *env, jclass cls)
{
    (void)cls;
    return new_empty_array_list(env);
}

/* 0 (GPX_ROOT): the Java side indexes SKGPXElementType.values() with it, so never -1 */
JNIEXPORT jint JNICALL Java_com_zentatec_ngx_tracks_SKTrackElement_getgpxtypefromtrackelementmetadata(JNIEnv *env, jobject thiz, jobject element)
{
    (void)env; (void)thiz; (void)element;
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_zentatec_ngx_tracks_SKTracksFile_loadtracksfile(JNIEnv *env, jclass cls, jstring path)
{
    (void)env; (void)cls; (void)path;
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_tracks_SKTracksFile_savetracksfile(JNIEnv *env, jobject thiz, jobject file, jstring path)
{
    (void)env; (void)thiz; (void)file; (void)path;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_tracks_SKTracksFile_restoretracksfile(JNIEnv *env, jobject thiz, jobject file)
{
    (void)env; (void)thiz; (void)file;
    return JNI_FALSE;
}
