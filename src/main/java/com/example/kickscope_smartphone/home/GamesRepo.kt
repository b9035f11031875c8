package com.example.kickscope_smartphone.home

import com.example.kickscope_smartphone.Config
import com.example.kickscope_smartphone.Http
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Laedt games.json mit den Spielen von heute und morgen samt der Anzahl
 * heutiger Spiele je Sportart.
 *
 * Fehler liefern den zuletzt geladenen Stand aus dem Memory-Cache
 * (null, wenn noch nichts geladen wurde).
 */
object GamesRepo {
    // Zeiten werden immer in Berliner Zeit dargestellt, unabhaengig von der Geraete-Zeitzone.
    private val BERLIN = TimeZone.getTimeZone("Europe/Berlin")

    private var cached: Day? = null
    private var cachedAt: Long = 0L

    /** Ohne [force] wird ein hoechstens 5 Min. alter Cache geliefert. null = kein Netz UND kein Cache. */
    suspend fun load(force: Boolean = false): Day? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // The cache is served for up to 300,000 ms (5 minutes) after the last successful load.
        // Passing force always goes to the network.
        if (!force && cached != null && now - cachedAt < 5 * 60_000L) return@withContext cached

        // If the fetch, the parse or the events array fails, the last cached Day is returned
        // unchanged, and that can be null. cachedAt stays the same, so the next call tries again.
        val body = Http.get(Config.URL_GAMES) ?: return@withContext cached
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return@withContext cached
        val arr = root.optJSONArray("events") ?: return@withContext cached
        val games = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { Game.from(it) }
        }.sortedBy { it.ts }

        // These are Berlin midnights in epoch seconds, which is the same unit as Game.ts.
        val start = startOfDay(0)
        val tomorrow = startOfDay(1)
        val dayAfter = startOfDay(2)
        // Only today's games are counted. The most frequent sport comes first.
        val counts = games.filter { it.ts in start until tomorrow }
            .groupingBy { it.sport }.eachCount().toList().sortedByDescending { it.second }

        // Vereinswappen laden; Fehler werden ignoriert.
        runCatching { Crests.load() }

        val day = Day(
            date = prettyDate(start),
            games = games.filter { it.ts in start until tomorrow },
            tomorrow = games.filter { it.ts in tomorrow until dayAfter },
            sports = counts,
        )
        cached = day
        // The time stamp is taken when the request started, not when it finished.
        cachedAt = now
        day
    }

    fun clock(ts: Long) = SimpleDateFormat("HH:mm", Locale.GERMANY).apply { timeZone = BERLIN }.format(Date(ts * 1000))

    private fun startOfDay(offsetDays: Int): Long {
        val c = Calendar.getInstance(BERLIN)
        // Adding DAY_OF_YEAR rolls over month and year ends.
        c.add(Calendar.DAY_OF_YEAR, offsetDays)
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis / 1000
    }

    private fun prettyDate(ts: Long) =
        SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.GERMANY).apply { timeZone = BERLIN }.format(Date(ts * 1000))

    /** "17:00 Uhr · in 23 Min" bzw. "… · läuft seit 42 Min". */
    fun whenText(ts: Long, now: Long): String {
        val kick = "${clock(ts)} Uhr"
        // The difference is in seconds. For example, 1380 gives "in 23 Min" and 5400 gives "in 1
        // Std 30 Min". Anything under 60 shows "in 0 Min".
        val diff = ts - now
        return when {
            diff in 1..86400 -> if (diff / 60 < 60) "$kick · in ${diff / 60} Min"
                else "$kick · in ${diff / 3600} Std ${(diff % 3600) / 60} Min"
            // The running text is shown from kickoff until just under 3 hours after it. After
            // that, only the time remains.
            diff <= 0 && -diff < Game.LIVE_WINDOW -> "$kick · läuft seit ${-diff / 60} Min"
            else -> kick
        }
    }
}
