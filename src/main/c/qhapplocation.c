/*
 * libqhapplocation: the natives of InnLooperThread (WGS-84 to GCJ-02) and SignatureUtil (request
 * signing).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ---------------------------------------------------------------- WGS-84 to GCJ-02 */

#define GCJ_A 6378245.0
#define GCJ_EE 0.00669342162296594323

static int outOfChina(double lat, double lng)
{
    return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
}

static double transformLat(double x, double y)
{
    double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(fabs(x));
    r += (20.0 * sin(6.0 * x * M_PI) + 20.0 * sin(2.0 * x * M_PI)) * 2.0 / 3.0;
    r += (20.0 * sin(y * M_PI) + 40.0 * sin(y / 3.0 * M_PI)) * 2.0 / 3.0;
    r += (160.0 * sin(y / 12.0 * M_PI) + 320.0 * sin(y * M_PI / 30.0)) * 2.0 / 3.0;
    return r;
}

static double transformLng(double x, double y)
{
    double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(fabs(x));
    r += (20.0 * sin(6.0 * x * M_PI) + 20.0 * sin(2.0 * x * M_PI)) * 2.0 / 3.0;
    r += (20.0 * sin(x * M_PI) + 40.0 * sin(x / 3.0 * M_PI)) * 2.0 / 3.0;
    r += (150.0 * sin(x / 12.0 * M_PI) + 300.0 * sin(x / 30.0 * M_PI)) * 2.0 / 3.0;
    return r;
}

/* coords: [0] longitude, [1] latitude in; [2] longitude, [3] latitude out, written only inside
 * mainland China's bounding box. */
