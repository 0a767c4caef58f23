package local.versty.reader;

final class BuildSettings {
    /**
     * Base URL; every request appends "/api/v1" and the path. The system property versty.api
     * points runs and tests at another server, such as the stand-in on loopback.
     */
    static final String API_ROOT = System.getProperty("versty.api", "https://reader-api.example");

    static final boolean VK_ENABLED = true;
    static final boolean YANDEX_ENABLED = true;

    /** Language filter sent with catalog requests. */
    static final String LANGUAGE = "ru";
}
