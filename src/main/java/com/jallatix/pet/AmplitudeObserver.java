/*
 * One shared holder for a float amplitude. MainActivity writes it from playback callbacks and sets
 * 0 when a track ends.
 */
package com.jallatix.pet;

public class AmplitudeObserver {

    private static AmplitudeObserver instance = new AmplitudeObserver();
    private float amplitude;

    public static AmplitudeObserver getInstance() {
        return instance;
    }

    public void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
    }

    public float getAmplitude() {
        return amplitude;
    }
}
