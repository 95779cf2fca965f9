package ch.midaro.lenaxguard;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ch.midaro.lenaxguard";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "0.15.0";
  public static final int VERSION_CODE = 20;
  public static final String API = "https://guard.example/ai/wp-json/lenax-guard/v1";
  public static final String UPDATE_FEED = "https://guard.example/ai/wp-content/plugins/lenax-guard/assets/app/version.json";
  public static final String MODEL_URL = "https://guard.example/ai/wp-content/uploads/lenax-guard/models/vosk-model-small-de-0.15.zip";
  public static final String MODEL_SHA256 = "b7e53c90b1f0a38456f4cd62b366ecd58803cd97cd42b06438e2c131713d5e43";
  public static final String SPK_URL = "https://guard.example/ai/wp-content/uploads/lenax-guard/models/vosk-model-spk-0.4.zip";
  public static final String SPK_SHA256 = "a74d8f51144484813e16af689bb0f916b7a111e2347f467c4933c1166097b5a7";
  public static final boolean ALLOW_HTTP = false;
  public static final String DESK_URL = "https://www.guard.example/ai/lenax-guard/?desk=1";
}
