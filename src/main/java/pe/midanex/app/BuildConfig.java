package pe.midanex.app;

/**
 * Constantes de build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "pe.midanex.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.2.11";
    public static final int VERSION_CODE = 13;
    public static final String API_BASE_URL = "https://api.example";
    /** Web client ID de Google OAuth. */
    public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
    // Grupos de chat habilitados.
    public static final boolean CHAT_GROUPS_ENABLED = true;
}
