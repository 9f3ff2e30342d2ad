package com.jalrilia.shorttunes;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
