/*
 * Checks two matching rules on fixed data. Crests are looked up by shared name tokens against the
 * list loaded after Site.reset(). A scoreboard result is matched to a game by its sides and
 * kickoff time. Candidates are tokenised with Crests.tokens, so result matching rests on the same
 * tokens.
 */
package com.example.kickscope_smartphone.home

import com.example.kickscope_smartphone.Config
import com.example.kickscope_smartphone.Site
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrestsResultsTest {
    @Test
    fun crestsMatchOnSharedTokens() {
        Site.reset()
        Crests.load()
        assertEquals("${Config.BASE}/crests/fcb.png", Crests.urlFor("FC Bayern München"))
        assertEquals("${Config.BASE}/crests/fcb.png", Crests.urlFor("Bayern"))      // rare token: first best entry
        assertEquals("${Config.BASE}/crests/bvb.png", Crests.urlFor("Borussia Dortmund"))
        assertEquals("${Config.BASE}/crests/afc.png", Crests.urlFor("Arsenal FC"))  // entry of one token
        assertNull(Crests.urlFor("Hertha Berlin"))   // one shared token of two is not enough
        assertNull(Crests.urlFor("United"))          // common token, entries of two tokens
        // Letters are lowercased, diacritics folded and ß spelled ss; the 1 and fc parts are
        // dropped.
        assertEquals(listOf("koln", "munchen", "gross"), Crests.tokens("1. FC Köln/München  Groß"))
        // Two words give their initials, and one word gives its first two letters.
        assertEquals("BD", Crests.monogram("Borussia Dortmund"))
        assertEquals("SC", Crests.monogram("Schalke"))
        assertEquals(8, listOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L").map(Crests::color).toSet().size)
    }

    private val game = Game.from(JSONObject("""{"ts":1700000000,"fixture":"1. FC Köln - FC Bayern München","sport":"Fußball"}"""))!!
    /**
     * A finished entry at the game's kickoff time, with home scoring 1 and away 3 unless told
     * otherwise.
     */
    private fun cand(home: String, away: String, ts: Long = game.ts, done: Boolean = true) =
        Results.Candidate(ts, home, Crests.tokens(home), 1, away, Crests.tokens(away), 3, done)

    @Test
    fun resultsMatchEitherOrderWithinTwoHoursOnceCompleted() {
        assertEquals(Results.Final("Köln", "Bayern Munich", 1, 3), Results.match(listOf(cand("Köln", "Bayern Munich")), game))
        // Listed the other way round, the scores are swapped into the game's order: 3 for home, 1
        // for away.
        assertEquals(Results.Final("Köln", "Bayern Munich", 3, 1), Results.match(listOf(cand("Bayern Munich", "Köln")), game))
        // 7,201 seconds is one second past the two-hour window.
        assertNull(Results.match(listOf(cand("Köln", "Bayern Munich", ts = game.ts + 7_201)), game))
        assertNull(Results.match(listOf(cand("Köln", "Bayern Munich", done = false), cand("Köln", "Bayern")), game))
        assertNull(Results.match(listOf(cand("Köln", "Borussia Dortmund")), game))
    }
}
