/*
 * libsanitizer: native side of WelleliaWebClient.
 *
 *   int    process(String path, Object connection, Object trustExtensions)
 *   String forge(String path, String wsz, String key, String secret)
 *
 * process checks the server certificate chain of a connected HttpsURLConnection against the
 * given android.net.http.X509TrustManagerExtensions for the connection's host. Only when the
 * chain is trusted, a non-null path (the form body of token and registration posts) is written,
 * UTF-8 encoded, to the connection's output stream. It returns 0 for a trusted connection and a
 * non-zero code otherwise:
 *   1  no connection or no trust extensions given
 *   2  the server certificates could not be read (not an HTTPS connection, not connected)
 *   3  the chain is empty or holds a certificate that is not an X.509 certificate
 *   4  the chain is not trusted for the host
 * An I/O error while writing the body is left pending as the Java exception it is.
 *
 * forge returns the HMAC-SHA256, keyed with secret, of path, wsz and key joined by '\n', as
 * lower-case hex: the header value of DRM licence requests. Null arguments count as empty.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define SANITIZE_OK 0
#define SANITIZE_NO_INPUT 1
#define SANITIZE_NO_CERTIFICATES 2
#define SANITIZE_BAD_CHAIN 3
#define SANITIZE_UNTRUSTED 4

/* Clears a pending exception and reports whether there was one. */
static int clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* Calls a no-argument method returning an object; NULL (exception cleared) on failure. */
static jobject call_object(JNIEnv *env, jobject target, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) {
        clear_exception(env);
        return NULL;
    }
    jobject result = (*env)->CallObjectMethod(env, target, mid);
    if (clear_exception(env)) {
        return NULL;
    }
    return result;
}

/*
 * Key exchange part of a TLS 1.2 cipher suite, e.g. "ECDHE_RSA" for
 * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256; "GENERIC" for TLS 1.3 suites, which name none.
 */
static jstring auth_type(JNIEnv *env, jobject connection) {
    char type[64] = "GENERIC";
    jstring suite = (jstring) call_object(env, connection, "getCipherSuite", "()Ljava/lang/String;");
    if (suite != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, suite, NULL);
        if (chars != NULL) {
            const char *with = strstr(chars, "_WITH_");
            size_t prefix = strlen("TLS_");
            if (with == NULL) {
                prefix = 0;
            } else if (strncmp(chars, "TLS_", prefix) != 0) {
                prefix = strncmp(chars, "SSL_", 4) == 0 ? 4 : 0;
            }
            if (with != NULL && prefix > 0) {
                size_t len = (size_t) (with - chars) - prefix;
                if (len > 0 && len < sizeof(type)) {
                    memcpy(type, chars + prefix, len);
                    type[len] = '\0';
                }
            }
            (*env)->ReleaseStringUTFChars(env, suite, chars);
        }
        (*env)->DeleteLocalRef(env, suite);
    }
    return (*env)->NewStringUTF(env, type);
}

/* Checks the connection's server chain for its host; SANITIZE_OK when trusted. */
static jint check_trust(JNIEnv *env, jobject connection, jobject trustExtensions) {
    jobjectArray certificates = (jobjectArray) call_object(env, connection, "getServerCertificates",
                                                           "()[Ljava/security/cert/Certificate;");
    if (certificates == NULL) {
        return SANITIZE_NO_CERTIFICATES;
    }
    jsize count = (*env)->GetArrayLength(env, certificates);
    jclass x509Class = (*env)->FindClass(env, "java/security/cert/X509Certificate");
    if (x509Class == NULL) {
        clear_exception(env);
        return SANITIZE_BAD_CHAIN;
    }
    if (count == 0) {
        return SANITIZE_BAD_CHAIN;
    }
    jobjectArray chain = (*env)->NewObjectArray(env, count, x509Class, NULL);
    if (chain == NULL) {
        clear_exception(env);
        return SANITIZE_BAD_CHAIN;
    }
    for (jsize i = 0; i < count; i++) {
        jobject certificate = (*env)->GetObjectArrayElement(env, certificates, i);
        if (certificate == NULL || !(*env)->IsInstanceOf(env, certificate, x509Class)) {
            return SANITIZE_BAD_CHAIN;
        }
        (*env)->SetObjectArrayElement(env, chain, i, certificate);
        (*env)->DeleteLocalRef(env, certificate);
    }

    jobject url = call_object(env, connection, "getURL", "()Ljava/net/URL;");
    jstring host = url != NULL ? (jstring) call_object(env, url, "getHost", "()Ljava/lang/String;") : NULL;
    if (host == NULL) {
        return SANITIZE_NO_CERTIFICATES;
    }
    jstring authType = auth_type(env, connection);
    if (authType == NULL) {
        clear_exception(env);
        return SANITIZE_BAD_CHAIN;
    }

    jclass extensionsClass = (*env)->GetObjectClass(env, trustExtensions);
    jmethodID checkServerTrusted = (*env)->GetMethodID(env, extensionsClass, "checkServerTrusted",
            "([Ljava/security/cert/X509Certificate;Ljava/lang/String;Ljava/lang/String;)Ljava/util/List;");
    if (checkServerTrusted == NULL) {
        clear_exception(env);
        return SANITIZE_UNTRUSTED;
    }
    jobject trusted = (*env)->CallObjectMethod(env, trustExtensions, checkServerTrusted, chain, authType, host);
    /* CertificateException (or any other throw) means the chain is not trusted. */
    if (clear_exception(env)) {
        return SANITIZE_UNTRUSTED;
    }
    if (trusted != NULL) {
        (*env)->DeleteLocalRef(env, trusted);
    }
    return SANITIZE_OK;
}

