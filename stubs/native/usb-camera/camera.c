/*
 * Stand-in for the native USB camera library (libusb-camera): a plain camera device behind the
 * handles of I360Pipeline, UPCPipeline and PTPController. It connects over a file descriptor,
 * reports a fixed list of sizes in SizeUtils' JSON form while connected, accepts only sizes from
 * that list and gives no frames. The descriptor dump reads the bytes behind the file descriptor.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <fcntl.h>
#include <unistd.h>

#include "descriptor.h"

/* native states as the Java side reads them: below 20 is released */
#define STATE_READY 20
#define STATE_STREAMING 30

typedef struct {
	int state;
	int fd;			/* -1 while not connected */
	int type, width, height;	/* chosen stream, width 0 while none */
	float fps;
	jobject pipeline;	/* global reference, or NULL */
} camera_t;

/* frame type values of RawFrameType */
#define YUYV 0x10005
#define MJPEG 0x7
#define H264 0x14
#define VP8 0x17
#define H265 0x19
#define MAX_RATES 3

static const struct {
	int type, width, height;
	float fps[MAX_RATES];	/* descending, 0 ends the list */
} SIZES[] = {
	{ YUYV, 640, 480, { 30, 15 } },
	{ YUYV, 1280, 720, { 10, 5 } },
	{ MJPEG, 640, 480, { 30, 15 } },
	{ MJPEG, 1280, 720, { 30, 15 } },
	{ MJPEG, 1920, 1080, { 60, 30 } },
	{ H264, 1280, 720, { 30 } },
	{ H264, 1920, 1080, { 60, 30 } },
	{ H265, 1920, 1080, { 60, 30 } },
	{ VP8, 1920, 1080, { 60, 30 } },
};
#define NUM_SIZES ((int)(sizeof(SIZES) / sizeof(SIZES[0])))

#define CAM(id) ((camera_t *)(intptr_t)(id))

static jlong camera_create(void) {
	camera_t *cam = calloc(1, sizeof(camera_t));
	if (!cam) return 0;
	cam->state = STATE_READY;
	cam->fd = -1;
	return (jlong)(intptr_t)cam;
}

static void camera_destroy(JNIEnv *env, jlong id) {
	camera_t *cam = CAM(id);
	if (!cam) return;
	if (cam->pipeline) (*env)->DeleteGlobalRef(env, cam->pipeline);
	free(cam);
}

/* the file descriptor must be open; the camera does not own it */
static jint camera_connect(jlong id, jint fd) {
	camera_t *cam = CAM(id);
	if (!cam) return -1;
	if ((fd < 0) || (fcntl(fd, F_GETFD) == -1)) return -2;
	cam->fd = fd;
	return 0;
}

static jint camera_disconnect(jlong id) {
	camera_t *cam = CAM(id);
	if (!cam) return -1;
	cam->fd = -1;
	cam->width = 0;
	cam->state = STATE_READY;
	return 0;
}

/* a stream needs a connection; without a chosen size the first listed one is used */
static jint camera_start(jlong id) {
	camera_t *cam = CAM(id);
	if (!cam) return -1;
	if (cam->fd < 0) return -2;
	if (!cam->width) {
		cam->type = SIZES[0].type;
		cam->width = SIZES[0].width;
		cam->height = SIZES[0].height;
		cam->fps = SIZES[0].fps[0];
	}
	cam->state = STATE_STREAMING;
	return 0;
}

static jint camera_stop(jlong id) {
	camera_t *cam = CAM(id);
	if (!cam) return -1;
	cam->state = STATE_READY;
	return 0;
}

/* accepts a listed size with a frame rate in min..max (the highest such rate is used) */
static jint camera_set_size(jlong id, jint type, jint width, jint height, jfloat min_fps, jfloat max_fps) {
	camera_t *cam = CAM(id);
	if (!cam) return -1;
	if (cam->fd < 0) return -2;
	for (int i = 0; i < NUM_SIZES; i++) {
		if ((SIZES[i].type != type) || (SIZES[i].width != width) || (SIZES[i].height != height)) continue;
		for (int j = 0; (j < MAX_RATES) && (SIZES[i].fps[j] > 0); j++) {
			const float fps = SIZES[i].fps[j];
			if ((fps >= min_fps) && (fps <= max_fps)) {
				cam->type = type;
				cam->width = width;
				cam->height = height;
				cam->fps = fps;
				return 0;
			}
		}
		return -4;
	}
	return -3;
}

/* one size as a JSON object, the rates given by count */
static int size_json(char *buf, size_t len, int type, int width, int height, const float *fps, int count) {
	int n = snprintf(buf, len, "{\"type\":%d,\"width\":%d,\"height\":%d,\"fps\":[", type, width, height);
	for (int j = 0; j < count; j++) {
		n += snprintf(buf + n, len - n, "%s%g", j ? "," : "", fps[j]);
	}
	return n + snprintf(buf + n, len - n, "]}");
}

