package com.example.kickscope_smartphone

/**
 * Zentrale Konfiguration.
 */
object Config {
    /** The JVM property `ks.base` points the app at another site (runs and tests here). */
    val BASE: String = System.getProperty("ks.base") ?: "https://sportportal.example"
    val START_URL = "$BASE/"

    const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

    val URL_ME = "$BASE/konto-api.php?action=me"
    val URL_START = START_URL // Alias
    val URL_LIVE = "$BASE/livegame"
    val URL_MANAGER = "$BASE/manager"
    val URL_MANAGER_NOTIFY = "$BASE/manager-notify.php"
    val URL_KONTO = "$BASE/konto"
    val URL_RESULTS = "$BASE/ergebnisse"
    val URL_HIGHLIGHTS = "$BASE/highlights"

    // Push-Token + Benachrichtigungs-Daten
    val URL_PUSH_REGISTER = "$BASE/app-push-register.php"
    val URL_GAMES = "$BASE/data/games.json"
    val URL_HIGHLIGHTS_DATA = "$BASE/data/highlights.js"
    /**
     * Sent as the default User-Agent by Http.get and Http.post.
     */
    const val UA_TAG = "KickScopeApp/3.0"
    val URL_DOWNLOAD = "$BASE/download"

    // App-Update-Check
    val URL_APP_VERSION = "$BASE/app-version.json"

    /**
     * False for a blank client ID or a placeholder beginning with "YOUR_" or "DEINE_"; any other
     * value counts as configured.
     */
    fun googleConfigured(): Boolean =
        GOOGLE_WEB_CLIENT_ID.isNotBlank() && !GOOGLE_WEB_CLIENT_ID.startsWith("YOUR_") &&
            !GOOGLE_WEB_CLIENT_ID.startsWith("DEINE_")
}
