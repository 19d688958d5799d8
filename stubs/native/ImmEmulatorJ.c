/* Stand-in for the UHL haptics native library (ImmEmulatorJ): one device; prints each effect played. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_com_dortara_uhl_internal_ImmVibe_Initialize2(JNIEnv *env, jobject self, jobject context) {
}

JNIEXPORT jint JNICALL
Java_com_dortara_uhl_internal_ImmVibe_GetDeviceCount(JNIEnv *env, jobject self) {
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_dortara_uhl_internal_ImmVibe_OpenDevice2(JNIEnv *env, jobject self, jint index) {
    return index == 0 ? 1 : -1;
}

JNIEXPORT void JNICALL
Java_com_dortara_uhl_internal_ImmVibe_CloseDevice2(JNIEnv *env, jobject self, jint handle) {
}

JNIEXPORT jint JNICALL
Java_com_dortara_uhl_internal_ImmVibe_PlayIVTEffect(JNIEnv *env, jobject self, jint handle, jbyteArray data, jint size) {
    if (handle != 1 || data == NULL) return -1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    printf("ImmEmulatorJ: device %d plays effect \"", handle);
    for (jint i = 0; i < size; i++) putchar(bytes[i] >= 32 && bytes[i] < 127 ? bytes[i] : '.');
    printf("\"\n");
    fflush(stdout);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return 0;
}
