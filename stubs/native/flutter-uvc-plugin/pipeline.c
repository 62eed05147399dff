/*
 * Stand-in for the native frame-pipeline library (libflutter-uvc-plugin): a plain in-process
 * pipeline graph. It keeps handle states, downstream links, distribute lists and frame callbacks,
 * and passes frames queued at a PipelineSource down the graph; it does no image processing.
 *
 * Handles are ids (never reused); an id that was destroyed or is 0 reads as state 0 (released)
 * and any other call on it returns -1. A new handle is 20 (ready), start makes it 30 (running),
 * stop 20 again. A frame passes a node only while that node runs. Calls into Java are made
 * without the lock held, on the thread that queued the frame.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define STATE_RELEASED 0
#define STATE_READY 20
#define STATE_RUNNING 30

typedef struct node {
	jlong id;
	int state;
	jlong next;			/* downstream pipeline (setPipeline), 0 for none */
	jlong *outs;		/* DistributePipeline's added pipelines */
	int n_outs;
	jobject callback;	/* FrameCallbackPipeline's IFrameCallback (global ref) */
	int callback_kind;	/* the frame type the callback asked for */
	jweak self;			/* VkPreviewPipeline: gets the frames through its own onFrame */
	int pts_calc;		/* PtsCalcPipeline */
	int enabled;
	float mvp[16];
	struct node *link;
} node_t;

typedef struct {
	void *data;
	jint length, width, height, kind, flags;
	jlong pts;
} frame_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static node_t *nodes;
static jlong last_id;

static node_t *find(jlong id) {
	node_t *n = nodes;
	while (n && n->id != id) n = n->link;
	return id ? n : NULL;
}

static jlong create(JNIEnv *env, jobject self, int pts_calc) {
	node_t *n = calloc(1, sizeof(node_t));
	n->state = STATE_READY;
	n->pts_calc = pts_calc;
	n->self = self ? (*env)->NewWeakGlobalRef(env, self) : NULL;
	pthread_mutex_lock(&lock);
	n->id = ++last_id;
	n->link = nodes;
	nodes = n;
	pthread_mutex_unlock(&lock);
	return n->id;
}

static void destroy(JNIEnv *env, jlong id) {
	pthread_mutex_lock(&lock);
	node_t **p = &nodes;
	while (*p && (*p)->id != id) p = &(*p)->link;
	node_t *n = id ? *p : NULL;
	if (n) {
		*p = n->link;
		if (n->callback) (*env)->DeleteGlobalRef(env, n->callback);
		if (n->self) (*env)->DeleteWeakGlobalRef(env, n->self);
		free(n->outs);
		free(n);
	}
	pthread_mutex_unlock(&lock);
}

static jint get_state(jlong id) {
	pthread_mutex_lock(&lock);
	node_t *n = find(id);
	const jint state = n ? n->state : STATE_RELEASED;
	pthread_mutex_unlock(&lock);
	return state;
}

static jint set_state(jlong id, int state) {
	pthread_mutex_lock(&lock);
	node_t *n = find(id);
	if (n) n->state = state;
	pthread_mutex_unlock(&lock);
	return n ? 0 : -1;
}

/* the native handle of a Java IPipeline is its mNativePtr field */
static jlong handle_of(JNIEnv *env, jobject pipeline) {
	if (!pipeline) return 0;
	jclass c = (*env)->GetObjectClass(env, pipeline);
	jfieldID f = (*env)->GetFieldID(env, c, "mNativePtr", "J");
	(*env)->DeleteLocalRef(env, c);
	return (*env)->GetLongField(env, pipeline, f);
}

static jint set_pipeline(JNIEnv *env, jlong id, jobject pipeline) {
	const jlong next = handle_of(env, pipeline);
	pthread_mutex_lock(&lock);
	node_t *n = find(id);
	if (n) n->next = next;
	pthread_mutex_unlock(&lock);
	return n ? 0 : -1;
}

static void call_on_frame(JNIEnv *env, jobject target, const frame_t *f) {
	jclass c = (*env)->GetObjectClass(env, target);
	jmethodID m = (*env)->GetMethodID(env, c, "onFrame", "(Ljava/nio/ByteBuffer;IIJII)V");
	jobject buf = (*env)->NewDirectByteBuffer(env, f->data, f->length);
	(*env)->CallVoidMethod(env, target, m, buf, f->width, f->height, f->pts, f->kind, f->flags);
	(*env)->DeleteLocalRef(env, buf);
	(*env)->DeleteLocalRef(env, c);
}

