package com.brilatra.soundtouchandroid;

/**
 * Changes the tempo and pitch of 16-bit PCM through the SoundTouch library (native source in
 * src/main/native).
 */
public class SoundTouch {
    static {
        System.loadLibrary("soundtouch-jni");
    }

    private final long handle;

    public SoundTouch(int channels, int samplingRate, float tempo, float pitchSemitones) {
        handle = create(channels, samplingRate, tempo, pitchSemitones);
    }

    /** Puts the first length bytes of input in. */
    public void putBytes(byte[] input, int length) {
        putBytes(handle, input, length);
    }

    /** Fills output with processed bytes and returns their count, 0 when none are ready. */
    public int receiveBytes(byte[] output) {
        return receiveBytes(handle, output);
    }

    /** Pushes the samples still inside out to the output at the end of the input. */
    public void finish() {
        flush(handle);
    }

    public void release() {
        delete(handle);
    }

    private static native long create(int channels, int samplingRate, float tempo, float pitchSemitones);

    private static native void putBytes(long handle, byte[] input, int length);

    private static native int receiveBytes(long handle, byte[] output);

    private static native void flush(long handle);

    private static native void delete(long handle);
}
