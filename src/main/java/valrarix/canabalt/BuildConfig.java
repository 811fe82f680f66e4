package valrarix.canabalt;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
