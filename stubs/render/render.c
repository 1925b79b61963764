/*
 * Stand-in for the native renderer librender.so, which is not in this source. It draws
 * nothing: it logs every call with its arguments, one line a call, through android.util.Log
 * (tag "render"), keeps plain state and answers each frame with one request of the ones
 * FullscreenActivity handles.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static jlong handle;
static int glres;
/* The rewarded ad's load state, as index 0 last reported it. */
static int load_state;
/* Requests waiting for a frame: the banner (0xc), a reload (0xb) and the rewarded ad (0xa). */
static int banner, reload, tap;

static void log_line(JNIEnv *env, const char *format, ...)
{
    char line[2048];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "render"),
                                (*env)->NewStringUTF(env, line));
}

/* Copies a Java string into buffer; a null string reads "null". */
static const char *text(JNIEnv *env, jstring string, char *buffer, size_t size)
{
    if (string == NULL)
        return "null";
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return buffer;
}

static jlong initialize(JNIEnv *env, jobject self, jfloat w, jfloat h, jobject assets,
                        jstring apk_path, jobject assets2)
{
    char path[1024];
    handle = 1;
    reload = tap = 0;
    log_line(env, "nativeInitialize %g %g %s %s %s -> %lld", w, h, assets ? "assets" : "null",
             text(env, apk_path, path, sizeof path), assets2 ? "assets" : "null",
             (long long)handle);
    return handle;
}

static jboolean set(JNIEnv *env, jobject self, jlong h)
{
    jboolean ok = h != 0 && h == handle;
    log_line(env, "nativeSet %lld -> %d", (long long)h, ok);
    return ok;
}

static void pause(JNIEnv *env, jobject self)
{
    log_line(env, "nativePause");
}

static void resume(JNIEnv *env, jobject self)
{
    log_line(env, "nativeResume");
}

static jboolean free_state(JNIEnv *env, jobject self)
{
    jboolean had = glres;
    glres = 0;
    log_line(env, "nativeFree -> %d", had);
    return had;
}

static jboolean gl_res_init(JNIEnv *env, jobject self)
{
    glres = 1;
    banner = 1;
    log_line(env, "nativeGLresInit -> 1");
    return JNI_TRUE;
}

static void res_change(JNIEnv *env, jobject self, jint x, jint y)
{
    log_line(env, "nativeResChange %d %d", x, y);
}

static void touch(JNIEnv *env, jobject self, jint count, jfloat x1, jfloat y1, jfloat x2,
                  jfloat y2, jfloat x3, jfloat y3, jfloat x4, jfloat y4, jfloat x5, jfloat y5)
{
    if (count == 0 && load_state == 0x10000)
        tap = 1;
    log_line(env, "nativeTouch %d %g %g %g %g %g %g %g %g %g %g", count, x1, y1, x2, y2, x3, y3,
             x4, y4, x5, y5);
}

static void make_call(JNIEnv *env, jobject self)
{
    log_line(env, "nativeMakeCall");
}

static void sensor(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
    log_line(env, "nativeSensor %g %g %g", x, y, z);
}

static void log_message(JNIEnv *env, jobject self, jstring message)
{
    char buffer[1024];
    log_line(env, "nativeLog %s", text(env, message, buffer, sizeof buffer));
}

static void value(JNIEnv *env, jobject self, jint index, jint val)
{
    if (index == 0)
        load_state = val;
    if (index == 0 && val != 0x8000 && val != 0x10000)
        reload = 1;
    log_line(env, "nativeValue %d %#x", index, val);
}

static void set_language(JNIEnv *env, jobject self, jstring language)
{
    char buffer[64];
    log_line(env, "nativeSetLanguage %s", text(env, language, buffer, sizeof buffer));
}

static void set_storage(JNIEnv *env, jobject self, jstring download, jstring android_id)
{
    char download_dir[1024], id[128];
    log_line(env, "nativeSetStorage %s %s", text(env, download, download_dir, sizeof download_dir),
             text(env, android_id, id, sizeof id));
}

static jint render(JNIEnv *env, jobject self, jint input)
{
    int request = 0;
    if (input == 2)
        request = 0x63;
    else if (banner)
        banner = 0, request = 0xc;
    else if (reload)
        reload = 0, request = 0xb;
    else if (tap)
        tap = 0, request = 0xa;
    log_line(env, "nativeRender %d -> %#x", input, request);
    return request;
}

JNIEXPORT void JNICALL Java_com_garnofen_pbrtest_FullscreenActivity_registerNativeFns(JNIEnv *env,
                                                                                   jclass cls)
{
    static JNINativeMethod methods[] = {
        {"nativeInitialize", "(FFLandroid/content/res/AssetManager;Ljava/lang/String;"
                             "Landroid/content/res/AssetManager;)J", initialize},
        {"nativeSet", "(J)Z", set},
        {"nativePause", "()V", pause},
        {"nativeResume", "()V", resume},
        {"nativeFree", "()Z", free_state},
        {"nativeGLresInit", "()Z", gl_res_init},
        {"nativeResChange", "(II)V", res_change},
        {"nativeTouch", "(IFFFFFFFFFF)V", touch},
        {"nativeMakeCall", "()V", make_call},
        {"nativeSensor", "(FFF)V", sensor},
        {"nativeLog", "(Ljava/lang/String;)V", log_message},
        {"nativeValue", "(II)V", value},
        {"nativeSetLanguage", "(Ljava/lang/String;)V", set_language},
        {"nativeSetStorage", "(Ljava/lang/String;Ljava/lang/String;)V", set_storage},
        {"nativeRender", "(I)I", render},
    };
    (*env)->RegisterNatives(env, cls, methods, sizeof methods / sizeof *methods);
    log_line(env, "registerNativeFns");
}
