/*
 * Stand-in for the native USB descriptor parser of libusb-camera: walks the descriptors by their
 * bLength / bDescriptorType header and writes each as a line of text (Utils.nativeTestParse and
 * the cameras' descriptor dump).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#include "descriptor.h"

static const char *type_name(const int type) {
	switch (type) {
	case 0x01: return "DEVICE";
	case 0x02: return "CONFIGURATION";
	case 0x04: return "INTERFACE";
	case 0x05: return "ENDPOINT";
	case 0x0b: return "INTERFACE_ASSOCIATION";
	case 0x24: return "CS_INTERFACE";
	case 0x25: return "CS_ENDPOINT";
	default: return "OTHER";
	}
}

void write_descriptors(FILE *out, const unsigned char *bytes, size_t len) {
	size_t pos = 0;
	while (pos < len) {
		const size_t dlen = bytes[pos];
		if ((dlen < 2) || (pos + dlen > len)) {
			/* a header that does not fit ends the walk */
			fprintf(out, "invalid descriptor at %zu, %zu bytes left\n", pos, len - pos);
			return;
		}
		fprintf(out, "%s (0x%02x) length %zu:", type_name(bytes[pos + 1]), bytes[pos + 1], dlen);
		for (size_t i = 0; i < dlen; i++) {
			fprintf(out, " %02x", bytes[pos + i]);
		}
		fputc('\n', out);
		pos += dlen;
	}
}

/* the buffer may be direct or a heap buffer with an array */
JNIEXPORT jint JNICALL Java_com_serenegiant_usb_uvc_Utils_nativeTestParse(JNIEnv *env, jclass clazz,
		jobject buffer, jint offset, jint length, jstring path) {

	const jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
	unsigned char *bytes = (*env)->GetDirectBufferAddress(env, buffer);
	jbyteArray array = NULL;
	if ((offset < 0) || (length < 0)) return -1;
	if (!bytes) {
		jclass cls = (*env)->GetObjectClass(env, buffer);
		array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, cls, "array", "()[B"));
		if ((*env)->ExceptionCheck(env)) return -1;
		offset += (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
		if (offset + length > (*env)->GetArrayLength(env, array)) return -1;
		bytes = malloc(length ? length : 1);
		(*env)->GetByteArrayRegion(env, array, offset, length, (jbyte *)bytes);
	} else if (offset + length > capacity) {
		return -1;
	} else {
		bytes += offset;
	}
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *out = fopen(name, "w");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (out) {
		write_descriptors(out, bytes, length);
		fclose(out);
	}
	if (array) free(bytes);
	return out ? 0 : -2;
}

/* the parser keeps no state, so there is nothing to set up */
JNIEXPORT void JNICALL Java_com_serenegiant_usb_uvc_Utils_nativeStaticInit(JNIEnv *env, jclass clazz) {
}
