/*
 * Looks up the final score of a finished game from scoreboard feeds fetched for today and
 * yesterday. finalScore maps the game's sport to one or more board paths and pools their
 * candidates. candidates downloads each board, turns each event into a Candidate through
 * parseEvent and caches the list. match then picks the candidate that best fits the fixture's team
 * tokens within two hours of the game's start. The board cache stays shared until clearCache
 * empties it.
 */
package com.example.kickscope_smartphone.home

import com.example.kickscope_smartphone.Http
import com.example.kickscope_smartphone.Teams
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Past results from the public ESPN scoreboard API, for today and yesterday. A game's final score
 * is matched on its fixture and start time, and is only returned once ESPN marks the event completed.
 */
object Results {
    // The JVM property `ks.scores` points the scoreboards at another address (runs and tests here).
    private val API = System.getProperty("ks.scores")?.let { it.trimEnd('/') + "/" }
        ?: "https://site.api.espn.com/apis/site/v2/sports/"
    /**
     * Sports without an entry are unsupported, and finalScore returns null for them; a sport with
     * several boards is matched against all of their events together.
     */
    private val BOARDS = mapOf(
        "Fußball" to listOf("soccer/all"),
        "Baseball" to listOf("baseball/mlb"),
        "Basketball" to listOf("basketball/nba", "basketball/wnba", "basketball/fiba"),
        "Australian Rules" to listOf("australian-football/afl"),
    )

    data class Candidate(
        val ts: Long,
        val homeName: String, val homeTokens: List<String>, val homeScore: Int,
        val awayName: String, val awayTokens: List<String>, val awayScore: Int,
        val completed: Boolean,
    )
    data class Final(val home: String, val away: String, val homeScore: Int, val awayScore: Int)

    /**
     * Keyed by board path. A board whose fetches all failed is still stored, as an empty list, so
     * it is not requested again until clearCache runs.
     */
    private val boardCache = HashMap<String, List<Candidate>>()

    fun clearCache() = boardCache.clear()
    fun supports(sport: String): Boolean = BOARDS.containsKey(sport)

    fun finalScore(game: Game): Final? {
        val boards = BOARDS[game.sport] ?: return null
        return match(boards.flatMap { candidates(it) }, game)
    }

    /**
     * Each fixture team needs at least one token on one side of a candidate. The score is 2.0 plus
     * 0.1 per overlapping token; for example, two tokens on home and one on away give 2.3. The
     * result lists the fixture's first team first.
     */
    internal fun match(cands: List<Candidate>, game: Game): Final? {
        val (a, b) = Teams.splitFixture(game.fixture) ?: return null
        val fa = Crests.tokens(a)
        val fb = Crests.tokens(b)
        if (fa.isEmpty() || fb.isEmpty()) return null
        var best: Candidate? = null
        var bestScore = 0.0
        var swapped = false
        for (c in cands) {
            // Timestamps are epoch seconds, so 7_200 allows two hours either way.
            if (abs(c.ts - game.ts) > 7_200) continue
            // Both sides must share tokens; the fixture may list the teams in either order.
            val faOnHome = overlap(fa, c.homeTokens)
            val fbOnAway = overlap(fb, c.awayTokens)
            val directScore = if (faOnHome > 0 && fbOnAway > 0) 2.0 + 0.1 * (faOnHome + fbOnAway) else 0.0
            val faOnAway = overlap(fa, c.awayTokens)
            val fbOnHome = overlap(fb, c.homeTokens)
            val swappedScore = if (faOnAway > 0 && fbOnHome > 0) 2.0 + 0.1 * (faOnAway + fbOnHome) else 0.0
            val s = max(directScore, swappedScore)
            // A strict comparison keeps the earlier candidate on ties, and the orientation counts
            // as swapped only when it scores strictly higher.
            if (s > bestScore) { bestScore = s; best = c; swapped = swappedScore > directScore }
        }
        // Any real match scores at least 2.2, so this only rejects the case where no candidate
        // matched.
        if (best == null || bestScore < 2.0) return null
        // The best match must be completed; a lower-scoring completed candidate is not used
        // instead.
        if (!best.completed) return null
        return if (swapped) Final(best.awayName, best.homeName, best.awayScore, best.homeScore)
        else Final(best.homeName, best.awayName, best.homeScore, best.awayScore)
    }

