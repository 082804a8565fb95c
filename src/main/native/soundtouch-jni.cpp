// JNI bridge from com.brilatra.soundtouchandroid.SoundTouch to Debian's libSoundTouch (float samples):
// 16-bit little-endian bytes go in and come out.
#include <jni.h>
#include <SoundTouch.h>
#include <vector>

using soundtouch::SoundTouch;

extern "C" {

JNIEXPORT jlong JNICALL Java_com_brilatra_soundtouchandroid_SoundTouch_create(JNIEnv *, jclass,
        jint channels, jint samplingRate, jfloat tempo, jfloat pitchSemitones) {
    SoundTouch *soundTouch = new SoundTouch();
    soundTouch->setChannels(channels);
    soundTouch->setSampleRate(samplingRate);
    soundTouch->setTempo(tempo);
    soundTouch->setPitchSemiTones(pitchSemitones);
    return (jlong) soundTouch;
}

JNIEXPORT void JNICALL Java_com_brilatra_soundtouchandroid_SoundTouch_putBytes(JNIEnv *env, jclass,
        jlong handle, jbyteArray input, jint length) {
    SoundTouch *soundTouch = (SoundTouch *) handle;
    std::vector<jbyte> bytes(length);
    env->GetByteArrayRegion(input, 0, length, bytes.data());
    std::vector<float> samples(length / 2);
    for (size_t i = 0; i < samples.size(); i++)
        samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8)) / 32768.0f;
    soundTouch->putSamples(samples.data(), samples.size() / soundTouch->numChannels());
}

JNIEXPORT jint JNICALL Java_com_brilatra_soundtouchandroid_SoundTouch_receiveBytes(JNIEnv *env, jclass,
        jlong handle, jbyteArray output) {
    SoundTouch *soundTouch = (SoundTouch *) handle;
    std::vector<float> samples(env->GetArrayLength(output) / 2);
    size_t count = soundTouch->receiveSamples(samples.data(), samples.size() / soundTouch->numChannels())
            * soundTouch->numChannels();
    std::vector<jbyte> bytes(count * 2);
    for (size_t i = 0; i < count; i++) {
        float value = samples[i] * 32768.0f;
        short sample = value > 32767 ? 32767 : value < -32768 ? -32768 : (short) value;
        bytes[2 * i] = (jbyte) (sample & 0xff);
        bytes[2 * i + 1] = (jbyte) (sample >> 8);
    }
    env->SetByteArrayRegion(output, 0, count * 2, bytes.data());
    return count * 2;
}

JNIEXPORT void JNICALL Java_com_brilatra_soundtouchandroid_SoundTouch_flush(JNIEnv *, jclass, jlong handle) {
    ((SoundTouch *) handle)->flush();
}

JNIEXPORT void JNICALL Java_com_brilatra_soundtouchandroid_SoundTouch_delete(JNIEnv *, jclass, jlong handle) {
    delete (SoundTouch *) handle;
}

}
