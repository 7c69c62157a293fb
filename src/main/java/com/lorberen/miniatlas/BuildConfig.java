package com.lorberen.miniatlas;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
