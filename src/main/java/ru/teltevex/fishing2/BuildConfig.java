package ru.teltevex.fishing2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
