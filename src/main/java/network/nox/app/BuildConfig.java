package network.nox.app;

/**
 * Build-time constants for the app.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "network.nox.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "0.13.0";

    // Base URL of the backend API.
    public static final String NOX_API_BASE_URL = "https://backend.example";

    // Base URL of the global node directory.
    public static final String NODE_DIRECTORY_URL = "https://node-directory.example";
}
