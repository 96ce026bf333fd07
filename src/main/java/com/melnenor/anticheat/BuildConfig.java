package com.melnenor.anticheat;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
