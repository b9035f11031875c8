package com.example.kickscope_smartphone

import android.content.Context
import org.json.JSONObject

/**
 * Zentrale Speicherung des App-Zustands: Favoriten (drei Quellen, ein Format),
 * Erinnerungs-Einstellungen, Versand-Ledger, Update- und Navigationsdaten sowie
 * die Push-Registrierung. Favoriten werden als normalisierter Teamname mit
 * Originalschreibweise gespeichert.
 */
object Prefs {
    /**
     * Favourites sit in three separate keys so that saving one source never overwrites another.
     */
    private const val FILE = "kickscope"
    private const val K_FAV_ACCOUNT = "fav_account"   // Favoriten aus dem Konto
    private const val K_FAV_LOCAL = "fav_local"       // lokal gesetzte Favoriten
    private const val K_FAV_NATIVE = "fav_native"     // app-eigene Favoriten; Schlüssel = normalisierter Teamname
    private const val K_REMIND_ON = "remind_on"       // Hauptschalter Erinnerungen
    private const val K_REMIND_LEAD = "remind_lead"   // Minuten vor Anstoß
    private const val K_LEDGER = "ledger"             // versendete Erinnerungen
    private const val K_UPDATE_SEEN = "update_seen"   // zuletzt gesehener versionCode
    private const val K_UPDATE_LAST = "update_last"   // Zeit der letzten Prüfung (ms)
    private const val K_LAST_TAB = "last_tab"         // zuletzt offener Tab
    private const val K_PUSH_SIG = "push_sig"         // Signatur der zuletzt registrierten Favoriten
    private const val K_PUSH_TOKEN = "push_token"     // FCM-Token, unter dem Favoriten hinterlegt sind

    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ───────── Favoriten (normalisierte Namen) ─────────

    /** Gemerkte Favoriten als Normname → Originalschreibweise (alle Quellen). */
    fun favTeams(c: Context): Map<String, String> {
        // Insertion order follows the source order below. A later source with the same normalised
        // name replaces the spelling but keeps the first position, so native favourites win on
        // spelling.
        val map = LinkedHashMap<String, String>()
        for (k in listOf(K_FAV_ACCOUNT, K_FAV_LOCAL, K_FAV_NATIVE)) {
            val raw = sp(c).getString(k, null) ?: continue
            // Unreadable JSON in one source is skipped and the other sources still load.
            val o = runCatching { JSONObject(raw) }.getOrNull() ?: continue
            for (key in o.keys()) {
                // A blank stored spelling falls back to the key, which is already a normalised
                // name.
                val name = o.optString(key, "").ifBlank { key }
                // Names that normalise to empty are dropped and never become keys.
                Teams.norm(name).takeIf { it.isNotEmpty() }?.let { map[it] = name }
            }
        }
        return map
    }

    fun setFavTeams(c: Context, names: Collection<String>, fromAccount: Boolean) {
        val o = JSONObject()
        // Replaces the whole list for this source. Names with the same normalised form collapse to
        // one entry, and the last one wins.
        names.forEach { n -> Teams.norm(n).let { if (it.isNotEmpty()) o.put(it, n) } }
        sp(c).edit().putString(if (fromAccount) K_FAV_ACCOUNT else K_FAV_LOCAL, o.toString()).apply()
    }

    // ───────── App-eigene Favoriten ─────────

    /** Normname → Anzeigename. */
    fun nativeFavs(c: Context): MutableMap<String, String> {
        val map = LinkedHashMap<String, String>()
        val raw = sp(c).getString(K_FAV_NATIVE, null) ?: return map
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return map
        for (key in o.keys()) map[key] = o.optString(key, key)
        return map
    }

    /** Ist eine Variante gemerkt → alle Varianten entfernen; sonst alle eintragen. Liefert true, wenn jetzt gemerkt. */
    fun toggleNativeFav(c: Context, teams: List<String>): Boolean {
        val map = nativeFavs(c)
        val ids = teams.map { Teams.norm(it) }.filter { it.isNotEmpty() }
        if (ids.isEmpty()) return false
        // Any stored variant counts as "on", so one toggle removes every variant at once.
        val wasOn = ids.any(map::containsKey)
        if (wasOn) ids.forEach(map::remove)
        else teams.forEach { t -> Teams.norm(t).let { if (it.isNotEmpty()) map[it] = t } }
        val o = JSONObject(); map.forEach { (k, v) -> o.put(k, v) }
        sp(c).edit().putString(K_FAV_NATIVE, o.toString()).apply()
        return !wasOn
    }

