/*
 * Runs as a WorkManager job that, when reminders and notifications are enabled, copies the
 * logged-in account's favourites and lead time into Prefs, then polls the games feed, highlights
 * data and manager-duel endpoint and posts a notification per new event. Each check builds a
 * string key (fixture plus kickoff, video id, or duel code plus status), skips it if
 * Prefs.alreadySent reports it, and after showing calls Prefs.markSent with an expiry in Unix
 * seconds; the key's hashCode is also the notification id. Favourites are matched by
 * Teams.matchFavorite, which splits a fixture at a spaced separator and looks up each normalized
 * side. The companion enqueues the unique hourly job or a one-off run, both needing a network
 * connection.
 */
package com.example.kickscope_smartphone

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.kickscope_smartphone.home.Game
import com.example.kickscope_smartphone.home.Results
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Periodischer Hintergrundprüfer: erkennt bald startende Spiele, Endstände und
 * neue Highlights eines Lieblingsteams sowie Status-Wechsel in Manager-Duellen
 * und verschickt dafür Benachrichtigungen. Läuft stündlich mit
 * Netzwerk-Constraint.
 */
class ReminderWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val c = applicationContext
        // Disabled reminders still return success, so WorkManager does not retry and the periodic
        // schedule stays in place.
        if (!Prefs.remindersOn(c) || !Notifier.allowed(c)) return Result.success()
        // Merkliste aus dem Konto ins Gerät spiegeln, falls eingeloggt.
        syncAccountPrefs(c)
        // Read after the sync so an account's list already applies on this run; with no favourites
        // the manager-duel check is skipped too.
        val fav = Prefs.favTeams(c)
        if (fav.isEmpty()) return Result.success()

        // Unix seconds, matching the feeds' "ts" fields; the lead from Prefs is in minutes and is
        // converted to seconds.
        val now = System.currentTimeMillis() / 1000L
        checkGames(c, fav, now, Prefs.lead(c) * 60L)
        checkResults(c, fav, now)
        checkHighlights(c, fav, now)
        checkManager(c)  // Turnier-Manager-Duelle -> Status-Push
        return Result.success()
    }

    /**
     * Uebernimmt die Merkliste und den Erinnerungs-Vorlauf des EINGELOGGTEN
     * Kontos (konto-api.php?action=me) ins lokale Gerät – ohne Login kommt nichts.
     */
    private fun syncAccountPrefs(c: Context) {
        // Any null body, unparsable JSON, logged-out state or missing prefs ends the sync and
        // leaves local settings unchanged.
        val body = Http.get(Config.URL_ME, withCookies = true) ?: return
        val me = runCatching { JSONObject(body) }.getOrNull() ?: return
        if (!me.optBoolean("loggedIn")) return
        val p = me.optJSONObject("prefs") ?: return

        // Merkliste (normalisierter Teamname -> Anzeigename)
        p.optJSONObject("fav")?.let { fav ->
            val names = ArrayList<String>()
            val keys = fav.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Keys are the normalized names that matchFavorite looks up; a missing or blank
                // display name falls back to the key itself.
                val v = fav.optString(k, k)
                names.add(if (v.isBlank()) k else v)
            }
            Prefs.setFavTeams(c, names, true)
        }
        // Erinnerungs-Vorlauf
        p.optJSONObject("remind")?.let { r ->
            Prefs.setLead(c, r.optInt("lead", Prefs.LEAD_DEFAULT))
        }
    }

    // ---------- Startet ein Lieblingsteam bald? ----------
    private fun checkGames(c: Context, fav: Map<String, String>, now: Long, leadSec: Long) {
        val body = Http.get(Config.URL_GAMES) ?: return
        val events = runCatching { JSONObject(body).optJSONArray("events") }
            .getOrNull() ?: return
        for (i in 0 until events.length()) {
            val ev = events.optJSONObject(i) ?: continue
            val ts = ev.optLong("ts", 0L)
            if (ts <= 0L) continue
            // Fenster: gleich ab Vorlauf, bis es wirklich startet
            if (now < ts - leadSec || now >= ts) continue
            val fixture = ev.optString("fixture", "")
            val team = Teams.matchFavorite(fixture, fav) ?: continue
            val key = "g|$fixture|$ts"
            if (Prefs.alreadySent(c, key)) continue
            // Integer division can reach 0 in the last minute, e.g. 30 s before kickoff, so the
            // text is raised to at least 1 min.
            val minutes = ((ts - now) / 60).coerceAtLeast(1L)

            // Anstoss-Uhrzeit + Sender + Countdown.
            val sender = topChannels(ev)
            val time = clock(ts)
            val text = buildString {
                append(fixture); append(" \u00b7 ").append(time).append(" Uhr")
                if (sender.isNotEmpty()) append(" \u00b7 ").append(sender)
                append(" \u00b7 in ").append(minutes).append(" Min")
            }
            // Using the key's hash as id means a repeated notification for the same game replaces
            // the earlier one instead of stacking.
            Notifier.show(
                c, key.hashCode(), Notifier.CH_GAMES,
                "\u26BD $team spielt gleich",
                text,
                Config.START_URL
            )
            // 1 h reicht, um Doppelmeldungen in der Vorlaufspanne zu vermeiden
            Prefs.markSent(c, key, ts + 3_600)
        }
    }

    /**
     * Endstand nach Spielende: ist ein Spiel mit einem Lieblingsteam fertig, wird
     * der Endstand benachrichtigt.
     */
    private fun checkResults(c: Context, fav: Map<String, String>, now: Long) {
        // Im Fenster [1 h nach Anpfiff, 6 h nach Anpfiff] pruefen.
        val body = Http.get(Config.URL_GAMES) ?: return
        val events = runCatching { JSONObject(body).optJSONArray("events") }
            .getOrNull() ?: return
        val due = ArrayList<Game>()
        for (i in 0 until events.length()) {
            val ev = events.optJSONObject(i) ?: continue
            val g = Game.from(ev) ?: continue
            if (!Results.supports(g.sport)) continue
            // Window of 1 h to 6 h after kickoff; for ts = 0 this means now between 3600 and
            // 21600.
            if (now < g.ts + 3600 || now > g.ts + 21600) continue
            if (Teams.matchFavorite(g.fixture, fav) == null) continue
            if (Prefs.alreadySent(c, "res|${g.fixture}|${g.ts}")) continue
            due.add(g)
        }
        if (due.isEmpty()) return
        // Only reached when at least one game is due, so the results cache is dropped just when
        // fresh final scores are needed.
        Results.clearCache()
        for (g in due) {
            // A null score leaves the key unmarked, so later hourly runs retry until the 6 h
            // window closes.
            val res = Results.finalScore(g) ?: continue
            val team = Teams.matchFavorite(g.fixture, fav) ?: continue
            val key = "res|${g.fixture}|${g.ts}"
            Notifier.show(
                c, key.hashCode(), Notifier.CH_RESULTS,
                "\u23F1 Endstand: $team",
                "${res.home} ${res.homeScore}:${res.awayScore} ${res.away}",
                Config.URL_RESULTS
            )
            // Expiry 48 h after kickoff outlasts the 6 h check window, so one game is reported
            // once.
            Prefs.markSent(c, key, g.ts + 172_800)
        }
    }

    /** Erkennt Status-Wechsel in den Turnier-Manager-Duellen (Beigetreten /
     *  gestartet / beendet) und schiebt einen Push aufs Geraet. */
    private fun checkManager(c: Context) {
        val body = Http.get(Config.URL_MANAGER_NOTIFY, withCookies = true) ?: return
        val resp = runCatching { JSONObject(body) }.getOrNull() ?: return
        if (!resp.optBoolean("loggedIn")) return
        val arr = resp.optJSONArray("duels") ?: return
        for (i in 0 until arr.length()) {
            val d = arr.optJSONObject(i) ?: continue
            val code = d.optString("code", "")
            val status = d.optString("status", "")
            if (code.isEmpty()) continue
            // Status is part of the key, so every transition of a duel (setup, playing, done) gets
            // its own single notification.
            val key = "mp|$code|$status"
            if (Prefs.alreadySent(c, key)) continue
            val opp = d.optString("opponent", "").ifBlank { "Dein Gegner" }
            // Unknown statuses skip the duel without marking it, so nothing is stored for them.
            val (title, text) = when (status) {
                "setup" -> "\uD83C\uDFAE Gegner ist da" to
                        "$opp ist dem Duell $code beigetreten – Aufstellung wählen."
                "playing" -> "\uD83C\uDFAE Duell läuft" to
                        "Dein Duell gegen $opp ($code) wird angepfiffen."
                "done" -> {
                    val result = d.optString("result", "")
                    "\uD83C\uDFAE Duell beendet" to
                            if (result.isNotBlank()) "Gegen $opp: $result"
                            else "Dein Duell $code ist entschieden."
                }
                else -> continue
            }
            Notifier.show(
                c, key.hashCode(), Notifier.CH_MANAGER,
                title, text, Config.URL_MANAGER
            )
            // Duels have no kickoff time, so the 48 h expiry counts from the current moment.
            Prefs.markSent(c, key, System.currentTimeMillis() / 1000 + 172_800)
        }
    }

    /** Die ersten Sender eines Spiels, kommagetrennt (höchstens [max]). */
    private fun topChannels(ev: JSONObject, max: Int = 3): String {
        val arr = ev.optJSONArray("channels") ?: return ""
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            // Only non-blank names count toward max; channels A, "", B, C, D give "A, B, C".
            if (out.size >= max) break
            val name = arr.optJSONObject(i)?.optString("name", "")?.trim().orEmpty()
            if (name.isNotEmpty()) out.add(name)
        }
        return out.joinToString(", ")
    }

    /** Unix-Sekunden -> Uhrzeit "HH:mm" in der deutschen Zeitzone. */
    private fun clock(ts: Long): String {
        val f = SimpleDateFormat("HH:mm", Locale.GERMANY)
        // A fixed Berlin zone makes the shown kickoff time German local time, daylight saving
        // included, whatever the device zone is.
        f.timeZone = TimeZone.getTimeZone("Europe/Berlin")
        return f.format(Date(ts * 1000L))
    }

    // ---------- Sind für ein Lieblingsteam neue Highlights da? ----------
    private fun checkHighlights(c: Context, fav: Map<String, String>, now: Long) {
        val body = Http.get(Config.URL_HIGHLIGHTS_DATA) ?: return
        // Parses only the text from the first '{' to the last '}', discarding anything wrapped
        // around the JSON object.
        val s = body.indexOf('{'); val e = body.lastIndexOf('}')
        if (s < 0 || e <= s) return
        val items = runCatching { JSONObject(body.substring(s, e + 1)).optJSONArray("items") }
            .getOrNull() ?: return
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val fixture = item.optString("fixture", "")
            val videoId = item.optString("videoId", "")
            if (videoId.isEmpty()) continue
            val team = Teams.matchFavorite(fixture, fav) ?: continue
            // The key has no team, so a video matching two favourites is still reported once.
            val key = "hl|$videoId"          // pro Video nur einmal melden
            if (Prefs.alreadySent(c, key)) continue
            Notifier.show(
                c, key.hashCode(), Notifier.CH_HIGHLIGHTS,
                "\uD83C\uDFAC Highlights: $team",
                "$fixture – Highlights sind da",
                Config.URL_HIGHLIGHTS
            )
            // Expiry 48 h from this run's time.
            Prefs.markSent(c, key, now + 172_800)
        }
    }

    companion object {
        private const val NAME = "ks_reminders"

        /** Plant den periodischen Prüfer ein (idempotent, Netzwerk nötig). */
        fun schedule(c: Context) {
            // Periodic work needs the connected-network constraint; runs wait until it is met.
            val req = PeriodicWorkRequestBuilder<ReminderWorker>(60, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // UPDATE means repeated schedule calls update the existing unique work instead of
            // adding a second job.
            WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.UPDATE, req
            )
        }

        fun cancel(c: Context) {
            // Cancels only the unique periodic job; one-off runs from runNow are enqueued without
            // this name and are not affected.
            WorkManager.getInstance(c).cancelUniqueWork(NAME)
        }

        /** Einmaliger Sofort-Check. */
        fun runNow(c: Context) {
            val req = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // Plain enqueue, not unique, so each call queues a separate run; the sent keys in
            // Prefs decide what is notified again.
            WorkManager.getInstance(c).enqueue(req)
        }
    }
}
