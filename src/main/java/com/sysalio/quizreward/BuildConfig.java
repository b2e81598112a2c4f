package com.sysalio.quizreward;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.sysalio.idiomguide";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.27.26";
  public static final int VERSION_CODE = 74;
  public static final String API_BASE_URL = "https://api.app.example";
  public static final String SPLASH_PLACEMENT_ID = "YOUR_SPLASH_PLACEMENT_ID";
  public static final String REWARD_PLACEMENT_ID = "YOUR_REWARD_PLACEMENT_ID";
  public static final String INTERSTITIAL_PLACEMENT_ID = "YOUR_INTERSTITIAL_PLACEMENT_ID";
  public static final String HOME_BANNER_PLACEMENT_ID = "YOUR_HOME_BANNER_PLACEMENT_ID";
  public static final String MINE_BANNER_PLACEMENT_ID = "YOUR_MINE_BANNER_PLACEMENT_ID";
  public static final String INVITE_BANNER_PLACEMENT_ID = "YOUR_INVITE_BANNER_PLACEMENT_ID";
  public static final String RED_PACKET_FEED_PLACEMENT_ID = "YOUR_RED_PACKET_FEED_PLACEMENT_ID";
}
