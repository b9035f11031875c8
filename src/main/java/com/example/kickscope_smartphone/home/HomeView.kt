/*
 * Shows the day's games from GamesRepo in a RecyclerView, with a state panel for loading and
 * connection errors in place of the list. load runs at most one coroutine at a time on the
 * activity's lifecycleScope, stores a successful Day and calls render. render passes the day, the
 * sport filter and the current time in seconds to HomeAdapter, then restarts a one-minute ticker
 * that redraws only item 0. Follow taps toggle a favourite, schedule reminders when it turns on,
 * register for push and render again.
 */
package com.example.kickscope_smartphone.home

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.kickscope_smartphone.Config
import com.example.kickscope_smartphone.Prefs
import com.example.kickscope_smartphone.PushRegistrar
import com.example.kickscope_smartphone.R
import com.example.kickscope_smartphone.ReminderWorker
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Die Startseite als RecyclerView mit SwipeRefreshLayout zum
 * Aktualisieren. Tippen auf eine Karte öffnet das [GameSheet].
 */
class HomeView(
    private val activity: AppCompatActivity,
    val root: View,
    private val onShare: (Game) -> Unit,
    /** Öffnet die Webseite zu einem Spiel bzw. die Startseite. */
    private val onOpenWeb: (String) -> Unit,
) {
    private val list: RecyclerView = root.findViewById(R.id.homeList)
    val refresh: SwipeRefreshLayout = root.findViewById(R.id.homeRefresh)
    /**
     * The state panel and the list are shown alternately: showState hides the list and render
     * hides the panel.
     */
    private val state: View = root.findViewById(R.id.homeState)
    private val stateIcon: TextView = root.findViewById(R.id.homeStateIcon)
    private val stateText: TextView = root.findViewById(R.id.homeStateText)
    private val stateBtn: Button = root.findViewById(R.id.homeStateBtn)

    /**
     * Stays null until the first successful load, and render does nothing while it is null.
     */
    private var day: Day? = null
    /**
     * Set by onSportPick and kept across loads, so a refresh keeps the chosen filter.
     */
    private var sport: String? = null
    private var loading: Job? = null

    private val adapter = HomeAdapter(
        onGameClick = { GameSheet.show(activity, it, onShare) { g -> onOpenWeb(webUrlFor(g)) } },
        onFollow = { g ->
            val fav = Prefs.toggleNativeFav(activity, g.sides)
            if (fav) ReminderWorker.schedule(activity)
            PushRegistrar.register(activity)
            Toast.makeText(activity, if (fav) "Erinnerung an – wir melden uns vor dem Anpfiff." else "Erinnerung aus.", Toast.LENGTH_SHORT).show()
            render()
        },
        onSportPick = { sport = it; render(); list.scrollToPosition(0) },
        onWebLink = { onOpenWeb(Config.START_URL) },
    )

    init {
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        list.setHasFixedSize(false)
        refresh.setColorSchemeColors(0xFF5DA8FF.toInt(), 0xFF9B7CFF.toInt())
        refresh.setProgressBackgroundColorSchemeColor(0xFF141D36.toInt())
        // Pull-to-refresh and the retry button both pass force = true, which skips GamesRepo's
        // five-minute cache.
        refresh.setOnRefreshListener { load(force = true) }
        stateBtn.setOnClickListener { load(force = true) }
    }

    /** Lädt das Tagesprogramm; läuft bereits ein Ladevorgang, passiert nichts. */
    fun load(force: Boolean = false) {
        // A second request while a load is active is dropped rather than queued.
        if (loading?.isActive == true) return
        // The loading panel appears only on a first, non-forced load; a forced load shows only the
        // pull spinner.
        if (day == null && !force) showState("⏳", "Übertragungen werden geladen …", retry = false)
        loading = activity.lifecycleScope.launch {
            val loaded = GamesRepo.load(force)
            // The spinner stops whatever the outcome.
            refresh.isRefreshing = false
            if (loaded == null) {
                // Once a day has been shown, a failed load keeps the old data on screen without an
                // error.
                if (day == null) showState("📡", "Keine Verbindung zu ${Uri.parse(Config.BASE).host}.", retry = true)
            } else {
                day = loaded
                render()
            }
        }
    }

    fun render() {
        val d = day ?: return
        state.visibility = View.GONE; list.visibility = View.VISIBLE
        // Time is in seconds, matching the Unix-second timestamps GamesRepo uses for games.
        adapter.submit(d, sport, System.currentTimeMillis() / 1000, activity)
        scheduleTick()
    }

    // Jede Minute nur die erste Zeile neu zeichnen, solange die Ansicht sichtbar ist.
    private val ticker = Handler(Looper.getMainLooper())
    private fun scheduleTick() {
        // Clearing pending callbacks first means repeated render calls never stack several
        // tickers.
        ticker.removeCallbacksAndMessages(null)
        ticker.postDelayed({
            // Ticking stops once the view is hidden, or detached when its activity is destroyed.
            // The next render starts it again.
            if (root.visibility == View.VISIBLE && root.isAttachedToWindow && day != null) {
                adapter.notifyItemChanged(0); scheduleTick()
            }
        }, 60_000)
    }

    private fun showState(icon: String, text: String, retry: Boolean) {
        state.visibility = View.VISIBLE; list.visibility = View.GONE
        stateIcon.text = icon; stateText.text = text
        stateBtn.visibility = if (retry) View.VISIBLE else View.GONE
    }

    /**
     * A game that counts as live at this moment opens the live page. Any other game opens the
     * start page.
     */
    private fun webUrlFor(g: Game): String =
        if (g.isLive(System.currentTimeMillis() / 1000)) Config.URL_LIVE
        else Config.START_URL
}
