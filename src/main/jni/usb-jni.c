#include <jni.h>

/*
 * GrayToColor.convert: gray byte grayOffset+i becomes the colour bytes R,G,B,A at
 * pixelsOffset+4*i, with R=G=B=gray and A=255, for i from offset to offset+size-1.
 * Both buffers are reached through their array().
 */
static jbyteArray array(JNIEnv *env, jobject buffer)
{
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buffer), "array", "()[B");
	return (jbyteArray) (*env)->CallObjectMethod(env, buffer, method);
}

JNIEXPORT void JNICALL Java_com_example_usbstream_GrayToColor_convert(JNIEnv *env, jobject obj,
		jobject gray, jint grayOffset, jobject pixels, jint pixelsOffset, jint size, jint offset)
{
	jbyteArray grayArray = array(env, gray);
	jbyteArray pixelsArray = array(env, pixels);
	if (grayArray == NULL || pixelsArray == NULL)
		return;
	unsigned char *src = (*env)->GetPrimitiveArrayCritical(env, grayArray, NULL);
	unsigned char *dst = (*env)->GetPrimitiveArrayCritical(env, pixelsArray, NULL);
	for (int i = offset; i < offset + size; i++) {
		unsigned char *px = dst + pixelsOffset + 4 * i;
		px[0] = px[1] = px[2] = src[grayOffset + i];
		px[3] = 255;
	}
	(*env)->ReleasePrimitiveArrayCritical(env, pixelsArray, dst, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, grayArray, src, JNI_ABORT);
}
