package com.example.kickscope_smartphone

/**
 * Zentrale Konfiguration.
 */
object Config {
    const val BASE = "https://sportportal.example"
    const val START_URL = "$BASE/"

    const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

    const val URL_ME = "$BASE/konto-api.php?action=me"
    const val URL_START = START_URL // Alias
    const val URL_LIVE = "$BASE/livegame"
    const val URL_MANAGER = "$BASE/manager"
    const val URL_MANAGER_NOTIFY = "$BASE/manager-notify.php"
    const val URL_KONTO = "$BASE/konto"
    const val URL_RESULTS = "$BASE/ergebnisse"
    const val URL_HIGHLIGHTS = "$BASE/highlights"

    // Push-Token + Benachrichtigungs-Daten
    const val URL_PUSH_REGISTER = "$BASE/app-push-register.php"
    const val URL_GAMES = "$BASE/data/games.json"
    const val URL_HIGHLIGHTS_DATA = "$BASE/data/highlights.js"
    /**
     * Sent as the default User-Agent by Http.get and Http.post.
     */
    const val UA_TAG = "KickScopeApp/3.0"
    const val URL_DOWNLOAD = "$BASE/download"

    // App-Update-Check
    const val URL_APP_VERSION = "$BASE/app-version.json"

    /**
     * False for a blank client ID or one beginning with "DEINE_"; any other value counts as
     * configured.
     */
    fun googleConfigured(): Boolean =
        GOOGLE_WEB_CLIENT_ID.isNotBlank() && !GOOGLE_WEB_CLIENT_ID.startsWith("DEINE_")
}
