/*
 * Decodes a file by reading its bytes as they stand, with no format parsing. It always reports one
 * channel at 44100 Hz. Each decodeChunk call reads up to 2048 bytes into one reused array. It
 * counts the bytes read and raises an end-of-stream flag once a read returns -1. resetEOS lowers
 * that flag again. Duration and played duration are byte counts: the file length and the bytes
 * read so far.
 */
package com.brilatra.soundtouchandroid;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class RawAudioDecoder implements AudioDecoder {
	public static final String TAG = "RawAudioDecoder";
	private static final int BUFFER_SIZE = 2048;
	private static final int SAMPLE_RATE = 44100;
	private final BufferedInputStream reader;
	private final long duration;
	private byte[] buffer;
	private boolean eos;
	private long readBytes;

	public RawAudioDecoder(File file) throws IOException {
		Log.d(TAG, "File size: " + file.length());
		FileInputStream in = new FileInputStream(file);
		// The duration is the file size in bytes, taken from the stream's channel.
		duration = in.getChannel().size();
		reader = new BufferedInputStream(in);
		buffer = new byte[BUFFER_SIZE];
	}

	@Override
	public byte[] decodeChunk() throws SoundTouchAndroidException {
		try {
			// The same array is returned on every call, so a caller must use its contents before
			// calling again.
			int read = reader.read(buffer, 0, BUFFER_SIZE);
			// At end of file the flag is set and the buffer is returned unchanged.
			if (read < 0) {
				eos = true;
			} else {
				readBytes += read;
			}
			return buffer;
		} catch (IOException e) {
			throw new SoundTouchAndroidException(e.getMessage());
		}
	}

	@Override
	public void close() {
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean sawOutputEOS() {
		return eos;
	}

	@Override
	public int getChannels() throws IOException {
		return 1;
	}

	@Override
	public int getSamplingRate() throws IOException {
		return SAMPLE_RATE;
	}

	@Override
	public void seek(long timeInUs) {
		throw new IllegalArgumentException("Not implemented");
	}

	@Override
	public long getDuration() {
		return duration;
	}

    @Override
    public long getPlayedDuration() {
        return readBytes;
    }

    @Override
	public void resetEOS() {
		eos = false;
	}
}
