/*
 * Stand-in for the projectM native library (libprojectm_jni.so): projectM (an OpenGL renderer of
 * .milk presets) can't be had here, so this plain C library answers the JNI functions that
 * visualizer/ProjectMBridge.kt declares. It keeps the PCM it is fed in a ring, keeps a preset
 * playlist (the .milk files of the preset directory, or the list given by nativeSetPlaylist),
 * switches presets when asked (and every AUTO_SWITCH_FRAMES frames unless locked), and renders each
 * frame plainly into an ARGB buffer: brightness from the RMS of the last samples, hue from the preset.
 */
#include <jni.h>
#include <dirent.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define RING 8192
#define RMS_WINDOW 1024
#define AUTO_SWITCH_FRAMES 1800

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int width, height, ready, locked;
static unsigned int *frame;
static short ring[RING];
static int ringPos, ringFill;
static char **presets;
static int presetCount, current;
static long framesOnPreset;

static void clearPresets(void) {
    for (int i = 0; i < presetCount; i++) free(presets[i]);
    free(presets);
    presets = NULL;
    presetCount = current = 0;
    framesOnPreset = 0;
}

static void addPreset(const char *path) {
    presets = realloc(presets, sizeof(char *) * (presetCount + 1));
    presets[presetCount++] = strdup(path);
}

static int byName(const void *a, const void *b) { return strcmp(*(char *const *)a, *(char *const *)b); }

static void scanDir(const char *dir) {
    DIR *d = opendir(dir);
    if (!d) return;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        size_t n = strlen(e->d_name);
        if (n > 5 && strcmp(e->d_name + n - 5, ".milk") == 0) {
            char *path = malloc(strlen(dir) + n + 2);
            strcpy(path, dir);
            strcat(path, "/");
            strcat(path, e->d_name);
            addPreset(path);
            free(path);
        }
    }
    closedir(d);
    qsort(presets, presetCount, sizeof(char *), byName);
}

static void selectPreset(int index) {
    current = index;
    framesOnPreset = 0;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_example_beatmonkey_crystal_visualizer_ProjectMBridge_##name

JNI(jboolean, nativeInit)(JNIEnv *env, jobject self, jint w, jint h, jobject assets, jstring presetDir) {
    (void)self; (void)assets;
    if (w <= 0 || h <= 0) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    free(frame);
    frame = calloc((size_t)w * h, sizeof(unsigned int));
    width = w;
    height = h;
    ringPos = ringFill = 0;
    clearPresets();
    if (presetDir) {
        const char *dir = (*env)->GetStringUTFChars(env, presetDir, NULL);
        if (dir) {
            if (*dir) scanDir(dir);
            (*env)->ReleaseStringUTFChars(env, presetDir, dir);
        }
    }
    ready = frame != NULL;
    pthread_mutex_unlock(&lock);
    return ready ? JNI_TRUE : JNI_FALSE;
}

JNI(void, nativeAddPCM)(JNIEnv *env, jobject self, jshortArray data, jint offset, jint length) {
    (void)self;
    if (!data || offset < 0 || length <= 0 || offset > (*env)->GetArrayLength(env, data) - length) return;
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    if (!samples) return;
    pthread_mutex_lock(&lock);
    for (jint i = 0; i < length; i++) {
        ring[ringPos] = samples[offset + i];
        ringPos = (ringPos + 1) % RING;
    }
    ringFill = ringFill + length > RING ? RING : ringFill + length;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
}

JNI(void, nativeRenderFrame)(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    if (ready) {
        int n = ringFill < RMS_WINDOW ? ringFill : RMS_WINDOW;
        double sum = 0;
        for (int i = 1; i <= n; i++) {
            double s = ring[(ringPos - i + RING) % RING] / 32768.0;
            sum += s * s;
        }
        double level = n ? sqrt(sum / n) : 0;
        if (level > 1) level = 1;
        /* hue from the preset: each preset its own colour; brightness from the level, fading down the rows */
        static const unsigned int hues[6] = {0xff0000, 0xffff00, 0x00ff00, 0x00ffff, 0x0000ff, 0xff00ff};
        unsigned int hue = hues[current % 6];
        for (int y = 0; y < height; y++) {
            double v = level * (1.0 - 0.5 * y / height);
            unsigned int r = (unsigned int)(((hue >> 16) & 0xff) * v), g = (unsigned int)(((hue >> 8) & 0xff) * v),
                         b = (unsigned int)((hue & 0xff) * v);
            unsigned int px = 0xff000000u | r << 16 | g << 8 | b;
            for (int x = 0; x < width; x++) frame[(size_t)y * width + x] = px;
        }
        if (++framesOnPreset >= AUTO_SWITCH_FRAMES && !locked && presetCount > 1)
            selectPreset((current + 1) % presetCount);
    }
    pthread_mutex_unlock(&lock);
}

JNI(jint, nativeGetFrameBuffer)(JNIEnv *env, jobject self, jintArray out) {
    (void)self;
    if (!out) return 0;
    pthread_mutex_lock(&lock);
    jint n = 0;
    if (ready) {
        jint len = (*env)->GetArrayLength(env, out);
        n = (jint)((size_t)width * height < (size_t)len ? width * height : len);
        (*env)->SetIntArrayRegion(env, out, 0, n, (const jint *)frame);
    }
    pthread_mutex_unlock(&lock);
    return n;
}

JNI(void, nativeNextPreset)(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    if (presetCount > 0) selectPreset((current + 1) % presetCount);
    pthread_mutex_unlock(&lock);
}

JNI(void, nativeSetPresetLocked)(JNIEnv *env, jobject self, jboolean value) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    locked = value == JNI_TRUE;
    pthread_mutex_unlock(&lock);
}

JNI(void, nativeDestroy)(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    free(frame);
    frame = NULL;
    width = height = ready = locked = 0;
    ringPos = ringFill = 0;
    clearPresets();
    pthread_mutex_unlock(&lock);
}

JNI(jstring, nativeGetCurrentPresetFilename)(JNIEnv *env, jobject self) {
    (void)self;
    pthread_mutex_lock(&lock);
    const char *name = "";
    if (ready && presetCount > 0) {
        const char *slash = strrchr(presets[current], '/');
        name = slash ? slash + 1 : presets[current];
    }
    jstring result = (*env)->NewStringUTF(env, name);
    pthread_mutex_unlock(&lock);
    return result;
}

JNI(void, nativeSetPlaylist)(JNIEnv *env, jobject self, jobjectArray paths) {
    (void)self;
    if (!paths) return;
    jsize n = (*env)->GetArrayLength(env, paths);
    pthread_mutex_lock(&lock);
    clearPresets();
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, paths, i);
        if (!s) continue;
        const char *path = (*env)->GetStringUTFChars(env, s, NULL);
        if (path) {
            if (*path) addPreset(path);
            (*env)->ReleaseStringUTFChars(env, s, path);
        }
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_unlock(&lock);
}

JNI(void, nativePlayPresetFile)(JNIEnv *env, jobject self, jstring file) {
    (void)self;
    if (!file) return;
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    if (!path) return;
    pthread_mutex_lock(&lock);
    /* like projectM, a file that can't be read is not loaded and the current preset stays */
    if (access(path, R_OK) == 0) {
        int found = -1;
        for (int i = 0; i < presetCount && found < 0; i++)
            if (strcmp(presets[i], path) == 0) found = i;
        if (found < 0) {
            addPreset(path);
            found = presetCount - 1;
        }
        selectPreset(found);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, file, path);
}