/* hands a frame to node id: its callback, its own onFrame, then its downstream pipelines */
static void pass(JNIEnv *env, jlong id, frame_t f) {
	pthread_mutex_lock(&lock);
	node_t *n = find(id);
	if (!n || n->state != STATE_RUNNING) {
		pthread_mutex_unlock(&lock);
		return;
	}
	if (n->pts_calc && n->enabled) {
		struct timespec ts;
		clock_gettime(CLOCK_MONOTONIC, &ts);
		f.pts = (jlong) ts.tv_sec * 1000000 + ts.tv_nsec / 1000;
	}
	jobject cb = n->callback && n->callback_kind == f.kind ? (*env)->NewLocalRef(env, n->callback) : NULL;
	jobject self = n->self ? (*env)->NewLocalRef(env, n->self) : NULL;
	const int count = n->n_outs + 1;
	jlong *to = malloc(count * sizeof(jlong));
	to[0] = n->next;
	if (n->n_outs) memcpy(to + 1, n->outs, n->n_outs * sizeof(jlong));
	pthread_mutex_unlock(&lock);

	if (cb) {
		call_on_frame(env, cb, &f);
		(*env)->DeleteLocalRef(env, cb);
	}
	if (self) {
		if (!(*env)->ExceptionCheck(env)) call_on_frame(env, self, &f);
		(*env)->DeleteLocalRef(env, self);
	}
	/* a Java exception stops the frame and surfaces at the queueFrame caller */
	for (int i = 0; i < count && !(*env)->ExceptionCheck(env); i++) {
		if (to[i]) pass(env, to[i], f);
	}
	free(to);
}

#define JNI(cls, name) JNIEXPORT jint JNICALL Java_##cls##_##name

/* the methods every pipeline class has */
#define COMMON(cls) \
JNIEXPORT void JNICALL Java_##cls##_nativeDestroy(JNIEnv *env, jobject thiz, jlong id) { \
	destroy(env, id); } \
JNI(cls, nativeGetState)(JNIEnv *env, jobject thiz, jlong id) { return get_state(id); } \
JNI(cls, nativeSetPipeline)(JNIEnv *env, jobject thiz, jlong id, jobject pipeline) { \
	return set_pipeline(env, id, pipeline); }
#define START_STOP(cls) \
JNI(cls, nativeStart)(JNIEnv *env, jclass c, jlong id) { return set_state(id, STATE_RUNNING); } \
JNI(cls, nativeStop)(JNIEnv *env, jclass c, jlong id) { return set_state(id, STATE_READY); }

/* BufferedPipeline: frames pass straight on (no pool of its own) */
COMMON(com_serenegiant_pipeline_BufferedPipeline)
START_STOP(com_serenegiant_pipeline_BufferedPipeline)
JNIEXPORT jlong JNICALL Java_com_serenegiant_pipeline_BufferedPipeline_nativeCreate(
	JNIEnv *env, jobject thiz, jint pool_sz, jint max_num, jint frame_sz) {
	return create(env, NULL, 0);
}

/* ConvertPipeline: frames pass on unconverted */
COMMON(com_serenegiant_pipeline_ConvertPipeline)
START_STOP(com_serenegiant_pipeline_ConvertPipeline)
JNIEXPORT jlong JNICALL Java_com_serenegiant_pipeline_ConvertPipeline_nativeCreate(
	JNIEnv *env, jobject thiz, jint frame_type) {
	return create(env, NULL, 0);
}

/* DistributePipeline: frames go to the downstream pipeline and to each added one */
COMMON(com_serenegiant_pipeline_DistributePipeline)
START_STOP(com_serenegiant_pipeline_DistributePipeline)
JNIEXPORT jlong JNICALL Java_com_serenegiant_pipeline_DistributePipeline_nativeCreate(
	JNIEnv *env, jobject thiz) {
	return create(env, NULL, 0);
}

JNI(com_serenegiant_pipeline_DistributePipeline, nativeAddPipeline)(
	JNIEnv *env, jobject thiz, jlong id, jobject pipeline) {
	const jlong out = handle_of(env, pipeline);
	pthread_mutex_lock(&lock);
	node_t *n = find(id);
	if (n) {
		n->outs = realloc(n->outs, (n->n_outs + 1) * sizeof(jlong));
		n->outs[n->n_outs++] = out;
	}
	pthread_mutex_unlock(&lock);
	return n ? 0 : -1;
}

