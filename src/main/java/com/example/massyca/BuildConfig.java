package com.example.massyca;

/**
 * Configuration compilée de l'application.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.massyca";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    /** URL de l'API (sans slash final). */
    public static final String MASSYCA_BASE_URL = "https://api.example";

    /** URL du serveur OSRM. */
    public static final String MASSYCA_OSRM_URL = "https://router.project-osrm.org";
}
