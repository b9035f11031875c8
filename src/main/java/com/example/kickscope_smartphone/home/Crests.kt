package com.example.kickscope_smartphone.home

import com.example.kickscope_smartphone.Config
import com.example.kickscope_smartphone.Http

import java.text.Normalizer
import org.json.JSONArray

/**
 * Resolves team crest URLs from the site's data/crests.js manifest.
 * Loaded once per process.
 */
object Crests {

    private val TOK_MAP = mapOf(
        'ø' to "", 'æ' to "", 'œ' to "", 'ß' to "ss", 'ł' to "",
        'đ' to "", 'ð' to "", 'þ' to "", 'ı' to "", 'ħ' to "",
        'ŋ' to "", 'ŧ' to "",
    )
    private val COMBINING = Regex("\\p{Mn}+")
    private val NON_WORD = Regex("[^a-z0-9]+")

    private var names: List<String> = emptyList()
    private var files: List<String> = emptyList()
    private var entryTokens: List<List<String>> = emptyList()
    private var index: Map<String, MutableList<Int>> = emptyMap()
    val ready: Boolean get() = names.isNotEmpty()

    /** Lowercased, accent-stripped words of at least 3 characters. */
    fun tokens(name: String): List<String> {
        val s = name
            .lowercase()
            .map { TOK_MAP[it] ?: it.toString() }
            .joinToString("")
        val norm = NON_WORD.replace(COMBINING.replace(
            Normalizer.normalize(s, Normalizer.Form.NFD), ""
        ), " ")
        return norm.split(' ').filter { it.length >= 3 }
    }

    /** Parse data/crests.js — entries are [name, file] arrays. */
    @Synchronized
    fun load() {
        if (ready) return
        val js = Http.get("${Config.BASE}/data/crests.js", timeoutMs = 20000) ?: return
        val l = js.indexOf('[')
        val r = js.lastIndexOf(']')
        if (l < 0 || r <= l) return
        val arr = runCatching { JSONArray(js.substring(l, r + 1)) }.getOrNull() ?: return
        val newNames = ArrayList<String>(arr.length())
        val newFiles = ArrayList<String>(arr.length())
        val newTokens = ArrayList<List<String>>(arr.length())
        val newIndex = HashMap<String, MutableList<Int>>()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONArray(i) ?: continue
            val n = e.optString(0, ""); val f = e.optString(1, "")
            if (n.isEmpty() || f.isEmpty()) continue
            val tk = tokens(n); val entry = newNames.size
            newNames.add(n); newFiles.add(f); newTokens.add(tk)
            for (t in tk) newIndex.getOrPut(t) { ArrayList() }.add(entry)
        }
        names = newNames; files = newFiles; entryTokens = newTokens; index = newIndex
    }

    private val cache = HashMap<String, String>()      // team → absolute url ("" = no crest)

    /** Best-scoring entry for the team name (match>=2 rule; ≥1 for a single-word name
     *  whose token is rare or whose entry has a single token). Entries with more
     *  matching tokens win, then the lowest count of unmatched tokens. */
    @Synchronized
    fun urlFor(team: String): String? {
        if (!ready) return null
        cache[team]?.let { return it.ifEmpty { null } }
        val toks = tokens(team)
        if (toks.isEmpty()) { cache[team] = ""; return null }
        val seen = HashSet<Int>(); var bestFile = ""; var best = Int.MAX_VALUE; var bestScore = 0
        for (tk in toks) {
            val bucket = index[tk] ?: continue
            val rare = bucket.size <= 3
            for (e in bucket) {
                if (!seen.add(e)) continue
                val et = entryTokens[e]; var matches = 0
                for (t in toks) if (et.contains(t)) matches++
                val ok = matches >= 2 || (matches >= 1 && toks.size == 1 && (rare || et.size == 1))
                if (!ok) continue
                val score = et.size - matches + (toks.size - matches)
                // Keep the best-scoring entry; the first one wins at equal score.
                if (matches > bestScore || (matches == bestScore && score < best)) {
                    best = score; bestScore = matches; bestFile = files[e]
                }
            }
        }
        val url = if (bestFile.isEmpty()) "" else Config.BASE + bestFile
        cache[team] = url
        return url.ifEmpty { null }
    }

    /** Two-letter initials for a placeholder crest. */
    fun monogram(team: String): String {
        val words = team.split(' ').filter { it.length > 1 }
        return when {
            words.isEmpty() -> team.take(2).uppercase()
            words.size == 1 -> words[0].take(2).uppercase()
            else -> (words[0].take(1) + words[1].take(1)).uppercase()
        }
    }

    fun color(team: String): Int {
        // Eight club colours, each dark enough for the white monogram.
        val palette = intArrayOf(
            0xFFC8102E.toInt(), 0xFF1D428A.toInt(), 0xFF00843D.toInt(), 0xFF6C1D45.toInt(),
            0xFFC4500F.toInt(), 0xFF5B2C83.toInt(), 0xFF00778B.toInt(), 0xFF3D4454.toInt(),
        )
        var h = 0; for (ch in team) h = h * 31 + ch.code
        return palette[(h % 8 + 8) % 8]
    }
}
