package com.example.choferpro;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "date.choferpro.nextlab.lab";

  public static final boolean BLACKBOX_VERBOSE = true;

  public static final String BUILD_TYPE = "debug";

  public static final String FIREBASE_EMULATOR_HOST = "";

  public static final boolean RICH_A11Y_LAB_ENABLED = false;

  public static final int VERSION_CODE = 81;

  public static final String VERSION_NAME = "BL81-FREE-ENTITLEMENT-FIX-NEXTLAB-NEXT-LAB";
}
