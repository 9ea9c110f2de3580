/*
 * Stand-in for the native game engine (libfishdom). It runs no game: each native method of
 * com.sylarix.fishdom.spooky.Native and GameSurfaceView.Renderer records its call with its
 * arguments, one line each, on stderr and, when the environment names a file in ENGINE_RECORD,
 * at the end of that file.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void record(const char *format, ...)
{
    va_list args;
    const char *path = getenv("ENGINE_RECORD");
    FILE *file = path ? fopen(path, "a") : NULL;

    va_start(args, format);
    vfprintf(stderr, format, args);
    va_end(args);
    fputc('\n', stderr);
    if (file) {
        va_start(args, format);
        vfprintf(file, format, args);
        va_end(args);
        fputc('\n', file);
        fclose(file);
    }
}

/* Copies a Java string into buffer, "null" for a null reference. */
static const char *text(JNIEnv *env, jstring string, char *buffer, size_t size)
{
    const char *chars;

    if (string == NULL)
        return "null";
    chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return buffer;
}

#define NATIVE(name) JNICALL Java_com_sylarix_fishdom_spooky_Native_##name
#define RENDERER(name) JNICALL Java_com_sylarix_fishdom_spooky_GameSurfaceView_00024Renderer_##name
#define BOOL(value) ((value) ? "true" : "false")
#define NO_ARGUMENTS(prefix, name) void prefix(name)(JNIEnv *env, jclass cls) { record(#name "()"); }

JNIEXPORT void NATIVE(nativeInitialize)(JNIEnv *env, jclass cls, jstring dataPath,
        jstring mainPath, jstring mainPrefix, jstring patchPath, jstring patchPrefix)
{
    char b1[1024], b2[1024], b3[1024], b4[1024], b5[1024];

    record("nativeInitialize(%s, %s, %s, %s, %s)", text(env, dataPath, b1, sizeof b1),
           text(env, mainPath, b2, sizeof b2), text(env, mainPrefix, b3, sizeof b3),
           text(env, patchPath, b4, sizeof b4), text(env, patchPrefix, b5, sizeof b5));
}

JNIEXPORT NO_ARGUMENTS(NATIVE, nativeResume)
JNIEXPORT NO_ARGUMENTS(NATIVE, nativePause)
JNIEXPORT NO_ARGUMENTS(NATIVE, nativeStartIntro)
JNIEXPORT NO_ARGUMENTS(NATIVE, nativeStopIntro)
JNIEXPORT NO_ARGUMENTS(NATIVE, nativeIntroFinished)
JNIEXPORT NO_ARGUMENTS(NATIVE, nativeSylarixNewsNewsletterSended)
JNIEXPORT NO_ARGUMENTS(NATIVE, nativeMoreFreeLevelsNewsletterSended)
JNIEXPORT NO_ARGUMENTS(NATIVE, nativeMpgPageOpened)
JNIEXPORT NO_ARGUMENTS(NATIVE, nativeBackPressed)
JNIEXPORT NO_ARGUMENTS(NATIVE, nativeEnterPressed)
JNIEXPORT NO_ARGUMENTS(NATIVE, nativeDeletePressed)
JNIEXPORT NO_ARGUMENTS(RENDERER, nativeReinitializeGraphicsResources)
JNIEXPORT NO_ARGUMENTS(RENDERER, nativeRender)

JNIEXPORT jboolean NATIVE(nativeNeedShowShell)(JNIEnv *env, jclass cls, jboolean forced)
{
    record("nativeNeedShowShell(%s)", BOOL(forced));
    return JNI_FALSE;
}

JNIEXPORT void NATIVE(nativeRateThisGameCanceled)(JNIEnv *env, jclass cls, jboolean disabled)
{
    record("nativeRateThisGameCanceled(%s)", BOOL(disabled));
}

JNIEXPORT void NATIVE(nativeCheckMarketing)(JNIEnv *env, jclass cls, jstring updateDate,
        jboolean hasNew, jstring first, jstring message, jstring inapp, jint discount,
        jboolean hasTrial, jstring full)
{
    char b1[1024], b2[1024], b3[1024], b4[1024], b5[1024];

    record("nativeCheckMarketing(%s, %s, %s, %s, %s, %d, %s, %s)",
           text(env, updateDate, b1, sizeof b1), BOOL(hasNew), text(env, first, b2, sizeof b2),
           text(env, message, b3, sizeof b3), text(env, inapp, b4, sizeof b4), (int) discount,
           BOOL(hasTrial), text(env, full, b5, sizeof b5));
}

JNIEXPORT void NATIVE(nativeCheckPurchasing)(JNIEnv *env, jclass cls, jboolean purchased)
{
    record("nativeCheckPurchasing(%s)", BOOL(purchased));
}

JNIEXPORT void NATIVE(nativeKeyPressed)(JNIEnv *env, jclass cls, jint unicodeChar)
{
    record("nativeKeyPressed(%d)", (int) unicodeChar);
}

JNIEXPORT void NATIVE(nativeTouch)(JNIEnv *env, jclass cls, jint pointerId, jint type, jint x, jint y)
{
    record("nativeTouch(%d, %d, %d, %d)", (int) pointerId, (int) type, (int) x, (int) y);
}

JNIEXPORT void RENDERER(nativeResize)(JNIEnv *env, jclass cls, jint width, jint height)
{
    record("nativeResize(%d, %d)", (int) width, (int) height);
}
