/*
 * libskounzip.so - stand-in for the app's native unzip library (library "skounzip"), which
 * cannot be had here. It defines the `native` methods of com.zentatec.utils.NativeUnzip.
 *
 * What it does: it extracts a zip for real with Debian's minizip (libminizip-dev).
 *  - setupp(className, methodName) keeps the names of the Java progress callback
 *    (NativeUnzip passes "com/zentatec/utils/NativeUnzip", "notifyUnzipProgress").
 *  - unzipp(zipPath, destinationDirectory) creates the destination folder if needed and
 *    extracts every entry below it (folders too). After each entry it calls the callback, an
 *    `(I)V` instance method (NativeUnzip's is private), on the NativeUnzip object with the
 *    entry's size in bytes (0 for a folder). unzipp returns void, as NativeUnzip declares: a
 *    zip that cannot be opened, an entry that cannot be written or a damaged entry (CRC error)
 *    stops the extraction with a message on stderr (the entries before it stay extracted, the
 *    failed one is removed). An exception thrown by the callback stops the extraction and is
 *    left pending for the Java caller.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libskounzip.so stubs/native/skounzip.c -lminizip
 */
#include <jni.h>
#include <minizip/unzip.h>

#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>

#define MAX_ENTRY_NAME 65536
#define BUFFER_SIZE 65536

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_class_name[512] = "com/zentatec/utils/NativeUnzip";
static char g_method_name[256] = "notifyUnzipProgress";

/* copies a Java string into buf (truncated, always terminated); false for null */
static int copy_jstring(JNIEnv *env, jstring s, char *buf, size_t size)
{
    const char *chars;
    buf[0] = '\0';
    if (s == NULL)
        return 0;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL)
        return 0;
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return 1;
}

/* mkdir -p; true on success */
static int make_dirs(const char *path)
{
    char *copy = strdup(path);
    char *p;
    int ok = 1;
    if (copy == NULL)
        return 0;
    for (p = copy + 1; *p != '\0'; p++) {
        if (*p == '/') {
            *p = '\0';
            if (mkdir(copy, 0755) != 0 && errno != EEXIST)
                ok = 0;
            *p = '/';
        }
    }
    if (ok && mkdir(copy, 0755) != 0 && errno != EEXIST)
        ok = 0;
    if (ok) {
        struct stat st;
        ok = stat(copy, &st) == 0 && S_ISDIR(st.st_mode);
    }
    free(copy);
    return ok;
}

JNIEXPORT void JNICALL Java_com_zentatec_utils_NativeUnzip_setupp(JNIEnv *env, jobject thiz, jstring class_name, jstring method_name)
{
    char cls[sizeof g_class_name], method[sizeof g_method_name];
    (void)thiz;
    copy_jstring(env, class_name, cls, sizeof cls);
    copy_jstring(env, method_name, method, sizeof method);
    pthread_mutex_lock(&g_lock);
    if (cls[0] != '\0')
        memcpy(g_class_name, cls, sizeof cls);
    if (method[0] != '\0')
        memcpy(g_method_name, method, sizeof method);
    pthread_mutex_unlock(&g_lock);
}

typedef struct {
    jclass cls;
    jmethodID method;
} progress_callback;

/* finds the registered (I)V instance method of the object */
static progress_callback find_callback(JNIEnv *env, jobject thiz)
{
    progress_callback cb;
    char cls_name[sizeof g_class_name], method_name[sizeof g_method_name];

    pthread_mutex_lock(&g_lock);
    memcpy(cls_name, g_class_name, sizeof cls_name);
    memcpy(method_name, g_method_name, sizeof method_name);
    pthread_mutex_unlock(&g_lock);

    cb.method = NULL;
    cb.cls = (*env)->FindClass(env, cls_name);
    if (cb.cls == NULL || !(*env)->IsInstanceOf(env, thiz, cb.cls)) {
        (*env)->ExceptionClear(env);
        if (cb.cls != NULL)
            (*env)->DeleteLocalRef(env, cb.cls);
        cb.cls = (*env)->GetObjectClass(env, thiz);
    }
    cb.method = (*env)->GetMethodID(env, cb.cls, method_name, "(I)V");
    if (cb.method == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "skounzip stand-in: no method %s(int) in %s, no progress is reported\n", method_name, cls_name);
    }
    return cb;
}

/* calls the progress callback; false if it threw */
static int report(JNIEnv *env, jobject thiz, const progress_callback *cb, unsigned long long bytes)
{
    jint value = bytes > (unsigned long long)INT_MAX ? INT_MAX : (jint)bytes;
    if (cb->method == NULL)
        return 1;
    (*env)->CallVoidMethod(env, thiz, cb->method, value);
    return !(*env)->ExceptionCheck(env);
}

