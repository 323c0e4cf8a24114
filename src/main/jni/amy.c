/*
 * Native library "amy".
 *
 * myPitchAudio: speed, pitch, rate and volume of 16-bit little-endian PCM through a libsonic
 * stream; the handle is the stream and every count is in bytes (samples x 2 x channels).
 *
 * myRobot: a channel vocoder. The recorded voice is the modulator and the robot's sound the
 * carrier: in every windowed frame each band of the carrier's spectrum takes on the level of the
 * voice in the same band, and the frames are overlap-added into a 16-bit mono WAV.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <fftw3.h>
#include <sonic.h>

#define STREAM(handle) ((sonicStream)(intptr_t)(handle))

static int frameBytes(jlong handle) {
    return 2 * sonicGetNumChannels(STREAM(handle));
}

JNIEXPORT jlong JNICALL Java_com_brinotia_android_amy_myPitchAudio_init(
        JNIEnv *env, jobject obj, jint hertz, jint channels) {
    return (jlong)(intptr_t)sonicCreateStream(hertz, channels);
}

JNIEXPORT void JNICALL Java_com_brinotia_android_amy_myPitchAudio_close(
        JNIEnv *env, jobject obj, jlong handle) {
    sonicDestroyStream(STREAM(handle));
}

JNIEXPORT void JNICALL Java_com_brinotia_android_amy_myPitchAudio_setVolume(
        JNIEnv *env, jobject obj, jlong handle, jfloat val) {
    sonicSetVolume(STREAM(handle), val);
}

JNIEXPORT void JNICALL Java_com_brinotia_android_amy_myPitchAudio_setPitch(
        JNIEnv *env, jobject obj, jlong handle, jfloat val) {
    sonicSetPitch(STREAM(handle), val);
}

JNIEXPORT void JNICALL Java_com_brinotia_android_amy_myPitchAudio_setSpeed(
        JNIEnv *env, jobject obj, jlong handle, jfloat val) {
    sonicSetSpeed(STREAM(handle), val);
}

JNIEXPORT void JNICALL Java_com_brinotia_android_amy_myPitchAudio_setRate(
        JNIEnv *env, jobject obj, jlong handle, jfloat val) {
    sonicSetRate(STREAM(handle), val);
}

JNIEXPORT void JNICALL Java_com_brinotia_android_amy_myPitchAudio_flush(
        JNIEnv *env, jobject obj, jlong handle) {
    sonicFlushStream(STREAM(handle));
}

JNIEXPORT jboolean JNICALL Java_com_brinotia_android_amy_myPitchAudio_putBytes(
        JNIEnv *env, jobject obj, jlong handle, jbyteArray data, jint count) {
    short *samples = malloc(count > 0 ? count : 1);
    int ok;
    (*env)->GetByteArrayRegion(env, data, 0, count, (jbyte *)samples);
    ok = sonicWriteShortToStream(STREAM(handle), samples, count / frameBytes(handle));
    free(samples);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_brinotia_android_amy_myPitchAudio_receiveBytes(
        JNIEnv *env, jobject obj, jlong handle, jbyteArray data, jint count) {
    int bytes = frameBytes(handle);
    short *samples = malloc(count > 0 ? count : 1);
    int read = sonicReadShortFromStream(STREAM(handle), samples, count / bytes) * bytes;
    (*env)->SetByteArrayRegion(env, data, 0, read, (jbyte *)samples);
    free(samples);
    return read;
}

JNIEXPORT jint JNICALL Java_com_brinotia_android_amy_myPitchAudio_availableBytes(
        JNIEnv *env, jobject obj, jlong handle) {
    return sonicSamplesAvailable(STREAM(handle)) * frameBytes(handle);
}

/* the first channel of a 16-bit PCM WAV */
typedef struct {
    int rate;
    int length;
    short *samples;
} Sound;

static unsigned int readLe(const unsigned char *p, int bytes) {
    unsigned int value = 0;
    while (bytes-- > 0) {
        value = (value << 8) | p[bytes];
    }
    return value;
}