JNIEXPORT jboolean JNICALL
Java_com_norbelix_mobile_lbs_location_InnLooperThread_nativeProjectWgs84ToGcj02(JNIEnv *env, jclass cls,
                                                                                jdoubleArray coords)
{
    jdouble c[4];
    if (coords == NULL || (*env)->GetArrayLength(env, coords) < 4)
        return JNI_FALSE;
    (*env)->GetDoubleArrayRegion(env, coords, 0, 2, c);
    double lng = c[0], lat = c[1];
    if (outOfChina(lat, lng))
        return JNI_FALSE;

    double dLat = transformLat(lng - 105.0, lat - 35.0);
    double dLng = transformLng(lng - 105.0, lat - 35.0);
    double radLat = lat / 180.0 * M_PI;
    double magic = sin(radLat);
    magic = 1 - GCJ_EE * magic * magic;
    double sqrtMagic = sqrt(magic);
    dLat = (dLat * 180.0) / ((GCJ_A * (1 - GCJ_EE)) / (magic * sqrtMagic) * M_PI);
    dLng = (dLng * 180.0) / (GCJ_A / sqrtMagic * cos(radLat) * M_PI);
    c[2] = lng + dLng;
    c[3] = lat + dLat;
    (*env)->SetDoubleArrayRegion(env, coords, 2, 2, c + 2);
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- MD5 (RFC 1321) */

typedef struct {
    uint32_t state[4];
    uint64_t length;
    unsigned char buffer[64];
} Md5;

static const uint32_t MD5_K[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};

static const unsigned char MD5_R[64] = {
    7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
    5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
    4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
    6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21};

static void md5Block(Md5 *m, const unsigned char *p)
{
    uint32_t w[16], a = m->state[0], b = m->state[1], c = m->state[2], d = m->state[3];
    for (int i = 0; i < 16; i++)
        w[i] = p[i * 4] | (p[i * 4 + 1] << 8) | (p[i * 4 + 2] << 16) | ((uint32_t)p[i * 4 + 3] << 24);
    for (int i = 0; i < 64; i++) {
        uint32_t f;
        int g;
        if (i < 16) {
            f = (b & c) | (~b & d);
            g = i;
        } else if (i < 32) {
            f = (d & b) | (~d & c);
            g = (5 * i + 1) % 16;
        } else if (i < 48) {
            f = b ^ c ^ d;
            g = (3 * i + 5) % 16;
        } else {
            f = c ^ (b | ~d);
            g = (7 * i) % 16;
        }
        uint32_t t = d;
        d = c;
        c = b;
        uint32_t x = a + f + MD5_K[i] + w[g];
        b = b + ((x << MD5_R[i]) | (x >> (32 - MD5_R[i])));
        a = t;
    }
    m->state[0] += a;
    m->state[1] += b;
    m->state[2] += c;
    m->state[3] += d;
}

static void md5Update(Md5 *m, const unsigned char *data, size_t len)
{
    size_t used = (size_t)(m->length % 64);
    m->length += len;
    while (len > 0) {
        size_t n = 64 - used < len ? 64 - used : len;
        memcpy(m->buffer + used, data, n);
        used += n;
        data += n;
        len -= n;
        if (used == 64) {
            md5Block(m, m->buffer);
            used = 0;
        }
    }
}

/* Lowercase hex digest of the concatenated parts into out[33]. */
static void md5Hex(const char **parts, int count, char *out)
{
    Md5 m = {{0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476}, 0, {0}};
    for (int i = 0; i < count; i++)
        md5Update(&m, (const unsigned char *)parts[i], strlen(parts[i]));
    uint64_t bits = m.length * 8;
    unsigned char pad[72] = {0x80};
    size_t padLen = (m.length % 64 < 56) ? 56 - m.length % 64 : 120 - m.length % 64;
    for (int i = 0; i < 8; i++)
        pad[padLen + i] = (unsigned char)(bits >> (8 * i));
    md5Update(&m, pad, padLen + 8);
    for (int i = 0; i < 16; i++)
        sprintf(out + i * 2, "%02x", (m.state[i / 4] >> (8 * (i % 4))) & 0xff);
}

/* ---------------------------------------------------------------- SignatureUtil */

static char *signKey = NULL;         /* the application's API key */
static char *signFingerprint = NULL; /* SHA-1 fingerprint of its signing certificate */
static long long serverOffset = 0;   /* server clock minus this clock, in seconds */

static char *copyString(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

JNIEXPORT void JNICALL
Java_com_norbelix_mobile_lbs_location_net_SignatureUtil_init(JNIEnv *env, jclass cls, jobject context,
                                                             jstring fingerprint, jstring apikey)
{
    free(signFingerprint);
    free(signKey);
    signFingerprint = copyString(env, fingerprint);
    signKey = copyString(env, apikey);
}

/* serverTime: the server's clock in seconds since the epoch. */
JNIEXPORT void JNICALL
Java_com_norbelix_mobile_lbs_location_net_SignatureUtil_setServerTime(JNIEnv *env, jclass cls, jlong serverTime)
{
    serverOffset = (long long)serverTime - (long long)time(NULL);
}

/* "key=<key>&ts=<server seconds>&sn=<md5(path + ts + key + fingerprint)>", malloc'd. */
static char *signedQuery(const char *path)
{
    char ts[24];
    char sn[33];
    const char *key = signKey ? signKey : "";
    const char *fingerprint = signFingerprint ? signFingerprint : "";
    snprintf(ts, sizeof ts, "%lld", (long long)time(NULL) + serverOffset);
    const char *parts[4] = {path, ts, key, fingerprint};
    md5Hex(parts, 4, sn);
    size_t len = strlen(key) + strlen(ts) + strlen(sn) + 16;
    char *query = malloc(len);
    snprintf(query, len, "key=%s&ts=%s&sn=%s", key, ts, sn);
    return query;
}

JNIEXPORT jstring JNICALL
Java_com_norbelix_mobile_lbs_location_net_SignatureUtil_calSN(JNIEnv *env, jclass cls, jstring path)
{
    char *p = copyString(env, path);
    char *query = signedQuery(p);
    jstring result = (*env)->NewStringUTF(env, query);
    free(query);
    free(p);
    return result;
}

/* The url with the signed query of its path and query appended. */
JNIEXPORT jstring JNICALL
Java_com_norbelix_mobile_lbs_location_net_SignatureUtil_sign(JNIEnv *env, jclass cls, jstring url)
{
    if (url == NULL)
        return NULL;
    char *u = copyString(env, url);
    const char *scheme = strstr(u, "://");
    const char *path = strchr(scheme ? scheme + 3 : u, '/');
    char *query = signedQuery(path ? path : "/");
    size_t len = strlen(u) + strlen(query) + 2;
    char *out = malloc(len);
    snprintf(out, len, "%s%c%s", u, strchr(u, '?') ? '&' : '?', query);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    free(query);
    free(u);
    return result;
}