/* writes the current entry to path; returns bytes written, or -1 on error (path removed) */
static long long extract_current(unzFile zip, const char *path, char *buffer)
{
    FILE *out;
    long long total = 0;
    int n, rc, failed = 0;

    if (unzOpenCurrentFile(zip) != UNZ_OK) {
        fprintf(stderr, "skounzip stand-in: cannot open entry for %s\n", path);
        return -1;
    }
    out = fopen(path, "wb");
    if (out == NULL) {
        fprintf(stderr, "skounzip stand-in: cannot write %s: %s\n", path, strerror(errno));
        unzCloseCurrentFile(zip);
        return -1;
    }
    while ((n = unzReadCurrentFile(zip, buffer, BUFFER_SIZE)) > 0) {
        if (fwrite(buffer, 1, (size_t)n, out) != (size_t)n) {
            fprintf(stderr, "skounzip stand-in: write error on %s: %s\n", path, strerror(errno));
            failed = 1;
            break;
        }
        total += n;
    }
    if (!failed && n < 0) {
        fprintf(stderr, "skounzip stand-in: damaged entry for %s (minizip error %d)\n", path, n);
        failed = 1;
    }
    if (fclose(out) != 0 && !failed) {
        fprintf(stderr, "skounzip stand-in: write error on %s: %s\n", path, strerror(errno));
        failed = 1;
    }
    rc = unzCloseCurrentFile(zip);
    if (!failed && rc == UNZ_CRCERROR) {
        fprintf(stderr, "skounzip stand-in: CRC error in entry for %s\n", path);
        failed = 1;
    }
    if (failed) {
        remove(path); /* no half-written file is left behind */
        return -1;
    }
    return total;
}

JNIEXPORT void JNICALL Java_com_zentatec_utils_NativeUnzip_unzipp(JNIEnv *env, jobject thiz, jstring zip_path, jstring dest_dir)
{
    char zip_name[PATH_MAX], dest[PATH_MAX];
    char *entry_name = NULL, *full_path = NULL, *buffer = NULL;
    size_t dest_len;
    unzFile zip = NULL;
    progress_callback cb;
    int rc;

    if (!copy_jstring(env, zip_path, zip_name, sizeof zip_name) ||
        !copy_jstring(env, dest_dir, dest, sizeof dest) || zip_name[0] == '\0' || dest[0] == '\0') {
        fprintf(stderr, "skounzip stand-in: no zip file or no destination folder given\n");
        return;
    }
    dest_len = strlen(dest);
    while (dest_len > 1 && dest[dest_len - 1] == '/')
        dest[--dest_len] = '\0';

    cb = find_callback(env, thiz);

    if (!make_dirs(dest)) {
        fprintf(stderr, "skounzip stand-in: cannot create %s\n", dest);
        goto done;
    }
    zip = unzOpen64(zip_name);
    if (zip == NULL) {
        fprintf(stderr, "skounzip stand-in: cannot open zip %s\n", zip_name);
        goto done;
    }
    entry_name = malloc(MAX_ENTRY_NAME + 1);
    full_path = malloc(dest_len + MAX_ENTRY_NAME + 2);
    buffer = malloc(BUFFER_SIZE);
    if (entry_name == NULL || full_path == NULL || buffer == NULL) {
        fprintf(stderr, "skounzip stand-in: out of memory\n");
        goto done;
    }

    for (rc = unzGoToFirstFile(zip); rc == UNZ_OK; rc = unzGoToNextFile(zip)) {
        unz_file_info64 info;
        size_t name_len;
        char *p;
        unsigned long long written = 0;

        if (unzGetCurrentFileInfo64(zip, &info, entry_name, MAX_ENTRY_NAME + 1, NULL, 0, NULL, 0) != UNZ_OK) {
            fprintf(stderr, "skounzip stand-in: cannot read the entry list of %s\n", zip_name);
            goto done;
        }
        entry_name[MAX_ENTRY_NAME] = '\0';
        for (p = entry_name; *p != '\0'; p++)
            if (*p == '\\')
                *p = '/';
        name_len = strlen(entry_name);
        if (name_len == 0)
            continue;
        snprintf(full_path, dest_len + MAX_ENTRY_NAME + 2, "%s/%s", dest, entry_name);

        if (entry_name[name_len - 1] == '/') {
            if (!make_dirs(full_path)) {
                fprintf(stderr, "skounzip stand-in: cannot create %s\n", full_path);
                goto done;
            }
        } else {
            long long n;
            char *slash = strrchr(full_path, '/');
            *slash = '\0';
            if (!make_dirs(full_path)) {
                fprintf(stderr, "skounzip stand-in: cannot create %s\n", full_path);
                goto done;
            }
            *slash = '/';
            n = extract_current(zip, full_path, buffer);
            if (n < 0)
                goto done;
            written = (unsigned long long)n;
        }
        if (!report(env, thiz, &cb, written))
            goto done;
    }
    if (rc != UNZ_END_OF_LIST_OF_FILE)
        fprintf(stderr, "skounzip stand-in: cannot read the entry list of %s (minizip error %d)\n", zip_name, rc);

done:
    if (zip != NULL)
        unzClose(zip);
    free(entry_name);
    free(full_path);
    free(buffer);
    if (cb.cls != NULL)
        (*env)->DeleteLocalRef(env, cb.cls);
}
