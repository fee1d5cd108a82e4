package com.zentatec.forevermapng;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
