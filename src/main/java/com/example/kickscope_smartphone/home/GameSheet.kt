/*
 * Builds and shows a bottom sheet for one game, with header texts, an optional note, a hint for
 * inferred channels, one chip row per channel and three buttons. The follow button toggles the
 * stored follow state for the game's sides, schedules reminders only when it is switched on,
 * registers push and then redraws its label. The share button renders a card image off the main
 * thread, closes the dialog and either sends the PNG through the system chooser or falls back to
 * onShare when rendering returns null.
 */
package com.example.kickscope_smartphone.home

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.kickscope_smartphone.Config
import com.example.kickscope_smartphone.Prefs
import com.example.kickscope_smartphone.PushRegistrar
import com.example.kickscope_smartphone.R
import com.example.kickscope_smartphone.ReminderWorker
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Bottom-Sheet-Aktionen für ein Spiel: Folgen, Teilen, Web. */
object GameSheet {

    /** scope: Bild-Rendern im IO-Dispatcher; Dialog schließt erst nach dem Bild. */
    private val shareScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun show(
        ctx: Context,
        game: Game,
        onShare: (Game) -> Unit,
        onOpenWeb: (Game) -> Unit,
    ) {
        val view = LayoutInflater.from(ctx).inflate(R.layout.sheet_game, null)
        val dialog = BottomSheetDialog(ctx)
        dialog.setContentView(view)

        // Epoch seconds, the same unit as Game.ts, because Game.isLive counts its window as 3 *
        // 3600 seconds.
        val now = System.currentTimeMillis() / 1000
        // A blank competition falls back to the sport, so competition "" with sport "Tennis" shows
        // "TENNIS".
        view.findViewById<TextView>(R.id.shCompetition).text =
            (if (game.competition.isBlank()) game.sport else game.competition).uppercase()
        view.findViewById<TextView>(R.id.shFixture).text = game.fixture
        view.findViewById<TextView>(R.id.shWhen).text =
            "${GamesRepo.whenText(game.ts, now)} · ${game.sport}"

        val note = view.findViewById<TextView>(R.id.shNote)
        if (game.note.isBlank()) {
            note.visibility = View.GONE
        } else {
            note.visibility = View.VISIBLE
            note.text = game.note
        }
        view.findViewById<TextView>(R.id.shInferred).visibility =
            if (game.channelsInferred) View.VISIBLE else View.GONE

        // Sender-Liste dynamisch (wiederverwendbare Zeilen).
        val chanBox = view.findViewById<LinearLayout>(R.id.shChannels)
        val dp = ctx.resources.displayMetrics.density
        // The placeholder row gets an empty kind, so channelRow adds no kind label, and it gets no
        // bottom margin.
        if (game.channels.isEmpty()) {
            chanBox.addView(channelRow(ctx, "Keine Senderangabe", "", R.color.ks_muted_2))
        } else {
            game.channels.forEach { ch ->
                val (kindText, kindColor) = when (ch.type) {
                    "free" -> "Free-TV" to R.color.ks_green
                    "pay" -> "Pay-TV" to R.color.ks_pay
                    "stream" -> "Stream" to R.color.ks_muted
                    else -> "" to R.color.ks_muted
                }
                // The cast on the next line works because channelRow always sets
                // LinearLayout.LayoutParams; for example, 8 dp at density 2.75 gives a 22 px gap.
                val row = channelRow(ctx, ch.name, kindText, kindColor)
                (row.layoutParams as LinearLayout.LayoutParams).bottomMargin = (8 * dp).toInt()
                chanBox.addView(row)
            }
        }

        // Folgen: nativ + Erinnerung über den ReminderWorker.
        val followBtn = view.findViewById<Button>(R.id.shFollow)
        // These are home and away when the fixture split cleanly, otherwise the whole fixture
        // text, and follow state is looked up by these names.
        val sides = game.sides
        fun renderFollow() {
            val on = Prefs.isFollowing(ctx, sides)
            followBtn.text = if (on) "★  Folgst du – nicht mehr folgen" else "☆  Folgen & vor dem Anstoß erinnern"
        }
        renderFollow()
        followBtn.setOnClickListener {
            // Returns the new state; reminders are scheduled only when following turns on, while
            // push registration runs on every click.
            val nowOn = Prefs.toggleNativeFav(ctx, sides)
            if (nowOn) ReminderWorker.schedule(ctx)
            // Geräte-Push registrieren.
            PushRegistrar.register(ctx)
            renderFollow()
        }

        // Teilen: Visitenkarte (PNG) bauen, dann System-Share-Sheet mit Bild.
        // Blockierendes Bild-Rendern im IO-Dispatcher.
        val shareBtn = view.findViewById<Button>(R.id.shShare)
        shareBtn.setOnClickListener {
            // Disabling the button stops a second click from starting another render; it is not
            // re-enabled because the dialog is dismissed once rendering ends.
            shareBtn.isEnabled = false
            shareBtn.text = "Bild wird gebaut …"
            // The scope runs on Main, so after withContext returns, dismiss and startActivity run
            // on the main thread.
            shareScope.launch {
                val file = withContext(Dispatchers.IO) { ShareCard.render(ctx, game) }
                dialog.dismiss()
                if (file != null) shareImage(ctx, file, game) else onShare(game)
            }
        }

        view.findViewById<Button>(R.id.shWeb).setOnClickListener {
            // The callback runs before the dialog is dismissed.
            onOpenWeb(game)
            dialog.dismiss()
        }

        dialog.show()
    }

    /** System-Share-Sheet mit Bild + Text (URI mit Leserecht). */
    private fun shareImage(ctx: Context, file: File, game: Game) {
        // If ShareCard.uriFor throws or yields null, nothing is shared and onShare is not called.
        val uri = runCatching { ShareCard.uriFor(ctx, file) }.getOrNull() ?: return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(
                Intent.EXTRA_TEXT,
                "${game.fixture} · ${GamesRepo.clock(game.ts)} Uhr\n${Config.START_URL}",
            )
            // Lets the app picked in the chooser read the content URI of the PNG.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(send, "Spiel teilen"))
    }

    /**
     * The name takes all remaining width (width 0, weight 1) and the kind label sits at its
     * natural width on the right; the row uses 14 dp side padding and 11 dp top and bottom
     * padding.
     */
    private fun channelRow(ctx: Context, name: String, kind: String, colorRes: Int): LinearLayout {
        val dp = ctx.resources.displayMetrics.density
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundResource(R.drawable.bg_chip)
            setPadding((14 * dp).toInt(), (11 * dp).toInt(), (14 * dp).toInt(), (11 * dp).toInt())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        row.addView(TextView(ctx).apply {
            text = name
            textSize = 14.5f
            setTextColor(ContextCompat.getColor(ctx, R.color.ks_text))
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f,
            )
        })
        if (kind.isNotEmpty()) {
            row.addView(TextView(ctx).apply {
                text = kind
                textSize = 11.5f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, colorRes))
            })
        }
        return row
    }
}
