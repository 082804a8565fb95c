/*
 * Unchecked exception that carries only a message; RawAudioDecoder wraps IOException messages in
 * it.
 */
package com.brilatra.soundtouchandroid;

public class SoundTouchAndroidException extends RuntimeException {

	private static final long serialVersionUID = -772966743102678592L;

	public SoundTouchAndroidException(String errorMsg) {
		super(errorMsg);
	}
}
