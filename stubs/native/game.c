/*
 * Stand-in for the engine's native library "game" (cocos2d-x and the book renderer), which is not
 * rebuilt here. It holds the natives of net.jalsavo.helper.FlyingCatViewerHelper that the viewer
 * calls. exitBook hands back to FlyingCatViewerX.exit(), as the engine does when a book is closed.
 * The engine's pages are not rebuilt: goFirstPage and detectedBlow only count their calls in the
 * system properties game.goFirstPage and game.detectedBlow.
 */
#include <jni.h>
#include <stdio.h>

static void count_call(JNIEnv *env, const char *name, int *count) {
    char key[64], value[16];
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID setProperty = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    snprintf(key, sizeof key, "game.%s", name);
    snprintf(value, sizeof value, "%d", ++*count);
    (*env)->CallStaticObjectMethod(env, system, setProperty,
            (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, value));
}

JNIEXPORT void JNICALL Java_net_jalsavo_helper_FlyingCatViewerHelper_exitBook(JNIEnv *env, jclass cls) {
    jclass viewer = (*env)->FindClass(env, "net/jalsavo/bookjambooknameidbooknameidnameid/FlyingCatViewerX");
    jmethodID exitMethod = (*env)->GetStaticMethodID(env, viewer, "exit", "()V");
    (*env)->CallStaticVoidMethod(env, viewer, exitMethod);
}

JNIEXPORT void JNICALL Java_net_jalsavo_helper_FlyingCatViewerHelper_goFirstPage(JNIEnv *env, jclass cls) {
    static int count = 0;
    count_call(env, "goFirstPage", &count);
}

JNIEXPORT void JNICALL Java_net_jalsavo_helper_FlyingCatViewerHelper_detectedBlow(JNIEnv *env, jclass cls) {
    static int count = 0;
    count_call(env, "detectedBlow", &count);
}