static int readWav(const char *path, Sound *sound) {
    FILE *file = fopen(path, "rb");
    unsigned char *bytes;
    long size, pos = 12;
    int channels = 0, bits = 0, i;

    if (file == NULL) {
        return -1;
    }
    fseek(file, 0, SEEK_END);
    size = ftell(file);
    fseek(file, 0, SEEK_SET);
    bytes = malloc(size > 0 ? size : 1);
    if (fread(bytes, 1, size, file) != (size_t)size || size < 12 || memcmp(bytes, "RIFF", 4)
            || memcmp(bytes + 8, "WAVE", 4)) {
        size = 0;
    }
    fclose(file);
    while (pos + 8 <= size) {
        long chunk = readLe(bytes + pos + 4, 4);
        pos += 8;
        if (chunk > size - pos) {
            chunk = size - pos;
        }
        if (!memcmp(bytes + pos - 8, "fmt ", 4) && chunk >= 16) {
            channels = readLe(bytes + pos + 2, 2);
            sound->rate = readLe(bytes + pos + 4, 4);
            bits = readLe(bytes + pos + 14, 2);
        } else if (!memcmp(bytes + pos - 8, "data", 4) && channels > 0 && bits == 16) {
            sound->length = chunk / (2 * channels);
            sound->samples = malloc(sizeof(short) * (sound->length > 0 ? sound->length : 1));
            for (i = 0; i < sound->length; i++) {
                sound->samples[i] = (short)readLe(bytes + pos + 2L * channels * i, 2);
            }
            free(bytes);
            return 0;
        }
        pos += chunk + (chunk & 1);
    }
    free(bytes);
    return -1;
}

static void writeLe(FILE *file, int value, int bytes) {
    while (bytes-- > 0) {
        fputc(value & 0xff, file);
        value >>= 8;
    }
}

/* a 44-byte header of the same form as WavRecorder's: PCM, mono, 16 bits */
static int writeWav(const char *path, int rate, const short *samples, int length) {
    FILE *file = fopen(path, "wb");
    int i;

    if (file == NULL) {
        return -1;
    }
    fputs("RIFF", file);
    writeLe(file, 36 + 2 * length, 4);
    fputs("WAVEfmt ", file);
    writeLe(file, 16, 4);
    writeLe(file, 1, 2);
    writeLe(file, 1, 2);
    writeLe(file, rate, 4);
    writeLe(file, rate * 2, 4);
    writeLe(file, 2, 2);
    writeLe(file, 16, 2);
    fputs("data", file);
    writeLe(file, 2 * length, 4);
    for (i = 0; i < length; i++) {
        writeLe(file, samples[i], 2);
    }
    return fclose(file) == 0 ? 0 : -1;
}

static double number(JNIEnv *env, jstring string) {
    const char *text = (*env)->GetStringUTFChars(env, string, NULL);
    double value = atof(text);
    (*env)->ReleaseStringUTFChars(env, string, text);
    return value;
}

/*
 * bands, frame size, hop and volume come as strings; input is the voice WAV, carrierPath the
 * robot's sound and output the WAV written. Returns 0, or non-zero when a file can't be read or
 * written.
 */
