package net.pelvitor.sisitlstudent;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "net.pelvitor.sisitlstudent";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "prod";

  public static final int VERSION_CODE = 3;

  public static final String VERSION_NAME = "4.0";

  public static final String MANAGEMENT_API_URL = "https://supervisor-api.example/api/";

  public static final String STUDENT_URL = "https://student-portal.example/login?deviceId=";
}
