package com.selvivo.webbopuzzle;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
