package com.example.movieapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.muoujp.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9999999;
  public static final String VERSION_NAME = "4.2.0";
}
