/*
 * Runs ReminderWorker through the test WorkManager against Site, covering account sync with the
 * session cookie, kickoff reminders inside the lead time, final scores, new highlights and
 * finished manager duels. runWorker enqueues the one-off check, marks its constraints as met and
 * waits for it to succeed, so each run is a complete pass. The first test runs twice to show that
 * each notification is posted only once, then opens one to check where it leads; the second shows
 * which games produce nothing and that switching reminders off makes the worker send no requests.
 */
package com.example.kickscope_smartphone

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One fixed now serves both the served games and the scoreboard, so their offsets agree with
     * each other.
     */
    private val now = System.currentTimeMillis() / 1000

    @Before fun setUp() {
        Site.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Runs the one-off check as WorkManager runs it once the network is there. */
    private fun runWorker() {
        ReminderWorker.runNow(app)
        val wm = WorkManager.getInstance(app)
        // single expects exactly one enqueued request; earlier runs have reached SUCCEEDED and no
        // longer match.
        val id = wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().single().id
        // The work waits for network, which the test driver reports as present here.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        Site.idleUntil { wm.getWorkInfoById(id).get()!!.state == WorkInfo.State.SUCCEEDED }
    }

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun board(home: String, away: String, ts: Long, score: String, completed: Boolean) =
        Site.serve("/scores/soccer/all/scoreboard", """{"events":[{"date":"${
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(ts * 1000))}","status":{"type":{"completed":$completed}},
            "competitions":[{"competitors":[
            {"homeAway":"home","score":"${score.substringBefore(':')}","team":{"displayName":"$home"}},
            {"homeAway":"away","score":"${score.substringAfter(':')}","team":{"displayName":"$away"}}]}]}]}""")

    @Test
    fun syncsAccountAndPostsEachReminderOnceOpeningItsPage() {
        // The session cookie is set for Config.BASE, so the worker's requests there carry it.
        CookieManager.getInstance().setCookie(Config.BASE, "ks_session=s1")
        // The account adds Hertha as a followed team and a 60-minute lead, replacing the local
        // default.
        Site.serve("/konto-api.php", """{"loggedIn":true,"prefs":{"fav":{"hertha bsc":"Hertha BSC"},"remind":{"lead":60}}}""")
        // The kickoff 45 minutes ahead falls inside the 60-minute lead; the game two hours ago is
        // the one whose score is looked up.
        Site.games(Triple("Hertha BSC - FC Schalke 04", 45 * 60L, "Fußball"),
            Triple("Union Berlin - Hertha BSC", -2 * 3600L, "Fußball"), now = now)
        // The scoreboard names the teams differently from games.json, yet the result is matched to
        // the followed game and its text uses the scoreboard's names.
        board("1. FC Union Berlin", "Hertha Berlin", now - 2 * 3600, "2:1", completed = true)
        Site.serve("/data/highlights.js", """window.KS_HL = {"items":[{"fixture":"Hertha BSC - VfL Bochum","videoId":"v1"}]};""")
        Site.serve("/manager-notify.php", """{"loggedIn":true,"duels":[{"code":"AB12","status":"done","opponent":"Max","result":"3:1"}]}""")

        runWorker()
        // A second run must post nothing new, because each notification is recorded as sent.
        runWorker()

        assertEquals(60, Prefs.lead(app))
        // A request is logged as method, path, then the Cookie header after a bar, so this shows
        // the account call carried the session.
        assertTrue(Site.requested("GET /konto-api.php?action=me|ks_session=s1").isNotEmpty())
        assertTrue(Site.requested("GET /manager-notify.php|ks_session=s1").isNotEmpty())
        val byTitle = posted().associateBy { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(setOf("\u26BD Hertha BSC spielt gleich", "\u23F1 Endstand: Hertha BSC",
            "\uD83C\uDFAC Highlights: Hertha BSC", "\uD83C\uDFAE Duell beendet"), byTitle.keys)
        // Four notifications after two runs means none was posted twice.
        assertEquals(4, posted().size)
        val result = byTitle.getValue("\u23F1 Endstand: Hertha BSC")
        assertEquals("1. FC Union Berlin 2:1 Hertha Berlin", result.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Notifier.CH_RESULTS, result.channelId)

        val open = shadowOf(result.contentIntent).savedIntent
        // Opening the tap intent in MainActivity loads the results page in the WebView.
        val a = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        assertEquals(Config.URL_RESULTS, shadowOf(a.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun remindsOnlyInsideTheWindowsAndSkipsUnknownDuelStatus() {
        // The team is followed only locally, so the default lead of 30 minutes applies.
        Prefs.setFavTeams(app, listOf("Hertha BSC"), fromAccount = false)
        // Nothing here qualifies: A is 31 minutes away, B began 10 seconds ago, C 30 minutes and D
        // 7 hours ago, and E is not football.
        Site.games(Triple("Hertha BSC - A", 31 * 60L, "Fußball"), Triple("Hertha BSC - B", -10L, "Fußball"),  // lead 30 min
            Triple("C - Hertha BSC", -30 * 60L, "Fußball"), Triple("D - Hertha BSC", -7 * 3600L, "Fußball"),
            Triple("E - Hertha BSC", -2 * 3600L, "Eishockey"), now = now)
        Site.serve("/manager-notify.php", """{"loggedIn":true,"duels":[{"code":"X1","status":"paused"}]}""")
        runWorker()
        assertTrue(posted().isEmpty())
        // None of the past games leads to a scoreboard request.
        assertTrue(Site.requested("GET /scores/").isEmpty())
        // An unknown duel status posts nothing and is not written to the ledger.
        assertFalse(Prefs.alreadySent(app, "mp|X1|paused"))

        Prefs.setRemindersOn(app, false)
        Site.reset()
        runWorker()
        // With reminders off, the worker makes no request at all; the reset has cleared the log,
        // so any request would show.
        assertTrue(Site.seen.isEmpty())
    }
}
