package it.calsalix.manicomix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
