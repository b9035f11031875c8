package com.example.kickscope_smartphone

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() = Site.reset()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.web() = shadowOf(findViewById<android.webkit.WebView>(R.id.webview))
    private fun MainActivity.homeShown() = findViewById<View>(R.id.homeRoot).visibility == View.VISIBLE

    /** Every text that the list's rows show, in order. */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.isShown }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun MainActivity.list(): RecyclerView = findViewById<RecyclerView>(R.id.homeList).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 8000)
    }

    @Test
    fun startsOfflineWithRetryAndSwitchesTabs() {
        val a = start()
        Site.idleUntil { a.findViewById<View>(R.id.homeStateBtn).visibility == View.VISIBLE }
        assertEquals("Keine Verbindung zu 127.0.0.1.", a.findViewById<TextView>(R.id.homeStateText).text)
        val nav = a.findViewById<BottomNavigationView>(R.id.nav)
        for ((tab, url) in listOf(R.id.nav_live to Config.URL_LIVE, R.id.nav_highlights to Config.URL_HIGHLIGHTS,
                R.id.nav_manager to Config.URL_MANAGER, R.id.nav_konto to Config.URL_KONTO)) {
            nav.selectedItemId = tab
            assertEquals(url, a.web().lastLoadedUrl)
            assertTrue(!a.homeShown())
        }
        nav.selectedItemId = R.id.nav_start
        assertTrue(a.homeShown())
    }

    @Test
    fun startScreenShowsTodaysGamesFromTheSite() {
        Site.games(
            Triple("Hertha BSC - FC Schalke 04", -600L, "Fußball"),
            Triple("Alba Berlin - Bayern Basketball", -300L, "Basketball"),
            Triple("VfL Bochum - 1. FC Köln", -200L, "Fußball"),
            Triple("Werder Bremen - VfB Stuttgart", -100L, "Fußball"),
            Triple("Borussia Dortmund - FC Bayern München", Site.today(3600), "Fußball"),
            Triple("SC Freiburg - Mainz 05", Site.today(7200), "Fußball"),
        )
        val a = start()
        Site.idleUntil { a.list().childCount > 3 }
        val shown = texts(a.list())
        assertTrue(shown.toString(), "6 Übertragungen  ·  6 Free-TV  ·  4 live" in shown)
        assertTrue("Jetzt live" in shown && "alle 4 →" in shown)
        assertTrue("Borussia Dortmund\nFC Bayern München" in shown)
        assertTrue("SC Freiburg — Mainz 05" in shown && "Danach heute" in shown)
        assertEquals(1, Site.requested("GET /data/games.json").size)
    }

    @Test
    fun gameSheetOpensAndWebShowsLivePage() {
        Site.games(Triple("Hertha BSC - FC Schalke 04", -600L, "Fußball"))
        val a = start()
        Site.idleUntil { a.list().childCount > 2 }
        a.list().findViewById<View>(R.id.liveCard).performClick()
        val sheet = ShadowDialog.getLatestDialog() as Dialog
        assertEquals("Hertha BSC - FC Schalke 04", sheet.findViewById<TextView>(R.id.shFixture).text)
        assertEquals("LIGA", sheet.findViewById<TextView>(R.id.shCompetition).text)
        assertTrue(texts(sheet.findViewById(R.id.shChannels)).containsAll(listOf("ZDF", "Free-TV", "Sky", "Pay-TV")))
        sheet.findViewById<View>(R.id.shWeb).performClick()
        assertEquals(Config.URL_LIVE, a.web().lastLoadedUrl)
    }

    @Test
    fun longPressKontoOpensSettings() {
        val a = start()
        a.findViewById<BottomNavigationView>(R.id.nav).findViewById<View>(R.id.nav_konto).performLongClick()
        val d = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(5, d.listView.adapter.count)
        assertEquals("Version 3.0", d.listView.adapter.getItem(4))
    }
}
