package com.seltaza.ua;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
