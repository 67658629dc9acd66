package de.pelratix.hs.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.pelratix.hs.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.0";
  public static final int VERSION_CODE = 10100;
  public static final String UPDATE_REPOSITORY = "example-vendor/service-client";
}
