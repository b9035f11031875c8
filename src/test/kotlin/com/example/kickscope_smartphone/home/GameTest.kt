/*
 * Plain JUnit, with no Android runner. Each test feeds fixed input and compares the exact output
 * of game parsing, name normalising, fixture splitting, favourite matching and kickoff text.
 */
package com.example.kickscope_smartphone.home

import com.example.kickscope_smartphone.Teams
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that read games: Game.from, Teams, GamesRepo.whenText. */
class GameTest {
    @Test
    fun fromOrdersChannelsAndSplitsFixture() {
        val g = Game.from(JSONObject("""{"ts":1700000000,"fixture":"FC Bayern München - Borussia Dortmund",
            "sport":"Fußball","channels":[{"name":"DAZN","type":"stream"},{"name":"Sky","type":"pay"},
            {"name":"","type":"free"},{"name":"ZDF","type":"free"},{"name":"X","type":"odd"}]}"""))!!
        // Channels come out free first, then pay, then stream, then unknown types; the entry with
        // an empty name is dropped.
        assertEquals(listOf("ZDF", "Sky", "DAZN", "X"), g.channels.map { it.name })
        assertEquals("FC Bayern München", g.home)
        assertEquals("Borussia Dortmund", g.away)
        assertEquals(true, g.hasFree)
        assertNull(Game.from(JSONObject("""{"fixture":"A - B"}""")))
        assertNull(Game.from(JSONObject("""{"ts":1700000000,"fixture":"  "}""")))
        // A fixture that cannot be split keeps its one side, and a missing sport becomes
        // Sonstiges.
        val solo = Game.from(JSONObject("""{"ts":1700000000,"fixture":"Portimão"}"""))!!
        assertEquals(listOf("Portimão"), solo.sides)
        assertEquals("Sonstiges", solo.sport)
    }

    @Test
    fun teamsNormaliseSplitAndMatchFavourites() {
        assertEquals("fc bayern munchen", Teams.norm("  FC Bayern  München "))
        // Unlike Crests.tokens, which spells ß as ss, norm turns it into a space, as it does the
        // slash and the dot.
        assertEquals("gie en 1 fc", Teams.norm("Gießen/1.FC"))
        // Only a spaced separator splits, so a hyphen inside a name stays. Three parts or one part
        // give null.
        assertEquals("Hertha-Zehlendorf" to "Tasmania", Teams.splitFixture("Hertha-Zehlendorf - Tasmania"))
        assertEquals("Lakers" to "Celtics", Teams.splitFixture("Lakers @ Celtics"))
        assertEquals("A" to "B", Teams.splitFixture("A vs. B"))
        assertEquals("A" to "B", Teams.splitFixture("A – B"))
        assertNull(Teams.splitFixture("A - B - C"))
        assertNull(Teams.splitFixture("Portimão"))
        val fav = mapOf("hertha bsc" to "Hertha BSC", "fc schalke 04" to "Schalke")
        assertEquals("Hertha BSC", Teams.matchFavorite("Hertha BSC - FC Schalke 04", fav))
        // Either side can match, and the result is the stored display name, not the fixture's
        // spelling.
        assertEquals("Schalke", Teams.matchFavorite("?? - FC Schalke 04", fav))
        assertNull(Teams.matchFavorite("Hertha BSC", fav))
    }

    @Test
    fun whenTextCountsDownThenRuns() {
        val ts = 1_700_000_000L
        // 1380 s before kickoff is 23 min, and 5400 s is 90 min, shown as 1 Std 30 Min. 2520 s
        // after kickoff is 42 min running. Three hours after, or over a day before, only the clock
        // time is left.
        val kick = "${GamesRepo.clock(ts)} Uhr"
        assertEquals("$kick · in 23 Min", GamesRepo.whenText(ts, ts - 1380))
        assertEquals("$kick · in 1 Std 30 Min", GamesRepo.whenText(ts, ts - 5400))
        assertEquals("$kick · läuft seit 42 Min", GamesRepo.whenText(ts, ts + 2520))
        assertEquals(kick, GamesRepo.whenText(ts, ts + 3 * 3600))
        assertEquals(kick, GamesRepo.whenText(ts, ts - 86_401))
    }
}
