package com.renvetro.ao2.jvc.musicplay;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
