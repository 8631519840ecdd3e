/* Stand-in for the media SDK's librtmp_jni.so (the RTMP client behind RtmpSocketJNI; the SDK's own
 * library is Android-only and needs its signalling server). It is the RTMP connection plus an
 * in-process signalling server: _setup publishes the socket under its stream id (the URL without
 * "rtmp://" and without a port), commands go to the socket published under the params' to_stream_id
 * as event 1 (info = "signal_type", command, then the params' pairs), a call or invite to a stream id
 * nobody holds is answered OFFLINE, and sent packets are counted for the bandwidth and fps getters.
 * Events are posted by calling the object's postEventFromNative on the calling thread (RtmpSocketJNI
 * hands them to its own pool, so nothing here waits on Java). */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <stdint.h>
#include <stdio.h>

/* codes of RtmpSocketEventListener */
#define EV_ERROR 0
#define EV_LCS 1
#define EV_PUBLISHED 5
#define ERR_CONNECT -1
#define ERR_PUBLISH -2

typedef struct sock {
	struct sock *next;
	jobject obj;        /* global ref while published */
	char *stream_id;    /* NULL until published */
	int log_level;
	long long bytes, first_bytes, first_ts, last_ts, packets;
	long long frames, first_vts, last_vts;
	int width, height, sample_rate;
	double fps, video_bitrate, audio_bitrate;
} sock_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static sock_t *published = NULL;   /* the server's registry */

static jfieldID ctx_field(JNIEnv *env, jobject obj) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID f = (*env)->GetFieldID(env, cls, "mNativeContext", "J");
	(*env)->DeleteLocalRef(env, cls);
	return f;
}

/* call with lock held */
static sock_t *ctx_of(JNIEnv *env, jobject obj) {
	return (sock_t *)(intptr_t)(*env)->GetLongField(env, obj, ctx_field(env, obj));
}

/* call with lock held */
static sock_t *find(const char *id) {
	for (sock_t *s = published; s; s = s->next)
		if (strcmp(s->stream_id, id) == 0) return s;
	return NULL;
}

/* call with lock held */
static void unpublish(JNIEnv *env, sock_t *s) {
	if (!s->stream_id) return;
	for (sock_t **p = &published; *p; p = &(*p)->next)
		if (*p == s) { *p = s->next; break; }
	(*env)->DeleteGlobalRef(env, s->obj);
	free(s->stream_id);
	s->obj = NULL;
	s->stream_id = NULL;
}

/* URL or stream URL without "rtmp://" (if present) and without the first ":<digits>", as
 * BidirectRtmpMessage.setToStreamId strips it. Caller frees. */
static char *stream_id_of(const char *url) {
	if (strncmp(url, "rtmp://", 7) == 0) url += 7;
	char *id = strdup(url);
	for (char *c = id; *c; c++) {
		if (c[0] == ':' && isdigit((unsigned char)c[1])) {
			char *e = c + 1;
			while (isdigit((unsigned char)*e)) e++;
			memmove(c, e, strlen(e) + 1);
			break;
		}
	}
	return id;
}

