/* The native library "link": InstallNdk.symlink and InstallNdk.link through symlink(2) and link(2). */
#include <jni.h>
#include <unistd.h>

static void call(JNIEnv *env, jstring old, jstring name, int (*make)(const char *, const char *)) {
    const char *from = (*env)->GetStringUTFChars(env, old, NULL);
    const char *to = (*env)->GetStringUTFChars(env, name, NULL);
    make(from, to);
    (*env)->ReleaseStringUTFChars(env, old, from);
    (*env)->ReleaseStringUTFChars(env, name, to);
}

JNIEXPORT void JNICALL Java_com_calneto_ndk_InstallNdk_symlink(JNIEnv *env, jclass cls, jstring old, jstring name) {
    call(env, old, name, symlink);
}

JNIEXPORT void JNICALL Java_com_calneto_ndk_InstallNdk_link(JNIEnv *env, jclass cls, jstring old, jstring name) {
    call(env, old, name, link);
}