    fun clearNativeFavs(c: Context) = sp(c).edit().remove(K_FAV_NATIVE).apply()

    /** Stern prüfen (beliebige Namensform des Teams). */
    fun isFollowing(c: Context, teams: List<String>): Boolean =
        favTeams(c).let { map -> teams.any { map.containsKey(Teams.norm(it)) } }

    // ───────── Erinnerungs-Einstellungen ─────────

    fun remindersOn(c: Context) = sp(c).getBoolean(K_REMIND_ON, true)
    fun setRemindersOn(c: Context, on: Boolean) = sp(c).edit().putBoolean(K_REMIND_ON, on).apply()

    /** Minuten vor Anstoß: zulässiger Bereich und Standardwert. */
    const val LEAD_MIN = 5
    const val LEAD_MAX = 180
    const val LEAD_DEFAULT = 30

    /**
     * Values are clamped on read as well, so an out-of-range stored value still yields a valid
     * lead, for example 200 gives 180 and 0 gives 5.
     */
    fun lead(c: Context) = sp(c).getInt(K_REMIND_LEAD, LEAD_DEFAULT).coerceIn(LEAD_MIN, LEAD_MAX)
    fun setLead(c: Context, minutes: Int) =
        sp(c).edit().putInt(K_REMIND_LEAD, minutes.coerceIn(LEAD_MIN, LEAD_MAX)).apply()

    // ───────── Versand-Ledger: nie dieselbe Erinnerung doppelt senden ─────────

    fun alreadySent(c: Context, key: String) = ledger(c).has(key)

    /** `validUntil` in Sekunden; abgelaufene Einträge werden dabei entfernt. */
    fun markSent(c: Context, key: String, validUntil: Long) {
        // The ledger works in seconds, so a value of now + 3600 keeps the entry for one hour.
        // Entries with a value at or below now are dropped, including the new one if it is already
        // past.
        val o = ledger(c); o.put(key, validUntil)
        val now = System.currentTimeMillis() / 1000
        val pruned = JSONObject()
        for (k in o.keys()) o.optLong(k, 0L).let { if (it > now) pruned.put(k, it) }
        sp(c).edit().putString(K_LEDGER, pruned.toString()).apply()
    }

    /**
     * A missing or unreadable ledger reads as empty, and every reminder then counts as unsent.
     */
    private fun ledger(c: Context): JSONObject =
        runCatching { JSONObject(sp(c).getString(K_LEDGER, "{}") ?: "{}") }.getOrDefault(JSONObject())

    // ───────── Update-Prüfung ─────────

    fun updateSeen(c: Context): Int = sp(c).getInt(K_UPDATE_SEEN, 0)
    fun setUpdateSeen(c: Context, versionCode: Int) = sp(c).edit().putInt(K_UPDATE_SEEN, versionCode).apply()

    fun updateLastCheck(c: Context): Long = sp(c).getLong(K_UPDATE_LAST, 0L)
    fun setUpdateLastCheck(c: Context, ms: Long) = sp(c).edit().putLong(K_UPDATE_LAST, ms).apply()

    // ───────── Navigation ─────────

    fun lastTab(c: Context) = sp(c).getInt(K_LAST_TAB, 0)
    fun setLastTab(c: Context, id: Int) = sp(c).edit().putInt(K_LAST_TAB, id).apply()

    // ───────── Push-Registrierung ─────────

    fun pushSig(c: Context): String = sp(c).getString(K_PUSH_SIG, "") ?: ""
    fun setPushSig(c: Context, sig: String) = sp(c).edit().putString(K_PUSH_SIG, sig).apply()
    fun pushToken(c: Context): String = sp(c).getString(K_PUSH_TOKEN, "") ?: ""
    fun setPushToken(c: Context, token: String) = sp(c).edit().putString(K_PUSH_TOKEN, token).apply()

    /**
     * With both values cleared, the next signature comparison fails and registration runs again.
     */
    fun clearPush(c: Context) = sp(c).edit().remove(K_PUSH_SIG).remove(K_PUSH_TOKEN).apply()
}
