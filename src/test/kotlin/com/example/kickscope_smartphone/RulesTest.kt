/*
 * Checks the rules under the screens and jobs without an activity: GamesRepo.load splitting events
 * by Berlin calendar day, counting sports and keeping its cache and last good day; HomeAdapter
 * picking the hero game and building its rows; Prefs merging followed teams, toggling variants,
 * clamping the lead and expiring the sent ledger; and UpdateChecker's daily limit and seen
 * versions. setUp calls Site.reset, which also clears GamesRepo's cached day, so each test starts
 * with a fresh load.
 */
package com.example.kickscope_smartphone

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.kickscope_smartphone.home.Channel
import com.example.kickscope_smartphone.home.Day
import com.example.kickscope_smartphone.home.Game
import com.example.kickscope_smartphone.home.GamesRepo
import com.example.kickscope_smartphone.home.HomeAdapter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the jobs: GamesRepo's days and cache, HomeAdapter's rows, Prefs, UpdateChecker. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis() / 1000

    @Before fun setUp() = Site.reset()

    @Test
    fun gamesRepoSplitsBerlinDaysAndServesItsCache() = runBlocking {
        // Three games fall today, one at 01:00 tomorrow and one the day after, which appears in
        // neither list.
        Site.games(Triple("A - B", Site.today(600), "Fußball"), Triple("C - D", Site.today(900), "Tennis"),
            Triple("E - F", Site.today(1200), "Fußball"), Triple("G - H", Site.berlinMidnight(1, 3600), "Tennis"),
            Triple("I - J", Site.berlinMidnight(2, 3600), "Fußball"))
        val day = GamesRepo.load()!!
        assertEquals(listOf("A - B", "C - D", "E - F"), day.games.map { it.fixture })
        assertEquals(listOf("G - H"), day.tomorrow.map { it.fixture })
        // Counts cover only today's games, with the tomorrow Tennis game not counted.
        assertEquals(listOf("Fußball" to 2, "Tennis" to 1), day.sports)

        Site.games(Triple("X - Y", Site.today(600), "Fußball"))
        // A second load within five minutes returns the same object without fetching, even though
        // the served games have changed.
        assertSame(day, GamesRepo.load())                      // within five minutes
        assertEquals(listOf("X - Y"), GamesRepo.load(force = true)!!.games.map { it.fixture })
        Site.serve("/data/games.json", "<html>")
        // A body that does not parse keeps the last good day instead of returning null.
        assertEquals(listOf("X - Y"), GamesRepo.load(force = true)!!.games.map { it.fixture })   // last good day
        // Three fetches: the first load and the two forced ones; the cached call made none.
        assertEquals(3, Site.requested("GET /data/games.json").size)
    }

    /**
     * Each test game has one channel, free or pay, and takes its two teams from the fixture split
     * on the dash.
     */
    private fun game(fixture: String, inSec: Long, free: Boolean = false, sport: String = "Fußball") = Game(sport, "Liga",
        fixture, now + inSec, "", listOf(if (free) Channel("ZDF", "free", "") else Channel("Sky", "pay", "")), false,
        fixture.substringBefore(" - "), fixture.substringAfter(" - "))

    /** The texts of every row as the list binds them. */
    private fun HomeAdapter.rows(): List<List<String>> {
        // createViewHolder needs a parent with a layout manager to inflate row views into.
        val parent = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }
        return (0 until itemCount).map { i ->
            val holder = createViewHolder(parent, getItemViewType(i))
            bindViewHolder(holder, i)
            texts(holder.itemView)
        }
    }


    @Test
    fun homeAdapterPicksNextGameAndFallsBackToTomorrow() {
        // The four callbacks do nothing, since only the bound texts are checked.
        val adapter = HomeAdapter({}, {}, {}, {})
        val later = listOf(game("A - B", 600), game("C - D", 900, free = true), game("E - F", 1200))
        adapter.submit(Day("Heute", later, emptyList(), listOf("Fußball" to 3)), null, now, app)
        // With no team followed, C - D becomes the hero because it has a free channel, although A
        // - B starts earlier.
        assertTrue("C\nD" in adapter.rows()[0])                               // a free channel first
        Prefs.setFavTeams(app, listOf("F"), fromAccount = false)
        adapter.submit(Day("Heute", later, emptyList(), listOf("Fußball" to 3)), null, now, app)
        val rows = adapter.rows()
        // Once F is followed, E - F takes the hero slot over the free game, with the followed-team
        // label.
        assertTrue("E\nF" in rows[0] && "Als Nächstes · dein Team" in rows[0])   // then a followed team
        // The other two games are listed once each with an em dash; the hero game is not repeated.
        assertEquals(listOf("A — B", "C — D"), rows.mapNotNull { r -> r.firstOrNull { "—" in it } })

        // Five games that began one to five minutes ago, so nothing is left to start later today.
        val live = (1..5).map { game("L$it - M$it", -60L * it) }
        val tomorrow = listOf(game("T - U", 86_400, sport = "Tennis"), game("V - W", 90_000))
        // The sport filter is set to football, so the Tennis game tomorrow must not appear
        // anywhere.
        adapter.submit(Day("Heute", live, tomorrow, listOf("Fußball" to 5)), "Fußball", now, app)
        val all = adapter.rows()
        assertTrue(listOf("Jetzt live", "alle 5 →") in all)
        assertTrue(listOf("Morgen") in all)
        // With no game ahead today, the hero falls back to tomorrow's football game.
        assertTrue("V\nW" in all[0])                         // tomorrow's game of the picked sport
        assertFalse(all.flatten().any { "T — U" in it || "T\nU" in it })
    }

    @Test
    fun prefsMergeSourcesToggleVariantsClampLeadAndExpireLedger() {
        Prefs.setFavTeams(app, listOf("Hertha BSC"), fromAccount = true)
        Prefs.setFavTeams(app, listOf("hertha bsc", "Union"), fromAccount = false)
        Prefs.toggleNativeFav(app, listOf("HERTHA BSC"))
        // All sources merge under lower-case keys, so Hertha appears once, with its display name
        // taken from the toggle.
        assertEquals(mapOf("hertha bsc" to "HERTHA BSC", "union" to "Union"), Prefs.favTeams(app))
        assertEquals(listOf("hertha bsc", "union"), Prefs.favTeams(app).keys.toList())
        Prefs.setFavTeams(app, emptyList(), fromAccount = false)
        // Clearing the local list leaves the account and toggled entries.
        assertEquals(setOf("hertha bsc"), Prefs.favTeams(app).keys)

        // Neither A nor B is followed yet, so the toggle turns both on and returns true.
        assertTrue(Prefs.toggleNativeFav(app, listOf("A", "B")))
        assertFalse(Prefs.toggleNativeFav(app, listOf("B", "C")))             // one variant on: all off
        assertEquals(setOf("hertha bsc", "a"), Prefs.nativeFavs(app).keys)
        // Following any one variant counts as following.
        assertTrue(Prefs.isFollowing(app, listOf("x", "a")))

        // The lead is clamped to the range 5 to 180 minutes.
        Prefs.setLead(app, 200); assertEquals(180, Prefs.lead(app))
        Prefs.setLead(app, 0); assertEquals(5, Prefs.lead(app))

        Prefs.markSent(app, "k1", now + 100)
        // An entry whose expiry has passed reads as not sent.
        Prefs.markSent(app, "k2", now - 1)
        assertTrue(Prefs.alreadySent(app, "k1"))
        assertFalse(Prefs.alreadySent(app, "k2"))
    }

    @Test
    fun updateCheckThrottlesDailyAndSkipsSeenVersions() {
        Site.serve("/app-version.json", """{"versionCode":4,"versionName":"3.1"}""")
        // A missing URL falls back to Config.URL_DOWNLOAD and missing notes to an empty string.
        assertEquals(UpdateChecker.Info(4, "3.1", Config.URL_DOWNLOAD, ""), UpdateChecker.check(app))
        assertNull(UpdateChecker.check(app))                                  // once a day
        assertEquals(1, Site.requested("GET /app-version.json").size)
        // Marking 4 as seen and resetting the last-check time shows that the seen version alone
        // blocks the next check.
        Prefs.setUpdateSeen(app, 4); Prefs.setUpdateLastCheck(app, 0)
        assertNull(UpdateChecker.check(app))
        // force skips both the daily limit and the seen version.
        assertEquals(4, UpdateChecker.check(app, force = true)!!.versionCode)
        Site.serve("/app-version.json", """{"versionCode":3}""")
        // Version code 3 is not offered even when forced.
        assertNull(UpdateChecker.check(app, force = true))
    }
}