/* Writes body as UTF-8 to the connection's output stream; leaves any Java exception pending. */
static void write_body(JNIEnv *env, jobject connection, jstring body) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    if (stringClass == NULL) {
        return;
    }
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    if (getBytes == NULL) {
        return;
    }
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    if (charset == NULL) {
        return;
    }
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, body, getBytes, charset);
    if ((*env)->ExceptionCheck(env) || bytes == NULL) {
        return;
    }

    jclass connectionClass = (*env)->GetObjectClass(env, connection);
    jmethodID getOutputStream = (*env)->GetMethodID(env, connectionClass, "getOutputStream", "()Ljava/io/OutputStream;");
    if (getOutputStream == NULL) {
        return;
    }
    jobject stream = (*env)->CallObjectMethod(env, connection, getOutputStream);
    if ((*env)->ExceptionCheck(env) || stream == NULL) {
        return;
    }
    jclass streamClass = (*env)->FindClass(env, "java/io/OutputStream");
    if (streamClass == NULL) {
        return;
    }
    jmethodID write = (*env)->GetMethodID(env, streamClass, "write", "([B)V");
    jmethodID flush = (*env)->GetMethodID(env, streamClass, "flush", "()V");
    jmethodID close = (*env)->GetMethodID(env, streamClass, "close", "()V");
    if (write == NULL || flush == NULL || close == NULL) {
        return;
    }
    (*env)->CallVoidMethod(env, stream, write, bytes);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    (*env)->CallVoidMethod(env, stream, flush);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    (*env)->CallVoidMethod(env, stream, close);
}

JNIEXPORT jint JNICALL
Java_com_wellelia_wakanimapp_test_welleliaWebclient_WelleliaWebClient_process(
        JNIEnv *env, jclass clazz, jstring path, jobject connection, jobject trustExtensions) {
    (void) clazz;
    if (connection == NULL || trustExtensions == NULL) {
        return SANITIZE_NO_INPUT;
    }
    jint result = check_trust(env, connection, trustExtensions);
    if (result != SANITIZE_OK) {
        return result;
    }
    if (path != NULL) {
        write_body(env, connection, path);
    }
    return SANITIZE_OK;
}

/* ---------------------------------------------------------------- SHA-256 (FIPS 180-4) */

