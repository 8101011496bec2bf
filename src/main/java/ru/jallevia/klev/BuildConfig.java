package ru.jallevia.klev;

public final class BuildConfig {
  /** The application Id. */
  public static final String APPLICATION_ID = "ru.jallevia.klev";
  /** The build type. */
  public static final String BUILD_TYPE = "debug";
  /** Whether the build type produces a debuggable artifact. */
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  /** Default start URL. */
  public static final String DEFAULT_URL = "https://app.example/forecast/";
  /** The version code. */
  public static final int VERSION_CODE = 9;
  /** The version name. */
  public static final String VERSION_NAME = "1.0.8";
}
