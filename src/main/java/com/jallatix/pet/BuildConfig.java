package com.jallatix.pet;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
