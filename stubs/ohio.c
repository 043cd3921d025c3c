/*
 * Stand-in for the game's native library "ohio" (the engine itself is not rebuilt). It implements
 * only the native methods that the Java files declare: TitanWebView's events print one line each to
 * standard output, the game takes every link that is not http(s), and RepairActivity.getWebuiUrl
 * gives the web UI address from OHIO_WEBUI_URL, or http://localhost:8080/ when that is unset.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void print_event(JNIEnv *env, const char *event, jstring url) {
    if (url == NULL) {
        printf("ohio: %s\n", event);
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
        printf("ohio: %s %s\n", event, chars);
        (*env)->ReleaseStringUTFChars(env, url, chars);
    }
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onPageStarted(JNIEnv *env, jobject self, jstring url) {
    print_event(env, "onPageStarted", url);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onPageFinished(JNIEnv *env, jobject self, jstring url) {
    print_event(env, "onPageFinished", url);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onReceivedError(JNIEnv *env, jobject self, jstring url) {
    print_event(env, "onReceivedError", url);
}

JNIEXPORT jboolean JNICALL Java_com_sellerex_titan_TitanWebView_shouldOverrideUrlLoading(JNIEnv *env, jobject self, jstring url) {
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    jboolean taken = strncmp(chars, "http", 4) != 0;
    (*env)->ReleaseStringUTFChars(env, url, chars);
    print_event(env, "shouldOverrideUrlLoading", url);
    return taken;
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_onSwipeRight(JNIEnv *env, jobject self) {
    print_event(env, "onSwipeRight", NULL);
}

JNIEXPORT void JNICALL Java_com_sellerex_titan_TitanWebView_hideNative(JNIEnv *env, jobject self) {
    print_event(env, "hideNative", NULL);
}

JNIEXPORT jstring JNICALL Java_gr_lanmevo_RepairActivity_getWebuiUrl(JNIEnv *env, jclass cls) {
    const char *url = getenv("OHIO_WEBUI_URL");
    return (*env)->NewStringUTF(env, url != NULL ? url : "http://localhost:8080/");
}
