/*
 * Keeps one shared AudioTrack for the process. The first call to getAudioTrack builds a 16-bit PCM
 * music-stream track, and every later call returns that same track.
 */
package com.brilatra.soundtouchandroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioTrackHolder {
    private static AudioTrackHolder instance = new AudioTrackHolder();

    private AudioTrack track;

    public static AudioTrackHolder getInstance() {
        return instance;
    }

    /**
     * The sampling rate and channel format count only on the first call. Later calls ignore them
     * and return the track built then.
     */
    public AudioTrack getAudioTrack(int samplingRate, int channelFormat) {
        if (track == null)
            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    samplingRate, channelFormat,
                    AudioFormat.ENCODING_PCM_16BIT, Constants.BUFFER_SIZE_TRACK,
                    AudioTrack.MODE_STREAM);
        return track;
    }
}
