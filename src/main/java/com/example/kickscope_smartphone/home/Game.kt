package com.example.kickscope_smartphone.home

import com.example.kickscope_smartphone.Teams
import org.json.JSONObject

/** Ein kommendes Spiel aus games.json. */
data class Game(
    val sport: String,
    val competition: String,
    val fixture: String,
    val ts: Long,
    val note: String,
    val channels: List<Channel>,   // free → pay → Rest sortiert
    val channelsInferred: Boolean, // Sender sind keine bestätigten Live-Übertragungsrechte
    val home: String?,             // sauber gesplittete Teams (nur bei eindeutigem "Team - Team")
    val away: String?,
) {
    /** Seiten, unter denen das Spiel geführt wird. */
    val sides: List<String> get() = if (home != null && away != null) listOf(home, away) else listOf(fixture)
    val hasFree: Boolean get() = channels.any { it.isFree }
    /**
     * Half-open window in seconds: with ts = 1000 the game is live from 1000 through 11799. At now
     * == ts it is live but no longer upcoming.
     */
    fun isLive(now: Long) = now >= ts && now < ts + LIVE_WINDOW
    fun isUpcoming(now: Long) = ts > now

    companion object {
        /** Fenster von 3 h nach Anpfiff, in dem ein Spiel als live gilt. */
        const val LIVE_WINDOW = 3 * 3600L

        /**
         * Returns null when ts is missing or not positive, or when fixture is blank. Channel
         * entries without a name are dropped.
         */
        fun from(o: JSONObject): Game? {
            val ts = o.optLong("ts", 0L)
            if (ts <= 0L) return null              // strukturierter Pflichtwert
            val fixture = o.optString("fixture", "").trim()
            if (fixture.isEmpty()) return null     // nie aus note rekonstruieren

            val chans = mutableListOf<Channel>()
            o.optJSONArray("channels")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val co = arr.optJSONObject(i) ?: continue
                    val name = co.optString("name", "").trim()
                    if (name.isNotEmpty()) {
                        chans += Channel(name, co.optString("type", ""), co.optString("url", ""))
                    }
                }
            }
            // free → pay → Rest (stabil).
            val rank = mapOf("free" to 0, "pay" to 1, "stream" to 2)
            // sortBy is stable, so "stream" and unknown types share rank 2 and keep their JSON
            // order.
            chans.sortBy { rank[it.type] ?: 2 }

            // A null split leaves home and away null, so sides falls back to the whole fixture.
            val sides = Teams.splitFixture(fixture)
            return Game(
                sport = o.optString("sport", "").ifBlank { "Sonstiges" },
                competition = o.optString("competition", ""),
                fixture = fixture,
                ts = ts,
                note = o.optString("note", ""),
                channels = chans,
                channelsInferred = o.optBoolean("chansInferred", false),
                home = sides?.first,
                away = sides?.second,
            )
        }
    }
}