static void post(JNIEnv *env, jobject obj, int type, int status, jobjectArray info) {
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, "postEventFromNative", "(II[Ljava/lang/String;)V");
	(*env)->DeleteLocalRef(env, cls);
	if (m) (*env)->CallVoidMethod(env, obj, m, type, status, info);
	/* a released target (its pool shut down) cannot take events; that is not the sender's error */
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static jobjectArray strings(JNIEnv *env, const char **v, int n) {
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jobjectArray a = (*env)->NewObjectArray(env, n, sc, NULL);
	for (int i = 0; i < n; i++) {
		jstring s = (*env)->NewStringUTF(env, v[i]);
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	(*env)->DeleteLocalRef(env, sc);
	return a;
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_rtmpsocket_jni_RtmpSocketJNI__1native_1init(JNIEnv *env, jobject obj) {
	sock_t *s = calloc(1, sizeof(sock_t));
	pthread_mutex_lock(&lock);
	(*env)->SetLongField(env, obj, ctx_field(env, obj), (jlong)(intptr_t)s);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_rtmpsocket_jni_RtmpSocketJNI__1setLogLevel(JNIEnv *env, jobject obj, jint level) {
	pthread_mutex_lock(&lock);
	sock_t *s = ctx_of(env, obj);
	if (s) s->log_level = level;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_rtmpsocket_jni_RtmpSocketJNI__1setup(JNIEnv *env, jobject obj, jstring jurl,
		jboolean hw, jboolean sw) {
	const char *url = jurl ? (*env)->GetStringUTFChars(env, jurl, NULL) : NULL;
	int result = ERR_CONNECT;
	if (url && strncmp(url, "rtmp://", 7) == 0 && url[7]) {
		char *id = stream_id_of(url);
		pthread_mutex_lock(&lock);
		sock_t *s = ctx_of(env, obj);
		if (!s) {
			s = calloc(1, sizeof(sock_t));
			(*env)->SetLongField(env, obj, ctx_field(env, obj), (jlong)(intptr_t)s);
		}
		unpublish(env, s);
		if (find(id)) {
			free(id);
			result = ERR_PUBLISH;
		} else {
			int level = s->log_level;
			memset(s, 0, sizeof(*s));
			s->log_level = level;
			s->obj = (*env)->NewGlobalRef(env, obj);
			s->stream_id = id;
			s->next = published;
			published = s;
			result = 0;
		}
		pthread_mutex_unlock(&lock);
	}
	if (url) (*env)->ReleaseStringUTFChars(env, jurl, url);
	if (result == 0) post(env, obj, EV_PUBLISHED, 0, NULL);
	else post(env, obj, EV_ERROR, result, NULL);
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_rtmpsocket_jni_RtmpSocketJNI__1release(JNIEnv *env, jobject obj) {
	pthread_mutex_lock(&lock);
	sock_t *s = ctx_of(env, obj);
	if (s) {
		unpublish(env, s);
		free(s);
		(*env)->SetLongField(env, obj, ctx_field(env, obj), 0);
	}
	pthread_mutex_unlock(&lock);
}

/* value of key in a flat key, value array, or NULL; caller frees */
static char *param(JNIEnv *env, jobjectArray params, int n, const char *key) {
	char *found = NULL;
	for (int i = 0; i + 1 < n && !found; i += 2) {
		jstring k = (*env)->GetObjectArrayElement(env, params, i);
		if (!k) continue;
		const char *kc = (*env)->GetStringUTFChars(env, k, NULL);
		if (strcmp(kc, key) == 0) {
			jstring v = (*env)->GetObjectArrayElement(env, params, i + 1);
			if (v) {
				const char *vc = (*env)->GetStringUTFChars(env, v, NULL);
				found = strdup(vc);
				(*env)->ReleaseStringUTFChars(env, v, vc);
				(*env)->DeleteLocalRef(env, v);
			}
		}
		(*env)->ReleaseStringUTFChars(env, k, kc);
		(*env)->DeleteLocalRef(env, k);
	}
	return found;
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_rtmpsocket_jni_RtmpSocketJNI__1sendRtmpCommand(JNIEnv *env, jobject obj,
		jstring jcmd, jobjectArray params, jint len) {
	int n = params ? (*env)->GetArrayLength(env, params) : 0;
	if (len < n) n = len;
	char *to = param(env, params, n, "to_stream_id");
	if (!to || !*to) {   /* no target (the heartbeat's ping): accepted, goes nowhere */
		free(to);
		return;
	}
	char *to_id = stream_id_of(to);
	jobject target = NULL;
	pthread_mutex_lock(&lock);
	sock_t *t = find(to_id);
	if (t) target = (*env)->NewGlobalRef(env, t->obj);
	pthread_mutex_unlock(&lock);

	const char *cmd = (*env)->GetStringUTFChars(env, jcmd, NULL);
	if (target) {
		jclass sc = (*env)->FindClass(env, "java/lang/String");
		jobjectArray info = (*env)->NewObjectArray(env, n + 2, sc, NULL);
		jstring st = (*env)->NewStringUTF(env, "signal_type");
		(*env)->SetObjectArrayElement(env, info, 0, st);
		(*env)->SetObjectArrayElement(env, info, 1, jcmd);
		for (int i = 0; i < n; i++) {
			jobject e = (*env)->GetObjectArrayElement(env, params, i);
			(*env)->SetObjectArrayElement(env, info, i + 2, e);
			(*env)->DeleteLocalRef(env, e);
		}
		post(env, target, EV_LCS, 0, info);
		(*env)->DeleteLocalRef(env, info);
		(*env)->DeleteLocalRef(env, st);
		(*env)->DeleteLocalRef(env, sc);
		(*env)->DeleteGlobalRef(env, target);
	} else if (strcmp(cmd, "call") == 0 || strcmp(cmd, "invite") == 0) {
		/* the server answers for a callee that is not there */
		char res[16];
		char *from = param(env, params, n, "from_stream_id");
		char *from_user = param(env, params, n, "from_id");
		char *to_user = param(env, params, n, "to_id");
		snprintf(res, sizeof res, "%s_res", cmd);
		const char *v[] = { "signal_type", res, "version", "LCS/1.0", "from_stream_id", to_id,
			"to_stream_id", from ? from : "", "from_id", to_user ? to_user : "",
			"to_id", from_user ? from_user : "", "code", "OFFLINE" };
		jobjectArray info = strings(env, v, 14);
		post(env, obj, EV_LCS, 0, info);
		(*env)->DeleteLocalRef(env, info);
		free(from); free(from_user); free(to_user);
	}
	(*env)->ReleaseStringUTFChars(env, jcmd, cmd);
	free(to_id);
	free(to);
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_rtmpsocket_jni_RtmpSocketJNI__1sendRtmpPacket(JNIEnv *env, jobject obj,
		jbyteArray buf, jint len, jlong ts, jint type) {
	pthread_mutex_lock(&lock);
	sock_t *s = ctx_of(env, obj);
	if (s) {
		if (s->packets++ == 0) { s->first_ts = s->last_ts = ts; s->first_bytes = len; }
		if (ts > s->last_ts) s->last_ts = ts;
		s->bytes += len;
		if (type == 9) {   /* FLV video tag */
			if (s->frames++ == 0) s->first_vts = s->last_vts = ts;
			if (ts > s->last_vts) s->last_vts = ts;
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_rtmpsocket_jni_RtmpSocketJNI__1sendMetadata(JNIEnv *env, jobject obj,
		jint width, jint height, jdouble fps, jdouble vbr, jdouble abr, jint rate) {
	pthread_mutex_lock(&lock);
	sock_t *s = ctx_of(env, obj);
	if (s) {
		s->width = width; s->height = height; s->fps = fps;
		s->video_bitrate = vbr; s->audio_bitrate = abr; s->sample_rate = rate;
	}
	pthread_mutex_unlock(&lock);
}

/* KB/s over the packets' timestamps (ms): the bytes sent after the first packet over the span */
JNIEXPORT jdouble JNICALL Java_com_baidu_cloud_rtmpsocket_jni_RtmpSocketJNI__1getCurrentBandwidthKBps(JNIEnv *env, jobject obj) {
	double r = 0;
	pthread_mutex_lock(&lock);
	sock_t *s = ctx_of(env, obj);
	if (s && s->last_ts > s->first_ts)
		r = (s->bytes - s->first_bytes) / 1024.0 / ((s->last_ts - s->first_ts) / 1000.0);
	pthread_mutex_unlock(&lock);
	return r;
}

/* video frames per second over the video tags' timestamps (ms) */
JNIEXPORT jdouble JNICALL Java_com_baidu_cloud_rtmpsocket_jni_RtmpSocketJNI__1getSendFPS(JNIEnv *env, jobject obj) {
	double r = 0;
	pthread_mutex_lock(&lock);
	sock_t *s = ctx_of(env, obj);
	if (s && s->last_vts > s->first_vts)
		r = (s->frames - 1) * 1000.0 / (s->last_vts - s->first_vts);
	pthread_mutex_unlock(&lock);
	return r;
}
