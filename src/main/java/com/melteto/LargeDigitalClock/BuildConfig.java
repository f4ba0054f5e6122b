package com.melteto.LargeDigitalClock;

/**
 * Written by hand: no Android build tool generates it here.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