JNI(com_serenegiant_pipeline_DistributePipeline, nativeRemovePipeline)(
	JNIEnv *env, jobject thiz, jlong id, jobject pipeline) {
	const jlong out = handle_of(env, pipeline);
	pthread_mutex_lock(&lock);
	node_t *n = find(id);
	for (int i = 0; n && i < n->n_outs; i++) {
		if (n->outs[i] == out) {
			memmove(n->outs + i, n->outs + i + 1, (n->n_outs - i - 1) * sizeof(jlong));
			n->n_outs--;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return n ? 0 : -1;
}

JNI(com_serenegiant_pipeline_DistributePipeline, nativeGetCounts)(JNIEnv *env, jclass c, jlong id) {
	pthread_mutex_lock(&lock);
	node_t *n = find(id);
	const jint count = n ? n->n_outs : -1;
	pthread_mutex_unlock(&lock);
	return count;
}

/* FrameCallbackPipeline: frames of the callback's frame type go to its IFrameCallback */
COMMON(com_serenegiant_pipeline_FrameCallbackPipeline)
START_STOP(com_serenegiant_pipeline_FrameCallbackPipeline)
JNIEXPORT jlong JNICALL Java_com_serenegiant_pipeline_FrameCallbackPipeline_nativeCreateDefault(
	JNIEnv *env, jobject thiz) {
	return create(env, NULL, 0);
}

JNIEXPORT jlong JNICALL Java_com_serenegiant_pipeline_FrameCallbackPipeline_nativeCreate(
	JNIEnv *env, jobject thiz, jint pool_sz, jint max_num) {
	return create(env, NULL, 0);
}

JNIEXPORT jlong JNICALL Java_com_serenegiant_pipeline_FrameCallbackPipeline_nativeCreateSanitary(
	JNIEnv *env, jobject thiz, jint src_type) {
	return create(env, NULL, 0);
}

JNI(com_serenegiant_pipeline_FrameCallbackPipeline, nativeSetFrameCallback)(
	JNIEnv *env, jclass c, jlong id, jobject callback, jint kind) {
	pthread_mutex_lock(&lock);
	node_t *n = find(id);
	if (n) {
		if (n->callback) (*env)->DeleteGlobalRef(env, n->callback);
		n->callback = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
		n->callback_kind = kind;
	}
	pthread_mutex_unlock(&lock);
	return n ? 0 : -1;
}

/* VkPreviewPipeline: frames go to the Java object's own onFrame, which decodes them */
COMMON(com_serenegiant_pipeline_VkPreviewPipeline)
START_STOP(com_serenegiant_pipeline_VkPreviewPipeline)
JNIEXPORT jlong JNICALL Java_com_serenegiant_pipeline_VkPreviewPipeline_nativeCreate(
	JNIEnv *env, jobject thiz, jboolean zoom_mode) {
	return create(env, thiz, 0);
}

JNI(com_serenegiant_pipeline_VkPreviewPipeline, nativeSetPreviewSurface)(
	JNIEnv *env, jclass c, jlong id, jobject surface) {
	return get_state(id) ? 0 : -1;
}

JNI(com_serenegiant_pipeline_VkPreviewPipeline, nativeSetMvpMatrix)(
	JNIEnv *env, jclass c, jlong id, jfloatArray mat, jint offset) {
	pthread_mutex_lock(&lock);
	node_t *n = find(id);
	if (n) (*env)->GetFloatArrayRegion(env, mat, offset, 16, n->mvp);
	pthread_mutex_unlock(&lock);
	return n ? 0 : -1;
}

JNI(com_serenegiant_pipeline_VkPreviewPipeline, nativeSetMaxFps)(
	JNIEnv *env, jclass c, jlong id, jint max_fps) {
	return get_state(id) ? 0 : -1;
}

/* PtsCalcPipeline: while enabled, a passing frame's pts becomes the monotonic clock in us */
COMMON(com_serenegiant_usb_uvc_PtsCalcPipeline)
START_STOP(com_serenegiant_usb_uvc_PtsCalcPipeline)
JNIEXPORT jlong JNICALL Java_com_serenegiant_usb_uvc_PtsCalcPipeline_nativeCreate(
	JNIEnv *env, jobject thiz) {
	return create(env, NULL, 1);
}

JNI(com_serenegiant_usb_uvc_PtsCalcPipeline, nativeSetEnable)(
	JNIEnv *env, jclass c, jlong id, jboolean enable) {
	pthread_mutex_lock(&lock);
	node_t *n = find(id);
	if (n) n->enabled = enable;
	pthread_mutex_unlock(&lock);
	return n ? 0 : -1;
}

/* PipelineSource: runs from creation until destroyed; queued frames enter the graph here */
COMMON(com_serenegiant_pipeline_PipelineSource)
JNIEXPORT jlong JNICALL Java_com_serenegiant_pipeline_PipelineSource_nativeCreate(
	JNIEnv *env, jobject thiz) {
	const jlong id = create(env, NULL, 0);
	set_state(id, STATE_RUNNING);
	return id;
}

JNI(com_serenegiant_pipeline_PipelineSource, nativeQueueFrame)(JNIEnv *env, jobject thiz,
	jlong id, jobject buffer, jint length, jint kind, jlong pts, jint flags) {
	void *src = (*env)->GetDirectBufferAddress(env, buffer);
	if (!get_state(id) || !src || length <= 0 || length > (*env)->GetDirectBufferCapacity(env, buffer)) {
		return -1;
	}
	/* each frame gets its own copy, so the caller may reuse its buffer right away */
	frame_t f = { malloc(length), length, 0, 0, kind, flags, pts };
	memcpy(f.data, src, length);
	pass(env, id, f);
	free(f.data);
	return 0;
}
