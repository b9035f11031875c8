/*
 * Drives MainActivity under Robolectric against the local HTTP server that Site runs, and checks
 * the native Start list, the game sheet, the settings dialog, the update prompt and the
 * notification permission request. Each test starts from setUp, which clears Site's files, its
 * request log and the GamesRepo cache, and installs a WorkManager that runs work synchronously, so
 * queued reminder work can be read back at once. Most tests serve games through Site.games, start
 * the activity and then poll with Site.idleUntil, because loads finish on background threads and
 * post back to the main looper. Assertions read the visible texts of the laid-out list through
 * texts and shownViews.
 */
package com.example.kickscope_smartphone

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The native Start screen, the game sheet, settings, update check and the permission ask. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reset has to happen before any activity starts, or games served and the day cached by an
     * earlier test would leak into this one.
     */
    @Before fun setUp() {
        Site.reset()
        // With the synchronous executor, enqueued work shows up in the WorkInfo queries as soon as
        // it is enqueued, so remindersScheduled needs no waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * setup() takes the activity through create, start and resume, so its first load has been
     * started by the time this returns.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.web() = shadowOf(findViewById<WebView>(R.id.webview))

    /**
     * RecyclerView only creates children once it is measured and laid out, and Robolectric does
     * neither by itself, so this forces a 1080 by 8000 layout; the tall height lets rows further
     * down be bound too.
     */
    private fun MainActivity.list(): RecyclerView = findViewById<RecyclerView>(R.id.homeList).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 8000)
    }

    /**
     * Waits until the list has more than two children, which the tests take to mean the served day
     * has been loaded and bound.
     */
    private fun startWith(vararg g: Triple<String, Long, String>): MainActivity {
        Site.games(*g)
        return start().apply { Site.idleUntil { list().childCount > 2 } }
    }

    private fun MainActivity.shown() = texts(list())
    /**
     * Matches the whole text exactly and clicks the first visible match; if no visible view has
     * that text, first throws and the test fails.
     */
    private fun MainActivity.tap(text: String) = shownViews(list()).first { (it as? TextView)?.text == text }.performClick()

    /**
     * Only ENQUEUED counts, so work that has already succeeded or been cancelled does not read as
     * scheduled.
     */
    private fun remindersScheduled(a: MainActivity) = WorkManager.getInstance(a)
        .getWorkInfosForUniqueWork("ks_reminders").get().any { it.state == WorkInfo.State.ENQUEUED }

    /**
     * Four games began 600, 300, 200 and 100 seconds ago and count as live; the two later ones go
     * through Site.today so they stay before Berlin's next midnight. Site.games gives every event
     * one free and one pay channel, so all six also count as free TV.
     */
    private val today = arrayOf(
        Triple("Hertha BSC - FC Schalke 04", -600L, "Fußball"),
        Triple("Alba Berlin - Bayern Basketball", -300L, "Basketball"),
        Triple("VfL Bochum - 1. FC Köln", -200L, "Fußball"),
        Triple("Werder Bremen - VfB Stuttgart", -100L, "Fußball"),
        Triple("Borussia Dortmund - FC Bayern München", Site.today(3600), "Fußball"),
        Triple("SC Freiburg - Mainz 05", Site.today(7200), "Fußball"),
    )

    @Test
    fun startsOfflineThenRetryLoads() {
        val a = start()
        // Nothing is served for games.json yet, so the load fails and the state panel with its
        // retry button appears, naming the host from Config.BASE.
        Site.idleUntil { a.findViewById<View>(R.id.homeStateBtn).visibility == View.VISIBLE }
        assertEquals("Keine Verbindung zu 127.0.0.1.", a.findViewById<TextView>(R.id.homeStateText).text)
        // The games are served only now, so it is the retry click that loads them.
        Site.games(*today)
        a.findViewById<View>(R.id.homeStateBtn).performClick()
        Site.idleUntil { a.list().childCount > 2 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.homeState).visibility)
    }

    @Test
    fun startScreenShowsTodaysGamesFromTheSite() {
        val a = startWith(*today)
        val shown = a.shown()
        // Six events, six with a free channel, four with a start in the past, which gives the
        // summary line.
        assertTrue(shown.toString(), "6 Übertragungen  ·  6 Free-TV  ·  4 live" in shown)
        assertTrue("Jetzt live" in shown && "alle 4 →" in shown)
        // Only three of the four live cards are shown at first, each labelled with the competition
        // in capitals.
        assertEquals(3, shown.count { it.startsWith("LIGA · ") })
        // The next game, Dortmund, fills the hero card with the two teams on separate lines;
        // Freiburg follows under the later-today heading with an em dash.
        assertTrue("Borussia Dortmund\nFC Bayern München" in shown)
        assertTrue("SC Freiburg — Mainz 05" in shown && "Danach heute" in shown)
        // One fetch of games.json means the screen loaded the day once and did not repeat the
        // request while binding.
        assertEquals(1, Site.requested("GET /data/games.json").size)
        a.tap("alle 4 →")
        // After the expand tap, all four live cards are listed.
        assertEquals(4, a.shown().count { it.startsWith("LIGA · ") })
    }

    @Test
    fun startComesBackAfterRecreationAndStopsTickingOnceDestroyed() {
        Site.games(*today)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        Site.idleUntil { c.get().list().childCount > 2 }
        // After recreate, the new activity must show Start again and reload its list.
        c.recreate()                                   // rotation while Start is shown
        assertTrue(c.get().homeShown())
        Site.idleUntil { c.get().list().childCount > 2 }
        // Reads the private home field and its ticker Handler by reflection; a pending message
        // with what 0 is the scheduled minute tick.
        val home = MainActivity::class.java.getDeclaredField("home").apply { isAccessible = true }.get(c.get())
        val ticker = home.javaClass.getDeclaredField("ticker").apply { isAccessible = true }.get(home) as Handler
        assertTrue(ticker.hasMessages(0))
        c.pause().stop().destroy()
        // Runs the main looper past a full minute after destroy, so a tick that was still posted
        // would have run and posted itself again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertFalse(ticker.hasMessages(0))             // the minute tick no longer holds the activity
    }

    @Test
    fun sportPillShowsOnlyThatSport() {
        val a = startWith(*today)
        // The pill label is the sport name, two spaces and its game count; tapping it filters the
        // list and the summary to that sport.
        a.tap("Basketball  1")
        val shown = a.shown()
        assertTrue("Alba Berlin — Bayern Basketball" in shown)
        assertFalse("Hertha BSC — FC Schalke 04" in shown)
        assertTrue("1 Übertragungen  ·  1 Free-TV  ·  1 live" in shown)
        // Tapping the pill for all sports brings back every game.
        a.tap("Alle")
        assertTrue("Hertha BSC — FC Schalke 04" in a.shown())
    }

    @Test
    fun gameSheetShowsTheGameAndWebOpensLivePage() {
        // The game began 600 seconds ago, so the sheet reads 600 / 60 = 10 minutes running.
        val a = startWith(Triple("Hertha BSC - FC Schalke 04", -600L, "Fußball"))
        a.list().findViewById<View>(R.id.liveCard).performClick()
        val sheet = ShadowDialog.getLatestDialog() as Dialog
        assertEquals("Hertha BSC - FC Schalke 04", sheet.findViewById<TextView>(R.id.shFixture).text)
        assertEquals("LIGA", sheet.findViewById<TextView>(R.id.shCompetition).text)
        assertTrue(sheet.findViewById<TextView>(R.id.shWhen).text.endsWith("läuft seit 10 Min · Fußball"))
        // Each channel row shows its name and a label for its type: free becomes Free-TV and pay
        // becomes Pay-TV.
        assertTrue(texts(sheet.findViewById(R.id.shChannels)).containsAll(listOf("ZDF", "Free-TV", "Sky", "Pay-TV")))
        sheet.findViewById<View>(R.id.shWeb).performClick()
        // The web button hands the live page to the WebView rather than opening another screen.
        assertEquals(Config.URL_LIVE, a.web().lastLoadedUrl)
    }

    @Test
    fun followFromHeroAndSheetTogglesEveryVariant() {
        val a = startWith(Triple("Borussia Dortmund - FC Bayern München", Site.today(3600), "Fußball"))
        a.tap("☆  Erinnern")
        // Following stores both teams under lower-case keys, with the umlaut folded to a plain
        // letter, as the München key shows.
        assertEquals(setOf("borussia dortmund", "fc bayern munchen"), Prefs.nativeFavs(a).keys)
        assertEquals("Erinnerung an – wir melden uns vor dem Anpfiff.", ShadowToast.getTextOfLatestToast())
        // Following a team is enough to queue the reminder work.
        assertTrue(remindersScheduled(a))
        assertTrue("★  Erinnerung an" in a.shown())

        // Details opens the sheet for the same game, and its follow button reflects the state set
        // from the hero card; one click clears both teams.
        a.tap("Details")
        val follow = (ShadowDialog.getLatestDialog() as Dialog).findViewById<Button>(R.id.shFollow)
        assertEquals("★  Folgst du – nicht mehr folgen", follow.text)
        follow.performClick()
        assertTrue(Prefs.nativeFavs(a).isEmpty())
        assertEquals("☆  Folgen & vor dem Anstoß erinnern", follow.text)
    }

    @Test
    fun shareBuildsCardAndOffersItThroughTheFileProvider() {
        val a = startWith(Triple("Hertha BSC - FC Schalke 04", Site.today(3600), "Fußball"))
        a.tap("Details")
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(R.id.shShare).performClick()
        var chooser: Intent? = null
        // The card is rendered off the main thread, so this polls until a chooser intent has been
        // started; nextStartedActivity removes each intent it returns, which is why the chooser is
        // kept once found.
        Site.idleUntil { shadowOf(a.application).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }
            ?.also { chooser = it } != null }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image reaches other apps only as a FileProvider content URI for
        // share/kickscope-spiel.png, not as a file path.
        assertEquals("content://de.kickscope.app.share/share/kickscope-spiel.png", uri.toString())
        assertEquals("image/png", send.type)
        // The same file sits in the cache dir and decodes as a 1080 by 1080 PNG.
        val card = BitmapFactory.decodeFile(File(a.cacheDir, "share/kickscope-spiel.png").path)
        assertEquals(1080, card.width)
        assertEquals(1080, card.height)
    }

    @Test
    fun settingsTurnRemindersOffSetLeadAndCheckForUpdate() {
        val a = start()
        // The permission is granted first, so turning reminders back on is able to schedule the
        // work.
        shadowOf(a.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        fun settings(): AlertDialog {
            // Settings open from a long press on the account tab; each call opens a fresh dialog.
            a.findViewById<BottomNavigationView>(R.id.nav).findViewById<View>(R.id.nav_konto).performLongClick()
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        fun AlertDialog.pick(i: Int) = listView.performItemClick(listView, i, i.toLong())

        // Item 0 toggles reminders, so two picks go off and back on.
        settings().pick(0)
        assertFalse(Prefs.remindersOn(a))
        assertEquals("Erinnerungen ausgeschaltet", ShadowToast.getTextOfLatestToast())
        settings().pick(0)
        assertTrue(Prefs.remindersOn(a))
        assertTrue(remindersScheduled(a))

        val s = settings()
        // Item 1 shows the current lead, 30 minutes when nothing has been set.
        assertEquals("Vorlauf: 30 Minuten vor Anstoß", s.listView.adapter.getItem(1))
        s.pick(1)
        (ShadowDialog.getLatestDialog() as AlertDialog).pick(2)
        assertEquals(60, Prefs.lead(a))

        // Item 3 runs an update check; with no newer version served, it ends in the up-to-date
        // toast.
        settings().pick(3)
        Site.idleUntil { ShadowToast.getTextOfLatestToast() == "Die App ist aktuell." }
        // Two requests in all: the check the activity makes at launch and the one from this item.
        assertEquals(1, Site.requested("GET /app-version.json").size - 1)
    }

    @Test
    fun newerVersionIsOfferedUntilLaterMarksItSeen() {
        // Version code 4 is served as newer than the installed app, with notes that the dialog
        // shows as its message.
        Site.serve("/app-version.json", """{"versionCode":4,"versionName":"3.1","url":"${Config.URL_DOWNLOAD}","notes":"Neu"}""")
        val a = start()
        var d: AlertDialog? = null
        // The prompt comes from the launch check without any tap, once the background request has
        // returned.
        Site.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.also { d = it } != null }
        assertEquals("Neu", d!!.findViewById<TextView>(android.R.id.message)!!.text)
        // The negative button is the later choice, which records version 4 as seen so it is not
        // offered again.
        d!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Site.idleUntil { Prefs.updateSeen(a) == 4 }
    }

    @Test
    fun notificationPermissionIsAskedAndGrantSchedulesReminders() {
        val a = start()
        // Launching the activity is enough to request notification permission.
        val ask = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        // No reminder work is queued while the permission is still missing.
        assertFalse(remindersScheduled(a))
        shadowOf(a.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The result is fed back by hand, since Robolectric does not answer the request; the grant
        // then schedules reminders.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(remindersScheduled(a))
    }
}
