package net.obvolin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.obvolin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 112;
  public static final String VERSION_NAME = "1.4.24";
  // Fields from build type: release
  public static final String ASSETS_SAVE_FILES = "https://api.service.example/mobile/projects/tasks_save_question_files/?debug=no";
  public static final String ASSETS_URL = "https://www.service.example/";
}
