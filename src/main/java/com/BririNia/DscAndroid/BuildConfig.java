package com.BririNia.DscAndroid;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.BririNia.CashRiver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cashriverLiveGooglePlay";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "1.1.3";
  public static final String FLAVOR_environment = "cashriver";
  public static final String FLAVOR_config = "live";
  public static final String MODE_PARAMETER = "&mode=-mobile";
  public static final String FLAVOR_billing = "googlePlay";
  public static final String IRONSOURCE_TOKEN_GOOGLEPLAY = "YOUR_IRONSOURCE_APP_KEY";
  public static final boolean CAN_ADJUST = false;
  public static final boolean CAN_IRONSOURCE = false;
  public static final String ADJUST_TOKEN = "YOUR_ADJUST_APP_TOKEN";
  public static final String ADJUST_PURCHASE_EVENT = "YOUR_ADJUST_PURCHASE_EVENT_TOKEN";
  public static final String ADJUST_REWARDED_VIDEO_AD_CLICKED = "YOUR_ADJUST_AD_CLICKED_EVENT_TOKEN";
  public static final String ADJUST_REWARDED_VIDEO_AD_STARTED = "YOUR_ADJUST_AD_STARTED_EVENT_TOKEN";
}