JNIEXPORT jint JNICALL Java_com_brinotia_android_amy_myRobot_robotize(
        JNIEnv *env, jobject obj, jstring bandsText, jstring frameSizeText, jstring hopText,
        jstring volumeText, jstring input, jstring carrierPath, jstring output) {
    const char *text;
    int bands, size, hop, bins, result = 0, i, b;
    long pos;
    double volume, *window, *frame, *out;
    fftw_complex *voiceSpectrum, *carrierSpectrum;
    fftw_plan voicePlan, carrierPlan, inversePlan;
    Sound voice = {0, 0, NULL}, carrier = {0, 0, NULL};

    bands = (int)number(env, bandsText);
    size = (int)number(env, frameSizeText);
    hop = (int)number(env, hopText);
    volume = number(env, volumeText);

    text = (*env)->GetStringUTFChars(env, input, NULL);
    result = readWav(text, &voice) ? 1 : 0;
    (*env)->ReleaseStringUTFChars(env, input, text);
    text = (*env)->GetStringUTFChars(env, carrierPath, NULL);
    if (result == 0 && (readWav(text, &carrier) || carrier.length == 0)) {
        result = 2;
    }
    (*env)->ReleaseStringUTFChars(env, carrierPath, text);
    bins = size / 2 + 1;
    if (result != 0 || size < 2 || hop < 1 || bands < 1 || bands > bins) {
        free(voice.samples);
        free(carrier.samples);
        return result != 0 ? result : 4;
    }

    window = fftw_malloc(sizeof(double) * size);
    frame = fftw_malloc(sizeof(double) * size);
    out = calloc(voice.length + size, sizeof(double));
    voiceSpectrum = fftw_malloc(sizeof(fftw_complex) * bins);
    carrierSpectrum = fftw_malloc(sizeof(fftw_complex) * bins);
    voicePlan = fftw_plan_dft_r2c_1d(size, frame, voiceSpectrum, FFTW_ESTIMATE);
    carrierPlan = fftw_plan_dft_r2c_1d(size, frame, carrierSpectrum, FFTW_ESTIMATE);
    inversePlan = fftw_plan_dft_c2r_1d(size, carrierSpectrum, frame, FFTW_ESTIMATE);
    for (i = 0; i < size; i++) {
        window[i] = 0.5 - 0.5 * cos(2 * M_PI * i / size);
    }

    /* frames start a hop early so that every sample is covered by the same number of frames */
    for (pos = -hop; pos < voice.length; pos += hop) {
        for (i = 0; i < size; i++) {
            long at = pos + i;
            frame[i] = at >= 0 && at < voice.length ? window[i] * voice.samples[at] : 0;
        }
        fftw_execute(voicePlan);
        for (i = 0; i < size; i++) {
            long at = ((pos + i) % carrier.length + carrier.length) % carrier.length;
            frame[i] = window[i] * carrier.samples[at];
        }
        fftw_execute(carrierPlan);
        for (b = 0; b < bands; b++) {
            int first = b * bins / bands, last = (b + 1) * bins / bands;
            double voiceLevel = 0, carrierLevel = 0, gain;
            for (i = first; i < last; i++) {
                voiceLevel += voiceSpectrum[i][0] * voiceSpectrum[i][0]
                        + voiceSpectrum[i][1] * voiceSpectrum[i][1];
                carrierLevel += carrierSpectrum[i][0] * carrierSpectrum[i][0]
                        + carrierSpectrum[i][1] * carrierSpectrum[i][1];
            }
            gain = carrierLevel > 0 ? sqrt(voiceLevel / carrierLevel) : 0;
            for (i = first; i < last; i++) {
                carrierSpectrum[i][0] *= gain;
                carrierSpectrum[i][1] *= gain;
            }
        }
        fftw_execute(inversePlan);
        for (i = 0; i < size; i++) {
            if (pos + i >= 0) {
                out[pos + i] += frame[i] / size;
            }
        }
    }

    /* Hann frames overlapping at this hop add up to size / (2 x hop) */
    for (i = 0; i < voice.length; i++) {
        double sample = out[i] * volume * 2 * hop / size;
        voice.samples[i] = (short)(sample > 32767 ? 32767 : sample < -32768 ? -32768 : sample);
    }
    text = (*env)->GetStringUTFChars(env, output, NULL);
    result = writeWav(text, voice.rate, voice.samples, voice.length) ? 3 : 0;
    (*env)->ReleaseStringUTFChars(env, output, text);

    fftw_destroy_plan(voicePlan);
    fftw_destroy_plan(carrierPlan);
    fftw_destroy_plan(inversePlan);
    fftw_free(window);
    fftw_free(frame);
    fftw_free(voiceSpectrum);
    fftw_free(carrierSpectrum);
    free(out);
    free(voice.samples);
    free(carrier.samples);
    return result;
}
