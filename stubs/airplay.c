/*
 * Stand-in for the game's native engine library (libairplay.so). It is not the engine: it
 * implements every native that the Java side declares, reports what each receives through
 * android.util.Log with the tag "airplay", and runs a plain main loop that draws one solid colour
 * into the pixel buffer (or swaps GL buffers) about 60 times a second.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <unistd.h>

#define FILL_COLOUR ((jint)0xFF0000FF)

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER; /* held by the loop for a frame, and
                                                              between suspend and resume */
static volatile int g_paused;
static jobject g_quitting;  /* global reference to the thread that was told to quit */
static jobject g_view;      /* global reference to the current AirplayView */
static jintArray g_pixels;  /* global reference to the buffer, or NULL */
static int g_width, g_height, g_drawn;

static void say(JNIEnv *env, const char *format, ...)
{
    char text[512];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "airplay"), msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, log);
}

static jobject replace(JNIEnv *env, jobject old, jobject now)
{
    if (old)
        (*env)->DeleteGlobalRef(env, old);
    return now ? (*env)->NewGlobalRef(env, now) : NULL;
}

static void call(JNIEnv *env, jobject view, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, view);
    (*env)->CallVoidMethod(env, view, (*env)->GetMethodID(env, cls, name, "()V"));
    (*env)->DeleteLocalRef(env, cls);
}

/* One frame: GL views swap, software views get the buffer filled and blitted. */
static void frame(JNIEnv *env)
{
    if (!g_pixels || !g_view)
        return;
    jclass cls = (*env)->GetObjectClass(env, g_view);
    jboolean gl = (*env)->CallBooleanMethod(env, g_view, (*env)->GetMethodID(env, cls, "glInit", "(I)Z"), 2);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env))
        return;
    if (gl) {
        call(env, g_view, "glSwapBuffers");
    } else {
        jint *pixels = (*env)->GetIntArrayElements(env, g_pixels, NULL);
        for (int n = 0; n < g_width * g_height; n++)
            pixels[n] = FILL_COLOUR;
        (*env)->ReleaseIntArrayElements(env, g_pixels, pixels, 0);
        call(env, g_view, "doDraw");
    }
    if (!g_drawn && !(*env)->ExceptionCheck(env))
        say(env, gl ? "glSwapBuffers" : "doDraw %dx%d", g_width, g_height);
    g_drawn = 1;
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_runNative(JNIEnv *env, jobject thiz,
        jobject activity, jobject assets, jstring files_dir)
{
    const char *dir = (*env)->GetStringUTFChars(env, files_dir, NULL);
    say(env, "run %s", dir);
    (*env)->ReleaseStringUTFChars(env, files_dir, dir);
    for (;;) {
        pthread_mutex_lock(&g_lock);
        int quit = (*env)->IsSameObject(env, g_quitting, thiz);
        if (!quit && !g_paused)
            frame(env);
        pthread_mutex_unlock(&g_lock);
        if (quit || (*env)->ExceptionCheck(env))
            break;
        usleep(16000);
    }
    /* The library stays loaded for the whole process: the next thread starts with no buffer. */
    pthread_mutex_lock(&g_lock);
    g_pixels = replace(env, g_pixels, NULL);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_setViewNative(JNIEnv *env, jobject thiz, jobject view)
{
    pthread_mutex_lock(&g_lock);
    g_view = replace(env, g_view, view);
    pthread_mutex_unlock(&g_lock);
    say(env, "setView");
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_onPauseNative(JNIEnv *env, jobject thiz)
{
    g_paused = 1;
    say(env, "onPause");
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_onResumeNative(JNIEnv *env, jobject thiz)
{
    g_paused = 0;
    say(env, "onResume");
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_soundStopNative(JNIEnv *env, jobject thiz)
{
    say(env, "soundStop");
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_audioStopNative(JNIEnv *env, jobject thiz)
{
    say(env, "audioStop");
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_quitNative(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    g_quitting = replace(env, g_quitting, thiz);
    pthread_mutex_unlock(&g_lock);
    say(env, "quit");
}

JNIEXPORT jboolean JNICALL Java_com_cytelor_airplay_AirplayThread_onKeyEventNative(JNIEnv *env, jobject thiz,
        jint key_code, jint action, jint unicode_char)
{
    say(env, "onKeyEvent %d %d %d", key_code, action, unicode_char);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_cytelor_airplay_AirplayThread_onTouchEventNative(JNIEnv *env, jobject thiz,
        jint action, jint pointer_id, jint x, jint y)
{
    say(env, "onTouchEvent %d %d %d %d", action, pointer_id, x, y);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_onFocusChangedNative(JNIEnv *env, jobject thiz, jboolean focus)
{
    say(env, "onFocusChanged %s", focus ? "true" : "false");
}

/* The loop holds the lock for each frame, so taking it here holds the loop between frames. */
JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_suspendAppThreadsNative(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    say(env, "suspendAppThreads");
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayThread_resumeAppThreadsNative(JNIEnv *env, jobject thiz)
{
    say(env, "resumeAppThreads");
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_cytelor_airplay_AirplayThread_skipSurfaceChangeNative(JNIEnv *env, jobject thiz)
{
    say(env, "skipSurfaceChange");
    return JNI_FALSE;
}

/* Called between suspendAppThreads and resumeAppThreads, so the loop is held. */
JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayView_setPixelsNative(JNIEnv *env, jobject thiz,
        jint width, jint height, jintArray pixels)
{
    g_pixels = replace(env, g_pixels, pixels);
    g_width = pixels ? width : 0;
    g_height = pixels ? height : 0;
    g_drawn = 0;
    say(env, "setPixelsNative %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayView_setInputText(JNIEnv *env, jobject thiz, jstring text)
{
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    say(env, "setInputText %s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_cytelor_airplay_AirplayView_videoStoppedNotify(JNIEnv *env, jobject thiz, jboolean ap_thread)
{
    say(env, "videoStoppedNotify %s", ap_thread ? "true" : "false");
}
