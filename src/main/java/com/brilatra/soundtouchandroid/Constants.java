/*
 * Shared size constants for the audio code. The shown code reads only BUFFER_SIZE_TRACK.
 */
package com.brilatra.soundtouchandroid;

public class Constants {
    public static final int DEFAULT_BUFFER_SIZE = 4096;
    public static final long MAX_OUTPUT_BUFFER_SIZE = 1024;
    public static final int MAX_CHUNK_SIZE = 4096;

    public static final int DEFAULT_BYTES_PER_SAMPLE = 2;

    /**
     * 32768 bytes, used as the buffer size when AudioTrackHolder builds its AudioTrack.
     */
    public static final int BUFFER_SIZE_TRACK = 1024 * 32;
}
