package com.jallatix.pet.ben10;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
