package app.ixvolor;

/** Build-Konstanten. */
public final class BuildConfig {
    public static final String LICENSE_API_BASE = "https://app.example";
    public static final String UPDATE_MANIFEST_URL = "https://app.example/downloads/apk-latest.json";
    // Ed25519-Public-Key (DER/SPKI, Base64).
    public static final String LICENSE_PUBLIC_KEY =
        "MCowBQYDK2VwAyEAMj1eztWW2CEK4h2lSF1G9I3Yd4dF9taSaPszzoLk2io=";
    public static final int LICENSE_REFRESH_MINUTES = 15;
    public static final int LICENSE_TRIAL_SECONDS = 600;

    public static final String DEFAULT_REFERER = "https://playmogo.com/";
    public static final String APPLICATION_ID = "app.ixvolor";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.1.0";
    public static final int VERSION_CODE = 210;
}
