/*
 * Reads raw 16-bit PCM through a RawAudioDecoder and passes it through SoundTouch at the
 * constructor's tempo and pitch. It then writes the result to the AudioTrack from
 * AudioTrackHolder. run blocks until play() sets started, then decodes a chunk, feeds in the bytes
 * newly read and drains every ready block to the track, reporting peak and progress per block. The
 * listener must be set before play(), since it is called without a null check.
 */
package com.brilatra.soundtouchandroid;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.File;
import java.io.IOException;

/**
 * Plays a raw PCM file through SoundTouch at the given tempo and pitch on the shared AudioTrack.
 * Its thread waits until play() is called.
 */
public class SoundTouchPlayable implements Runnable {

    public interface OnProgressChangedListener {
        void onProgressChanged(int id, double playedRatio, long timeUs);

        void onTrackEnd(int id);

        void onAmplitudeChanged(int id, float amplitude);
    }

    private final AudioDecoder decoder;
    private final SoundTouch soundTouch;
    private final int id;
    private final long bytesPerSecond;
    private volatile OnProgressChangedListener playbackListener;
    private boolean started;

    public SoundTouchPlayable(String fileName, int id, float tempo, float pitchSemitones) throws IOException {
        this.id = id;
        decoder = new RawAudioDecoder(new File(fileName));
        soundTouch = new SoundTouch(decoder.getChannels(), decoder.getSamplingRate(), tempo, pitchSemitones);
        bytesPerSecond = Constants.DEFAULT_BYTES_PER_SAMPLE * decoder.getChannels() * decoder.getSamplingRate();
    }

    public void setPlaybackListener(OnProgressChangedListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public synchronized void play() {
        started = true;
        notifyAll();
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                while (!started) wait();
            }
            AudioTrack track = AudioTrackHolder.getInstance().getAudioTrack(decoder.getSamplingRate(),
                    decoder.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
            track.play();
            byte[] output = new byte[Constants.MAX_CHUNK_SIZE];
            long played = 0;
            while (true) {
                byte[] chunk = decoder.decodeChunk();
                // EOS is checked before the chunk is used, so what decodeChunk returns on the call
                // that reports the end is not fed in.
                if (decoder.sawOutputEOS()) break;
                // The decoder's array does not carry its count; what it read does.
                soundTouch.putBytes(chunk, (int) (decoder.getPlayedDuration() - played));
                // Keeping the count at the last put makes the next difference exactly the bytes of
                // the next chunk.
                played = decoder.getPlayedDuration();
                writeOutput(track, output);
            }
            // finish and one more drain emit the samples SoundTouch still holds; without them the
            // file's tail is lost.
            soundTouch.finish();
            writeOutput(track, output);
            playbackListener.onTrackEnd(id);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            decoder.close();
            soundTouch.release();
        }
    }

    private void writeOutput(AudioTrack track, byte[] output) {
        int length;
        while ((length = soundTouch.receiveBytes(output)) > 0) {
            playbackListener.onAmplitudeChanged(id, peakLevel(output, length));
            track.write(output, 0, length);
            // E.g. 44100 bytes read at 88200 bytes per second gives 44100 * 1000000 / 88200 =
            // 500000 microseconds.
            playbackListener.onProgressChanged(id, (double) decoder.getPlayedDuration() / decoder.getDuration(),
                    decoder.getPlayedDuration() * 1000000 / bytesPerSecond);
        }
    }

    /** Peak of the 16-bit little-endian samples, 0 to 100 of full scale. */
    private static float peakLevel(byte[] data, int length) {
        int peak = 0;
        // i + 1 < length drops a trailing odd byte; Math.abs works on the widened int, so -32768
        // gives 32768 and the level reaches 100.
        for (int i = 0; i + 1 < length; i += 2)
            peak = Math.max(peak, Math.abs((short) (data[i] & 0xff | data[i + 1] << 8)));
        return peak * 100f / 32768;
    }
}