/* the sizes of the connected device: none while not connected */
static jstring camera_sizes(JNIEnv *env, jlong id) {
	char buf[2048];
	int n = 0;
	if (!CAM(id) || (CAM(id)->fd < 0)) return NULL;
	buf[n++] = '[';
	for (int i = 0; i < NUM_SIZES; i++) {
		int count = 0;
		while ((count < MAX_RATES) && (SIZES[i].fps[count] > 0)) count++;
		if (i) buf[n++] = ',';
		n += size_json(buf + n, sizeof(buf) - n - 2, SIZES[i].type, SIZES[i].width, SIZES[i].height, SIZES[i].fps, count);
	}
	buf[n++] = ']';
	buf[n] = 0;
	return (*env)->NewStringUTF(env, buf);
}

static jstring camera_current_stream(JNIEnv *env, jlong id) {
	char buf[256];
	camera_t *cam = CAM(id);
	if (!cam || !cam->width) return NULL;
	size_json(buf, sizeof(buf), cam->type, cam->width, cam->height, &cam->fps, 1);
	return (*env)->NewStringUTF(env, buf);
}

/* reads what the file descriptor gives from its start and writes it as a descriptor dump */
static jint camera_output_descriptor(JNIEnv *env, jint vid, jint pid, jint fd, jstring path) {
	unsigned char *bytes = NULL;
	size_t len = 0, cap = 0;
	ssize_t n = 0;
	if ((fd < 0) || !path) return -1;
	lseek(fd, 0, SEEK_SET);
	do {
		if (len == cap) {
			cap = cap ? cap * 2 : 4096;
			bytes = realloc(bytes, cap);
		}
		n = read(fd, bytes + len, cap - len);
		if (n > 0) len += n;
	} while (n > 0);
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *out = fopen(name, "w");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (!out) {
		free(bytes);
		return -2;
	}
	fprintf(out, "vendor 0x%04x product 0x%04x, %zu descriptor bytes\n", vid & 0xffff, pid & 0xffff, len);
	write_descriptors(out, bytes, len);
	fclose(out);
	free(bytes);
	return 0;
}

/* the JNI methods that the three classes share */
#define CAMERA_JNI(cls) \
JNIEXPORT jlong JNICALL Java_com_serenegiant_usb_##cls##_nativeCreate(JNIEnv *env, jobject thiz) { \
	return camera_create(); } \
JNIEXPORT void JNICALL Java_com_serenegiant_usb_##cls##_nativeDestroy(JNIEnv *env, jobject thiz, jlong id) { \
	camera_destroy(env, id); } \
JNIEXPORT jint JNICALL Java_com_serenegiant_usb_##cls##_nativeConnect(JNIEnv *env, jclass clazz, jlong id, jint fd) { \
	return camera_connect(id, fd); } \
JNIEXPORT jint JNICALL Java_com_serenegiant_usb_##cls##_nativeDisconnect(JNIEnv *env, jclass clazz, jlong id) { \
	return camera_disconnect(id); } \
JNIEXPORT jint JNICALL Java_com_serenegiant_usb_##cls##_nativeStartStream(JNIEnv *env, jclass clazz, jlong id) { \
	return camera_start(id); } \
JNIEXPORT jint JNICALL Java_com_serenegiant_usb_##cls##_nativeStopStream(JNIEnv *env, jclass clazz, jlong id) { \
	return camera_stop(id); } \
JNIEXPORT jint JNICALL Java_com_serenegiant_usb_##cls##_nativeOutputDescriptor(JNIEnv *env, jclass clazz, \
		jlong id, jint vid, jint pid, jint fd, jstring path) { \
	return CAM(id) ? camera_output_descriptor(env, vid, pid, fd, path) : -1; }

CAMERA_JNI(i360_I360Pipeline)
CAMERA_JNI(upc_UPCPipeline)
CAMERA_JNI(ptp_PTPController)

#define SIZE_JNI(cls) \
JNIEXPORT jstring JNICALL Java_com_serenegiant_usb_##cls##_nativeGetSupportedSize(JNIEnv *env, jclass clazz, jlong id) { \
	return camera_sizes(env, id); } \
JNIEXPORT jint JNICALL Java_com_serenegiant_usb_##cls##_nativeSetVideoSize(JNIEnv *env, jclass clazz, jlong id, \
		jint type, jint width, jint height, jfloat min_fps, jfloat max_fps, jfloat bandwidth_factor) { \
	return camera_set_size(id, type, width, height, min_fps, max_fps); }

SIZE_JNI(i360_I360Pipeline)
SIZE_JNI(upc_UPCPipeline)

JNIEXPORT jstring JNICALL Java_com_serenegiant_usb_i360_I360Pipeline_nativeGetCurrentStream(JNIEnv *env, jclass clazz, jlong id) {
	return camera_current_stream(env, id);
}

JNIEXPORT jint JNICALL Java_com_serenegiant_usb_i360_I360Pipeline_nativeGetState(JNIEnv *env, jclass clazz, jlong id) {
	return CAM(id) ? CAM(id)->state : 0;
}

/* keeps the downstream pipeline; the camera gives no frames to pass on */
JNIEXPORT jint JNICALL Java_com_serenegiant_usb_i360_I360Pipeline_nativeSetPipeline(JNIEnv *env, jclass clazz, jlong id, jobject pipeline) {
	camera_t *cam = CAM(id);
	if (!cam) return -1;
	if (cam->pipeline) (*env)->DeleteGlobalRef(env, cam->pipeline);
	cam->pipeline = pipeline ? (*env)->NewGlobalRef(env, pipeline) : NULL;
	return 0;
}