typedef struct {
    uint32_t state[8];
    uint64_t length;
    uint8_t block[64];
    size_t used;
} sha256_ctx;

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROTR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_transform(sha256_ctx *ctx, const uint8_t *data) {
    uint32_t w[64];
    for (int i = 0; i < 16; i++) {
        w[i] = ((uint32_t) data[i * 4] << 24) | ((uint32_t) data[i * 4 + 1] << 16)
               | ((uint32_t) data[i * 4 + 2] << 8) | (uint32_t) data[i * 4 + 3];
    }
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROTR(w[i - 15], 7) ^ ROTR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROTR(w[i - 2], 17) ^ ROTR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    uint32_t a = ctx->state[0], b = ctx->state[1], c = ctx->state[2], d = ctx->state[3];
    uint32_t e = ctx->state[4], f = ctx->state[5], g = ctx->state[6], h = ctx->state[7];
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = h + (ROTR(e, 6) ^ ROTR(e, 11) ^ ROTR(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        uint32_t t2 = (ROTR(a, 2) ^ ROTR(a, 13) ^ ROTR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1;
        d = c; c = b; b = a; a = t1 + t2;
    }
    ctx->state[0] += a; ctx->state[1] += b; ctx->state[2] += c; ctx->state[3] += d;
    ctx->state[4] += e; ctx->state[5] += f; ctx->state[6] += g; ctx->state[7] += h;
}

static void sha256_init(sha256_ctx *ctx) {
    static const uint32_t initial[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    memcpy(ctx->state, initial, sizeof(initial));
    ctx->length = 0;
    ctx->used = 0;
}

static void sha256_update(sha256_ctx *ctx, const uint8_t *data, size_t len) {
    for (size_t i = 0; i < len; i++) {
        ctx->block[ctx->used++] = data[i];
        if (ctx->used == 64) {
            sha256_transform(ctx, ctx->block);
            ctx->used = 0;
        }
    }
    ctx->length += (uint64_t) len * 8;
}

static void sha256_final(sha256_ctx *ctx, uint8_t digest[32]) {
    uint64_t length = ctx->length;
    uint8_t pad = 0x80;
    sha256_update(ctx, &pad, 1);
    pad = 0;
    while (ctx->used != 56) {
        sha256_update(ctx, &pad, 1);
    }
    uint8_t bits[8];
    for (int i = 0; i < 8; i++) {
        bits[i] = (uint8_t) (length >> (56 - 8 * i));
    }
    sha256_update(ctx, bits, 8);
    for (int i = 0; i < 8; i++) {
        digest[i * 4] = (uint8_t) (ctx->state[i] >> 24);
        digest[i * 4 + 1] = (uint8_t) (ctx->state[i] >> 16);
        digest[i * 4 + 2] = (uint8_t) (ctx->state[i] >> 8);
        digest[i * 4 + 3] = (uint8_t) ctx->state[i];
    }
}

/* ---------------------------------------------------------------- forge */

/* The UTF-8 bytes of a Java string ("" for null); the caller frees *out. */
static int string_bytes(JNIEnv *env, jstring value, uint8_t **out, size_t *len) {
    *out = NULL;
    *len = 0;
    if (value == NULL) {
        return 1;
    }
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    if (stringClass == NULL) {
        return 0;
    }
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = getBytes != NULL ? (*env)->NewStringUTF(env, "UTF-8") : NULL;
    if (charset == NULL) {
        return 0;
    }
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, value, getBytes, charset);
    if ((*env)->ExceptionCheck(env) || bytes == NULL) {
        return 0;
    }
    jsize count = (*env)->GetArrayLength(env, bytes);
    *out = (uint8_t *) malloc(count > 0 ? (size_t) count : 1);
    if (*out == NULL) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, count, (jbyte *) *out);
    *len = (size_t) count;
    (*env)->DeleteLocalRef(env, bytes);
    return 1;
}

JNIEXPORT jstring JNICALL
Java_com_wellelia_wakanimapp_test_welleliaWebclient_WelleliaWebClient_forge(
        JNIEnv *env, jclass clazz, jstring path, jstring wsz, jstring key, jstring secret) {
    (void) clazz;
    jstring parts[3] = {path, wsz, key};
    uint8_t *secretBytes = NULL;
    size_t secretLen = 0;
    if (!string_bytes(env, secret, &secretBytes, &secretLen)) {
        free(secretBytes);
        return NULL;
    }

    /* HMAC (RFC 2104): keys longer than the block are hashed first. */
    uint8_t keyBlock[64];
    memset(keyBlock, 0, sizeof(keyBlock));
    if (secretLen > sizeof(keyBlock)) {
        sha256_ctx keyCtx;
        sha256_init(&keyCtx);
        sha256_update(&keyCtx, secretBytes, secretLen);
        sha256_final(&keyCtx, keyBlock);
    } else if (secretLen > 0) {
        memcpy(keyBlock, secretBytes, secretLen);
    }
    free(secretBytes);

    uint8_t pad[64];
    sha256_ctx inner;
    sha256_init(&inner);
    for (int i = 0; i < 64; i++) {
        pad[i] = keyBlock[i] ^ 0x36;
    }
    sha256_update(&inner, pad, sizeof(pad));
    for (int p = 0; p < 3; p++) {
        uint8_t *bytes = NULL;
        size_t len = 0;
        if (!string_bytes(env, parts[p], &bytes, &len)) {
            free(bytes);
            return NULL;
        }
        if (p > 0) {
            uint8_t separator = '\n';
            sha256_update(&inner, &separator, 1);
        }
        sha256_update(&inner, bytes, len);
        free(bytes);
    }
    uint8_t innerDigest[32];
    sha256_final(&inner, innerDigest);

    sha256_ctx outer;
    sha256_init(&outer);
    for (int i = 0; i < 64; i++) {
        pad[i] = keyBlock[i] ^ 0x5c;
    }
    sha256_update(&outer, pad, sizeof(pad));
    sha256_update(&outer, innerDigest, sizeof(innerDigest));
    uint8_t digest[32];
    sha256_final(&outer, digest);

    static const char hex[] = "0123456789abcdef";
    char text[65];
    for (int i = 0; i < 32; i++) {
        text[i * 2] = hex[digest[i] >> 4];
        text[i * 2 + 1] = hex[digest[i] & 0x0f];
    }
    text[64] = '\0';
    return (*env)->NewStringUTF(env, text);
}
