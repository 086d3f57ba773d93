package ng.com.hotseat.app;

/** Facts about this build of the app. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "ng.com.hotseat.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "direct";
  public static final boolean PLAY_STORE = false;
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "2.4";
}
