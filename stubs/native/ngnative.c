/*
 * libngnative.so - stand-in for the app's native map engine (library "ngnative"), which cannot
 * be had here. It is not a renderer: it draws nothing and never calls back into Java.
 *
 * It defines only the `native` methods of com.zentatec.ngx.MapRenderer that the app's code in
 * the build calls; the other declared natives (and those of ngx/tracks) have no function here.
 *
 * What it does:
 *  - Keeps, in static variables, what the Java side gives it and later reads back, and answers
 *    from that: the view (centre in mercator metres, zoom, angle, screen size from init's
 *    glx/gly and then from setviewport, the call onDrawFrame makes with the surface size; the
 *    density from init, for pans), the custom POIs added / deleted (id and place), the map
 *    storages added, the last position reported.
 *  - Before anything is given: view centre lon 0 / lat 0, zoom 17 (MapSurfaceView's
 *    DEFAULT_ZOOM_LEVEL), angle 0, screen 0 x 0 - so until init or setviewport gives a size
 *    (both come from the GL thread), the view centre sits at screen pixel (0, 0).
 *  - Conversions: spherical Web-Mercator (EPSG:3857, R = 6378137 m) for gps <-> mercator;
 *    screen <-> mercator from the view: view centre at the screen centre, metres per pixel
 *    2*pi*R / (256 * 2^zoom), y up in mercator and down on screen, the map turned by the angle
 *    (the angle is the bearing shown at the top of the screen).
 *  - Argument order follows how MapSurfaceView calls (where a MapRenderer javadoc or name says
 *    otherwise, as screentogps's does, the callers win): GPS pairs are (longitude, latitude) and results are [lon, lat]; the hit
 *    tests (getpoi, getcluster*) get screen pixels.
 *  - getpoi answers the custom POI nearest to the screen point within 24 px as the bytes
 *    {int -1, int id} (little-endian), else {int -2} ("nothing").
 *  - Routes, searches, map POIs, tiles, packages, geocoding: it answers "none" (empty buffer /
 *    count 0, null, false, 0 or -1 as fits the caller) and calls no callback. The other calls
 *    keep nothing.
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

/* last position given (reportnewposition) */
static int g_has_position = 0;
static double g_pos_lat = 0.0, g_pos_lon = 0.0, g_pos_heading = 0.0;

/* custom POIs: what the hit test needs */
typedef struct {
    int id;
    double mx, my;
} custom_poi;

static custom_poi *g_pois = NULL;
static size_t g_poi_count = 0;
static size_t g_poi_cap = 0;

/* map storages: id = index; the maps path given to init is storage 0 */
static char **g_storages = NULL;
static size_t g_storage_count = 0;
static size_t g_storage_cap = 0;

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

/* the id of the path (the one it already has, if added before), -1 for none / out of memory */
static int add_storage(const char *path)
{
    size_t i;
    char *copy;
    if (path == NULL || path[0] == '\0')
        return -1;
    for (i = 0; i < g_storage_count; i++)
        if (strcmp(g_storages[i], path) == 0)
            return (int)i;
    if (g_storage_count == g_storage_cap) {
        size_t cap = g_storage_cap ? g_storage_cap * 2 : 4;
        char **grown = realloc(g_storages, cap * sizeof *grown);
        if (grown == NULL)
            return -1;
        g_storages = grown;
        g_storage_cap = cap;
    }
    copy = strdup(path);
    if (copy == NULL)
        return -1;
    g_storages[g_storage_count] = copy;
    return (int)g_storage_count++;
}

/* ------------------------------------------------------------------------------------------ */
/* MapRenderer: coordinates and view                                                           */
/* ------------------------------------------------------------------------------------------ */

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

