package com.jallatix.pet.soundtouch;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
