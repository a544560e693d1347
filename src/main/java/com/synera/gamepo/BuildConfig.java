package com.synera.gamepo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mc777.id.lucky";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "MC_CYK_LS_AK_02";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.1.3";
  public static final String APP_TOKEN = "YOUR_APP_TOKEN";
  public static final String CHANNEL_CODE = "MC-CYK-LS-AK-02";
  public static final String EVENT_DEPOSIT = "YOUR_EVENT_DEPOSIT_TOKEN";
  public static final String EVENT_FIRSTCHARGE = "YOUR_EVENT_FIRSTCHARGE_TOKEN";
  public static final String EVENT_LOGIN = "YOUR_EVENT_LOGIN_TOKEN";
  public static final String EVENT_RECHARGE = "YOUR_EVENT_RECHARGE_TOKEN";
  public static final String EVENT_REGISTER = "YOUR_EVENT_REGISTER_TOKEN";
  // The system property server.url points the app at another server (README).
  public static final String SERVER_URL = System.getProperty("server.url", "https://game.example");
  public static final String SERVER_URL_S3 = "https://standby.storage.example/standby/config.json";
  public static final String[] SERVER_URL_LIST = new String[] {"https://game.example","https://game2.example","https://game3.example","https://game4.example","https://game5.example"};
  public static final String WEB_URL = "https://web.example/#/?channelCode=MC-CYK-LS-AK-02&isApp=1";
}
