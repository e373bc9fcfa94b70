package obbetra.fpuemclgs;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
