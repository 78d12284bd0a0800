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
 * forge returns the HMAC-SHA256 (the JVM's javax.crypto.Mac), keyed with secret, of path, wsz and
 * key joined by '\n', as lower-case hex: the header value of DRM licence requests. A null path,
 * wsz or key counts as empty.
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

/* A new Java byte array holding len bytes of data, or NULL with an exception pending. */
static jbyteArray new_bytes(JNIEnv *env, const uint8_t *data, size_t len) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) len);
    if (array != NULL && len > 0) {
        (*env)->SetByteArrayRegion(env, array, 0, (jsize) len, (const jbyte *) data);
    }
    return array;
}

JNIEXPORT jstring JNICALL
Java_com_wellelia_wakanimapp_test_welleliaWebclient_WelleliaWebClient_forge(
        JNIEnv *env, jclass clazz, jstring path, jstring wsz, jstring key, jstring secret) {
    (void) clazz;
    jstring parts[3] = {path, wsz, key};
    uint8_t *message = NULL;
    size_t messageLen = 0;
    for (int p = 0; p < 3; p++) {
        uint8_t *bytes = NULL;
        size_t len = 0;
        if (!string_bytes(env, parts[p], &bytes, &len)) {
            free(bytes);
            free(message);
            return NULL;
        }
        uint8_t *joined = (uint8_t *) realloc(message, messageLen + len + 1);
        if (joined == NULL) {
            free(bytes);
            free(message);
            return NULL;
        }
        message = joined;
        if (p > 0) {
            message[messageLen++] = '\n';
        }
        if (len > 0) {
            memcpy(message + messageLen, bytes, len);
        }
        messageLen += len;
        free(bytes);
    }
    uint8_t *secretBytes = NULL;
    size_t secretLen = 0;
    if (!string_bytes(env, secret, &secretBytes, &secretLen)) {
        free(secretBytes);
        free(message);
        return NULL;
    }
    jbyteArray messageArray = new_bytes(env, message, messageLen);
    jbyteArray secretArray = messageArray != NULL ? new_bytes(env, secretBytes, secretLen) : NULL;
    free(message);
    free(secretBytes);
    if (secretArray == NULL) {
        return NULL;
    }

    /* The JVM's own HMAC-SHA256: new SecretKeySpec(secret, alg), Mac.getInstance(alg). */
    jstring algorithm = (*env)->NewStringUTF(env, "HmacSHA256");
    jclass keyClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jclass macClass = keyClass != NULL ? (*env)->FindClass(env, "javax/crypto/Mac") : NULL;
    if (algorithm == NULL || macClass == NULL) {
        return NULL;
    }
    jobject keySpec = (*env)->NewObject(env, keyClass,
            (*env)->GetMethodID(env, keyClass, "<init>", "([BLjava/lang/String;)V"), secretArray, algorithm);
    if (keySpec == NULL) {
        return NULL;
    }
    jobject mac = (*env)->CallStaticObjectMethod(env, macClass,
            (*env)->GetStaticMethodID(env, macClass, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Mac;"), algorithm);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    (*env)->CallVoidMethod(env, mac, (*env)->GetMethodID(env, macClass, "init", "(Ljava/security/Key;)V"), keySpec);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    jbyteArray digestArray = (jbyteArray) (*env)->CallObjectMethod(env, mac,
            (*env)->GetMethodID(env, macClass, "doFinal", "([B)[B"), messageArray);
    if ((*env)->ExceptionCheck(env) || digestArray == NULL) {
        return NULL;
    }
    uint8_t digest[32];
    (*env)->GetByteArrayRegion(env, digestArray, 0, 32, (jbyte *) digest);

    static const char hex[] = "0123456789abcdef";
    char text[65];
    for (int i = 0; i < 32; i++) {
        text[i * 2] = hex[digest[i] >> 4];
        text[i * 2 + 1] = hex[digest[i] & 0x0f];
    }
    text[64] = '\0';
    return (*env)->NewStringUTF(env, text);
}