    private fun overlap(a: List<String>, b: List<String>) = a.count { it in b }

    private fun candidates(board: String): List<Candidate> {
        boardCache[board]?.let { return it }
        val out = mutableListOf<Candidate>()
        // Offsets 0 and -1 are today and yesterday. A missing body or unparseable JSON skips that
        // day only.
        for (offset in 0 downTo -1) {
            val body = Http.get(
                "$API$board/scoreboard?dates=${ymd(offset)}&limit=900",
                timeoutMs = 20_000,
                userAgent = Http.UA_BROWSER,
            ) ?: continue
            val events = runCatching { JSONObject(body).optJSONArray("events") }.getOrNull() ?: continue
            for (i in 0 until events.length()) {
                parseEvent(events.optJSONObject(i) ?: continue)?.let(out::add)
            }
        }
        boardCache[board] = out
        return out
    }

    /**
     * Uses the same event parsing as candidates, but takes JSON directly, with no request and no
     * cache.
     */
    internal fun parseBoard(json: String): List<Candidate> {
        val events = runCatching { JSONObject(json).optJSONArray("events") }.getOrNull() ?: return emptyList()
        return buildList(events.length()) {
            for (i in 0 until events.length()) {
                parseEvent(events.optJSONObject(i) ?: continue)?.let(::add)
            }
        }
    }

    /**
     * Reads only the first competition. Any competitor not marked home is taken as away, so a
     * later one overwrites an earlier one. A score of -1 marks it as missing or non-numeric, and
     * such events are dropped.
     */
    private fun parseEvent(e: JSONObject): Candidate? {
        val comps = e.optJSONArray("competitions") ?: return null
        val comp = comps.optJSONObject(0) ?: return null
        val competitors = comp.optJSONArray("competitors") ?: return null
        var homeName = ""; var homeTok = emptyList<String>(); var homeScore = -1
        var awayName = ""; var awayTok = emptyList<String>(); var awayScore = -1
        for (j in 0 until competitors.length()) {
            val cteam = competitors.optJSONObject(j) ?: continue
            val team = cteam.optJSONObject("team") ?: continue
            val disp = team.optString("displayName", "")
            // Tokens come from both the display name and the short name, so a fixture using either
            // can match.
            val tok = Crests.tokens(disp + " " + team.optString("shortDisplayName", ""))
            val score = cteam.optString("score", "").toIntOrNull() ?: -1
            if (cteam.optString("homeAway") == "home") { homeName = disp; homeTok = tok; homeScore = score }
            else { awayName = disp; awayTok = tok; awayScore = score }
        }
        if (homeTok.isEmpty() || awayTok.isEmpty() || homeScore < 0 || awayScore < 0) return null
        val ts = parseDate(e.optString("date", "")) ?: return null
        val completed = e.optJSONObject("status")?.optJSONObject("type")?.optBoolean("completed", false) ?: false
        return Candidate(ts, homeName, homeTok, homeScore, awayName, awayTok, awayScore, completed)
    }

    /**
     * Tries minute precision first and then seconds, both read as UTC, and returns epoch seconds
     * or null.
     */
    private fun parseDate(s: String): Long? {
        if (s.isBlank()) return null
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(s)!!.time / 1000
        }.recoverCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(s)!!.time / 1000
        }.getOrNull()
    }

    private fun ymd(offsetDays: Int): String {
        // For example, offset -1 subtracts 86,400,000 ms; the date is formatted in the default
        // time zone.
        val c = System.currentTimeMillis() + offsetDays * 86_400_000L
        return SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(c))
    }
}
