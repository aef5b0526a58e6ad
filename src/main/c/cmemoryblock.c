/* The native half of com.hp.eos.android.jni.CMemoryBlock: a block of C memory that holds bytes
 * outside the Java heap. Each block keeps its size in a header before the data, so that a read
 * stops at its end. */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>

typedef struct {
    jint size;
} header;

static header *head(jlong point) {
    return (header *) (intptr_t) point;
}

static jbyte *data(jlong point) {
    return (jbyte *) (head(point) + 1);
}

JNIEXPORT jlong JNICALL Java_com_hp_eos_android_jni_CMemoryBlock_malloc(JNIEnv *env, jclass cls, jint size) {
    header *h;
    if (size < 0) {
        return 0;
    }
    h = malloc(sizeof(header) + (size_t) size);
    if (h == NULL) {
        return 0;
    }
    h->size = size;
    return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_com_hp_eos_android_jni_CMemoryBlock_free(JNIEnv *env, jclass cls, jlong point) {
    free(head(point));
}

/* Copies len bytes of buff from start to the block at location; returns how many were copied. */
JNIEXPORT jint JNICALL Java_com_hp_eos_android_jni_CMemoryBlock_write(JNIEnv *env, jclass cls, jlong point,
        jint location, jbyteArray buff, jint start, jint len) {
    jint room = head(point)->size - location;
    if (len > room) {
        len = room;
    }
    if (len <= 0) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, buff, start, len, data(point) + location);
    return len;
}

/* Fills buff from the block at location; returns how many bytes were read, -1 at the end. */
JNIEXPORT jint JNICALL Java_com_hp_eos_android_jni_CMemoryBlock_read(JNIEnv *env, jclass cls, jlong point,
        jint location, jbyteArray buff) {
    jint len = (*env)->GetArrayLength(env, buff);
    jint left = head(point)->size - location;
    if (left <= 0) {
        return -1;
    }
    if (len > left) {
        len = left;
    }
    (*env)->SetByteArrayRegion(env, buff, 0, len, data(point) + location);
    return len;
}
