package com.brilatra.soundtouchandroid;

import java.io.IOException;

/**
 * Source of 16-bit PCM that SoundTouchPlayable plays chunk by chunk.
 */
public interface AudioDecoder {
	byte[] decodeChunk() throws SoundTouchAndroidException;

	void close();

	boolean sawOutputEOS();

	int getChannels() throws IOException;

	int getSamplingRate() throws IOException;

	void seek(long timeInUs);

	long getDuration();

	long getPlayedDuration();

	void resetEOS();
}
