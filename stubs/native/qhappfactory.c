/*
 * STAND-IN for the native engine libqhappfactory, which can't be had here. It keeps what
 * QHAppFactory hands it and does the plain file work its callers need (reading a binary, a log
 * line); it renders, computes and exchanges nothing. Built by the Maven build beside
 * libqhapplocation.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct {
    char *resPath;
    char *custPath;
    char *cacheDataPath;
    char *tempPath;
    char *userId;
    char *appKey;
    char *appSecret;
    char *certFingerprint;
    char *appVersion;
    int debug;
} Instance;

static char *copyString(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

JNIEXPORT jlong JNICALL
Java_com_norbelix_mobile_lbs_appfactory_QHAppFactory_nativeCreateInstance(
    JNIEnv *env, jclass cls, jobject context, jstring resPath, jstring custPath, jstring cacheDataPath,
    jstring tempPath, jstring userId, jstring appKey, jstring appSecret, jstring certFingerprint,
    jstring appVersion)
{
    Instance *in = calloc(1, sizeof(Instance));
    in->resPath = copyString(env, resPath);
    in->custPath = copyString(env, custPath);
    in->cacheDataPath = copyString(env, cacheDataPath);
    in->tempPath = copyString(env, tempPath);
    in->userId = copyString(env, userId);
    in->appKey = copyString(env, appKey);
    in->appSecret = copyString(env, appSecret);
    in->certFingerprint = copyString(env, certFingerprint);
    in->appVersion = copyString(env, appVersion);
    return (jlong)(intptr_t)in;
}

JNIEXPORT void JNICALL
Java_com_norbelix_mobile_lbs_appfactory_QHAppFactory_nativeReleaseInstance(JNIEnv *env, jclass cls, jlong handle)
{
    Instance *in = (Instance *)(intptr_t)handle;
    if (in == NULL)
        return;
    free(in->resPath);
    free(in->custPath);
    free(in->cacheDataPath);
    free(in->tempPath);
    free(in->userId);
    free(in->appKey);
    free(in->appSecret);
    free(in->certFingerprint);
    free(in->appVersion);
    free(in);
}

JNIEXPORT void JNICALL
Java_com_norbelix_mobile_lbs_appfactory_QHAppFactory_nativeSetDebugMode(JNIEnv *env, jclass cls, jlong handle,
                                                                        jboolean enable)
{
    ((Instance *)(intptr_t)handle)->debug = enable ? 1 : 0;
}

JNIEXPORT jboolean JNICALL
Java_com_norbelix_mobile_lbs_appfactory_QHAppFactory_nativeIsDebugMode(JNIEnv *env, jclass cls, jlong handle)
{
    return ((Instance *)(intptr_t)handle)->debug ? JNI_TRUE : JNI_FALSE;
}

/* Appends one line to <folder>/qhappfactory.log. */
JNIEXPORT void JNICALL
Java_com_norbelix_mobile_lbs_appfactory_QHAppFactory_nativeSetLogger(JNIEnv *env, jclass cls, jlong handle,
                                                                     jstring folder)
{
    Instance *in = (Instance *)(intptr_t)handle;
    char *dir = copyString(env, folder);
    size_t len = strlen(dir) + 32;
    char *path = malloc(len);
    snprintf(path, len, "%s/qhappfactory.log", dir);
    FILE *f = fopen(path, "a");
    if (f != NULL) {
        fprintf(f, "%ld logger started: user %s, version %s\n", (long)time(NULL), in->userId, in->appVersion);
        fclose(f);
    }
    free(path);
    free(dir);
}

/* The named file's bytes, an absolute name or one under the resource path; pInfo[0] gets their
 * count. Null, with a count of 0, when it can't be read. */
JNIEXPORT jbyteArray JNICALL
Java_com_norbelix_mobile_lbs_appfactory_QHAppFactory_nativeReadEntireBinary(JNIEnv *env, jclass cls,
                                                                            jlong handle, jintArray pInfo,
                                                                            jstring name, jboolean modify)
{
    Instance *in = (Instance *)(intptr_t)handle;
    char *n = copyString(env, name);
    size_t len = strlen(in->resPath) + strlen(n) + 2;
    char *path = malloc(len);
    if (n[0] == '/')
        snprintf(path, len, "%s", n);
    else
        snprintf(path, len, "%s/%s", in->resPath, n);
    jbyteArray result = NULL;
    jint count = 0;
    FILE *f = fopen(path, "rb");
    if (f != NULL) {
        fseek(f, 0, SEEK_END);
        long size = ftell(f);
        fseek(f, 0, SEEK_SET);
        char *bytes = malloc(size > 0 ? size : 1);
        count = (jint)fread(bytes, 1, size, f);
        fclose(f);
        result = (*env)->NewByteArray(env, count);
        (*env)->SetByteArrayRegion(env, result, 0, count, (jbyte *)bytes);
        free(bytes);
    }
    if (pInfo != NULL && (*env)->GetArrayLength(env, pInfo) > 0)
        (*env)->SetIntArrayRegion(env, pInfo, 0, 1, &count);
    free(path);
    free(n);
    return result;
}

JNIEXPORT void JNICALL
Java_com_norbelix_mobile_lbs_appfactory_QHAppFactory_runOnMainThread(JNIEnv *env, jclass cls, jlong handle,
                                                                     jlong task)
{
}

JNIEXPORT void JNICALL
Java_com_norbelix_mobile_lbs_appfactory_QHAppFactory_nativeRequestData(JNIEnv *env, jclass cls, jlong handle,
                                                                       jstring identifier, jbyteArray data)
{
}

JNIEXPORT void JNICALL
Java_com_norbelix_mobile_lbs_appfactory_QHAppFactory_nativeOnCallbaclRequestData(JNIEnv *env, jclass cls,
                                                                                 jlong handle, jstring identifier,
                                                                                 jbyteArray identifierForCallback,
                                                                                 jbyteArray data)
{
}

JNIEXPORT void JNICALL
Java_com_norbelix_mobile_lbs_appfactory_QHSDKHelper_androidInit(JNIEnv *env, jobject self, jstring commandLine,
                                                                jstring libPath)
{
}

JNIEXPORT void JNICALL
Java_com_norbelix_mobile_lbs_appfactory_QHSDKHelper_androidDone(JNIEnv *env, jobject self)
{
}
