/* Stand-in for the media SDK's libbdsoundutils.so (Android-only, not served): SoundTouch's native
 * methods (com.baidu.cloud.soundtouch.SoundTouch) handed on to Debian's libSoundTouch. One
 * soundtouch::SoundTouch per handle; 16-bit little-endian PCM bytes are converted to and from its
 * SAMPLETYPE; getBytesWithTwoChannels works as getBytes; setSpeech picks SoundTouch's speech settings. */
#include <jni.h>
#include <soundtouch/SoundTouch.h>
#include <exception>
#include <vector>

using soundtouch::SoundTouch;
using soundtouch::SAMPLETYPE;

namespace {

struct Handle {
	SoundTouch st;
	int channels = 1;
};

Handle *of(jlong h) { return reinterpret_cast<Handle *>(h); }

SAMPLETYPE from16(short v) {
#ifdef SOUNDTOUCH_FLOAT_SAMPLES
	return v / 32768.0f;
#else
	return v;
#endif
}

short to16(SAMPLETYPE v) {
#ifdef SOUNDTOUCH_FLOAT_SAMPLES
	float f = v * 32768.0f;
	if (f > 32767.0f) return 32767;
	if (f < -32768.0f) return -32768;
	return (short)f;
#else
	return v;
#endif
}

void rethrow(JNIEnv *env, const std::exception &e) {
	jclass c = env->FindClass("java/lang/IllegalArgumentException");
	if (c) env->ThrowNew(c, e.what());
}

jint receive(JNIEnv *env, jlong handle, jbyteArray buffer, jint length) {
	Handle *h = of(handle);
	if (!h || !buffer) return 0;
	jint frameBytes = 2 * h->channels;
	jint max = length / frameBytes;
	if (max <= 0) return 0;
	std::vector<SAMPLETYPE> samples((size_t)max * h->channels);
	jint got = (jint)h->st.receiveSamples(samples.data(), (unsigned)max);
	std::vector<jbyte> bytes((size_t)got * frameBytes);
	for (size_t i = 0; i < (size_t)got * h->channels; i++) {
		short v = to16(samples[i]);
		bytes[2 * i] = (jbyte)(v & 0xff);
		bytes[2 * i + 1] = (jbyte)((v >> 8) & 0xff);
	}
	env->SetByteArrayRegion(buffer, 0, (jsize)bytes.size(), bytes.data());
	return (jint)bytes.size();
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_newInstance(JNIEnv *, jclass) {
	return reinterpret_cast<jlong>(new Handle());
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_deleteInstance(JNIEnv *, jobject, jlong handle) {
	delete of(handle);
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_setup(JNIEnv *env, jobject, jlong handle, jint channels,
		jint samplingRate, jint bytesPerSample, jfloat tempo, jfloat pitchSemi, jfloat rate) {
	Handle *h = of(handle);
	if (!h) return;
	try {
		h->st.setChannels((unsigned)channels);
		h->st.setSampleRate((unsigned)samplingRate);
		h->st.setTempo(tempo);
		h->st.setPitchSemiTones((double)pitchSemi);
		h->st.setRate(rate);
		h->channels = channels;
	} catch (const std::exception &e) {
		rethrow(env, e);
	}
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_putBytes(JNIEnv *env, jobject, jlong handle,
		jbyteArray buffer, jint length) {
	Handle *h = of(handle);
	if (!h || !buffer) return;
	jint frames = length / (2 * h->channels);
	if (frames <= 0) return;
	std::vector<jbyte> bytes((size_t)frames * 2 * h->channels);
	env->GetByteArrayRegion(buffer, 0, (jsize)bytes.size(), bytes.data());
	std::vector<SAMPLETYPE> samples((size_t)frames * h->channels);
	for (size_t i = 0; i < samples.size(); i++)
		samples[i] = from16((short)((bytes[2 * i] & 0xff) | ((bytes[2 * i + 1] & 0xff) << 8)));
	try {
		h->st.putSamples(samples.data(), (unsigned)frames);
	} catch (const std::exception &e) {
		rethrow(env, e);
	}
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_finish(JNIEnv *, jobject, jlong handle, jint) {
	if (of(handle)) of(handle)->st.flush();
}

JNIEXPORT jint JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_getBytes(JNIEnv *env, jobject, jlong handle,
		jbyteArray buffer, jint length) {
	return receive(env, handle, buffer, length);
}

JNIEXPORT jint JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_getBytesWithTwoChannels(JNIEnv *env, jobject,
		jlong handle, jbyteArray buffer, jint length) {
	return receive(env, handle, buffer, length);
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_clearBytes(JNIEnv *, jobject, jlong handle) {
	if (of(handle)) of(handle)->st.clear();
}

/* bytes of processed 16-bit PCM ready to be read */
JNIEXPORT jlong JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_getOutputBufferSize(JNIEnv *, jobject, jlong handle) {
	Handle *h = of(handle);
	return h ? (jlong)h->st.numSamples() * 2 * h->channels : 0;
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_setTempoChange(JNIEnv *, jobject, jlong handle, jfloat change) {
	if (of(handle)) of(handle)->st.setTempoChange(change);
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_setTempo(JNIEnv *, jobject, jlong handle, jfloat tempo) {
	if (of(handle)) of(handle)->st.setTempo(tempo);
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_setRate(JNIEnv *, jobject, jlong handle, jfloat rate) {
	if (of(handle)) of(handle)->st.setRate(rate);
}

JNIEXPORT void JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_setPitchSemi(JNIEnv *, jobject, jlong handle, jfloat semi) {
	if (of(handle)) of(handle)->st.setPitchSemiTones((double)semi);
}

/* SoundTouch's suggested time-stretch windows for speech; 0 (automatic) otherwise */
JNIEXPORT void JNICALL Java_com_baidu_cloud_soundtouch_SoundTouch_setSpeech(JNIEnv *, jobject, jlong handle, jboolean speech) {
	Handle *h = of(handle);
	if (!h) return;
	h->st.setSetting(SETTING_SEQUENCE_MS, speech ? 40 : 0);
	h->st.setSetting(SETTING_SEEKWINDOW_MS, speech ? 15 : 0);
	h->st.setSetting(SETTING_OVERLAP_MS, 8);
}

}  // extern "C"
