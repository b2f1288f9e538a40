package jp.co.landeto.majika.magical_crash;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