/* called as (longitude, latitude) -> [mercatorX, mercatorY] */
JNIEXPORT jdoubleArray JNICALL Java_com_zentatec_ngx_MapRenderer_gpstomercator(JNIEnv *env, jobject thiz, jdouble lon, jdouble lat)
{
    double r[2];
    (void)thiz;
    gps_to_mercator(lon, lat, &r[0], &r[1]);
    return new_double_array(env, r, 2);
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

JNIEXPORT jfloat JNICALL Java_com_zentatec_ngx_MapRenderer_getangle(JNIEnv *env, jobject thiz)
{
    jfloat a;
    (void)env; (void)thiz;
    LOCK();
    a = (jfloat)g_angle;
    UNLOCK();
    return a;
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

/* keeps density and screen size (glx, gly); the maps path becomes storage 0 */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_init(JNIEnv *env, jobject thiz, jstring buildpath, jstring rpath,
        jstring scheme, jstring mappath, jstring advisorconfig, jstring advisorfiles, jstring visualadvisor,
        jstring tileurl, jstring routingserver, jfloat density, jint glx, jint gly, jboolean online, jint maxasync,
        jboolean home, jstring language, jint devicetype, jint uicache, jint shapescache, jint poicache)
{
    char *maps = dup_jstring(env, mappath);
    (void)thiz; (void)buildpath; (void)rpath; (void)scheme; (void)advisorconfig; (void)advisorfiles;
    (void)visualadvisor; (void)tileurl; (void)routingserver; (void)online; (void)maxasync; (void)home;
    (void)language; (void)devicetype; (void)uicache; (void)shapescache; (void)poicache;
    LOCK();
    if (density > 0)
        g_density = density;
    if (glx > 0 && gly > 0) {
        g_screen_w = glx;
        g_screen_h = gly;
    }
    if (maps != NULL && maps[0] != '\0' && g_storage_count == 0)
        add_storage(maps);
    UNLOCK();
    free(maps);
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_registercoredump(JNIEnv *env, jobject thiz, jstring path)
{
    (void)env; (void)thiz; (void)path;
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

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setcachelimit(JNIEnv *env, jobject thiz, jlong limit)
{
    (void)env; (void)thiz; (void)limit;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setonline(JNIEnv *env, jobject thiz, jboolean online)
{
    (void)env; (void)thiz; (void)online;
}

/* routes: none is calculated and routecompletecallback is never called */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_setroute(JNIEnv *env, jobject thiz, jdouble start_lon, jdouble start_lat,
        jdouble end_lon, jdouble end_lat, jint route_system, jint routing_mode, jboolean zoom_to_route, jint corridor_width,
        jboolean download_corridor, jboolean wait_for_corridor, jboolean destination_is_point, jboolean avoid_tolls,
        jboolean avoid_highways, jint route_count, jboolean dont_use_motorways, jboolean search_matching)
{
    (void)env; (void)thiz; (void)start_lon; (void)start_lat; (void)end_lon; (void)end_lat; (void)route_system; (void)routing_mode;
    (void)zoom_to_route; (void)corridor_width; (void)download_corridor; (void)wait_for_corridor; (void)destination_is_point;
    (void)avoid_tolls; (void)avoid_highways; (void)route_count; (void)dont_use_motorways; (void)search_matching;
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

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_clearroutes(JNIEnv *env, jobject thiz, jboolean alternatives)
{
    (void)env; (void)thiz; (void)alternatives;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_switchstyle(JNIEnv *env, jobject thiz, jstring dir, jstring style, jint devicetype)
{
    (void)env; (void)thiz; (void)dir; (void)style; (void)devicetype;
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

/*
 * The last position given (reportnewposition) as little-endian doubles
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

/* no setter exists for it, so 0 */
JNIEXPORT jint JNICALL Java_com_zentatec_ngx_MapRenderer_revisionnumber(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return 0;
}

/*
 * Called by MapSurfaceView.reportNewGPSPosition as (latitude, longitude, heading, speed,
 * accuracy); position and heading are kept for getcurrentposition.
 */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_reportnewposition(JNIEnv *env, jobject thiz, jdouble lat, jdouble lon,
        jdouble heading, jdouble speed, jdouble accuracy)
{
    (void)env; (void)thiz; (void)speed; (void)accuracy;
    LOCK();
    g_pos_lat = lat;
    g_pos_lon = lon;
    g_pos_heading = heading;
    g_has_position = 1;
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_unblockallroads(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
}

JNIEXPORT jbyteArray JNICALL Java_com_zentatec_ngx_MapRenderer_reversegeocodeposition(JNIEnv *env, jobject thiz, jfloat lat, jfloat lon)
{
    (void)env; (void)thiz; (void)lat; (void)lon;
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_setmatchedmode(JNIEnv *env, jobject thiz, jboolean enable)
{
    (void)env; (void)thiz; (void)enable;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_usepositionsmoothing(JNIEnv *env, jobject thiz, jboolean smooth)
{
    (void)env; (void)thiz; (void)smooth;
    return JNI_TRUE;
}

/* no tiles are cached */
JNIEXPORT jdouble JNICALL Java_com_zentatec_ngx_MapRenderer_getcachesize(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return 0.0;
}

/* true if the storage id is known */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_changedefaultstorage(JNIEnv *env, jobject thiz, jint id)
{
    jboolean ok;
    (void)env; (void)thiz;
    LOCK();
    ok = (id >= 0 && (size_t)id < g_storage_count) ? JNI_TRUE : JNI_FALSE;
    UNLOCK();
    return ok;
}

/* packages: none */
JNIEXPORT jboolean JNICALL Java_com_zentatec_ngx_MapRenderer_deletepackage(JNIEnv *env, jobject thiz, jstring id)
{
    (void)env; (void)thiz; (void)id;
    return JNI_FALSE;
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
    (void)env; (void)thiz; (void)search;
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

JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_deletecustompoi(JNIEnv *env, jobject thiz, jint id)
{
    (void)env; (void)thiz;
    LOCK();
    remove_poi(id);
    UNLOCK();
}

/*
 * MapSurfaceView passes (id, mercatorX, mercatorY, customPoiTexture, categoryMapTexture,
 * clusterTexture, colourHex, layer, priority, zoomLevel, width, height); id and place are kept.
 * An id already present is replaced.
 */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_addcustompoi(JNIEnv *env, jobject thiz, jint id, jdouble mx, jdouble my,
        jint icon_type, jint map_texture, jint cluster_texture, jstring color, jint layer, jint priority, jint zoom,
        jint width, jint height)
{
    custom_poi p;
    (void)env; (void)thiz; (void)icon_type; (void)map_texture; (void)cluster_texture; (void)color; (void)layer;
    (void)priority; (void)zoom; (void)width; (void)height;
    p.id = id;
    p.mx = mx;
    p.my = my;
    LOCK();
    if (!put_poi(&p))
        fprintf(stderr, "ngnative stand-in: out of memory, custom poi %d not kept\n", (int)id);
    UNLOCK();
}

static double double_at(const jdouble *a, jsize len, jsize i) { return (a != NULL && i < len) ? a[i] : 0.0; }

/*
 * The same columns as addcustompoi, as arrays; ids, xs and ys are kept. ids decides the count; a
 * shorter column gives 0.
 */
JNIEXPORT void JNICALL Java_com_zentatec_ngx_MapRenderer_addcustompois(JNIEnv *env, jobject thiz, jintArray ids, jdoubleArray xs,
        jdoubleArray ys, jintArray icon_types, jintArray map_textures, jintArray cluster_textures, jobjectArray colors,
        jintArray layers, jintArray priorities, jintArray zooms, jintArray widths, jintArray heights)
{
    jint *idv;
    jdouble *xv = NULL, *yv = NULL;
    jsize xl = 0, yl = 0, n, i;
    (void)thiz; (void)icon_types; (void)map_textures; (void)cluster_textures; (void)colors; (void)layers;
    (void)priorities; (void)zooms; (void)widths; (void)heights;

    if (ids == NULL)
        return;
    n = (*env)->GetArrayLength(env, ids);
    idv = (*env)->GetIntArrayElements(env, ids, NULL);
    if (idv == NULL)
        return;
    if (xs != NULL) {
        xl = (*env)->GetArrayLength(env, xs);
        xv = (*env)->GetDoubleArrayElements(env, xs, NULL);
    }
    if (ys != NULL) {
        yl = (*env)->GetArrayLength(env, ys);
        yv = (*env)->GetDoubleArrayElements(env, ys, NULL);
    }
    LOCK();
    for (i = 0; i < n; i++) {
        custom_poi p;
        p.id = idv[i];
        p.mx = double_at(xv, xl, i);
        p.my = double_at(yv, yl, i);
        if (!put_poi(&p)) {
            fprintf(stderr, "ngnative stand-in: out of memory, custom pois not kept\n");
            break;
        }
    }
    UNLOCK();
    (*env)->ReleaseIntArrayElements(env, ids, idv, JNI_ABORT);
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

/* {-1, -1}: no cluster (only asked after a cluster buffer with a count > 0, which never comes) */
JNIEXPORT jintArray JNICALL Java_com_zentatec_ngx_MapRenderer_getclustercenterindex(JNIEnv *env, jobject thiz, jdouble x, jdouble y)
{
    jint r[2] = { -1, -1 };
    (void)thiz; (void)x; (void)y;
    return new_int_array(env, r, 2);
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
