package com.renmelix.wordguess;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
