package ralleren.ivo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ralleren.ivo.access";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "access";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "10.43";
  public static final java.lang.String SERVER_URL = "https://api.staging.example/api/";
}
