/*
 * Builds the home screen as a single RecyclerView list of rows: a summary hero with the next game,
 * an optional live section, a sport filter, compact rows for the remaining games and a footer
 * link. The host calls submit with a day, an optional sport and the current time in seconds, and
 * submit rebuilds the whole row list and refreshes everything. Each row type maps to one view type
 * and one inner ViewHolder that binds it and wires taps back to the constructor callbacks.
 * Expanding the live section re-runs submit from the stored last inputs, so those inputs must have
 * been recorded by an earlier submit call.
 */
package com.example.kickscope_smartphone.home

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.kickscope_smartphone.Prefs
import com.example.kickscope_smartphone.R
import com.example.kickscope_smartphone.Teams
import java.util.Locale

/**
 * Home als flache Zeilen-Liste: Hero mit Tagesbilanz und nächstem Spiel,
 * Live-Karten mit zwei Senderchips, Sportfilter, Kompaktzeilen und Footer.
 */
class HomeAdapter(
    private val onGameClick: (Game) -> Unit,
    private val onFollow: (Game) -> Unit,
    private val onSportPick: (sport: String?) -> Unit,     // null = „Alle"
    private val onWebLink: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each row carries all the data its holder needs, so binding never reads adapter state except
     * the callbacks and the live expansion flag.
     */
    private sealed interface Row {
        /**
         * Counts describe the sport-filtered games of today, while next may come from tomorrow
         * when nothing later today is left.
         */
        data class Hero(
            val date: String,
            val total: Int,
            val free: Int,
            val live: Int,
            val next: Game?,
            val nextIsFollowed: Boolean,
        ) : Row
        /**
         * Sports are name-count pairs taken unfiltered from the day, so every sport pill stays
         * visible while one is picked.
         */
        data class Filter(val sports: List<Pair<String, Int>>, val picked: String?) : Row
        /**
         * A non-null link shows a tappable label; submit only sets it on the live heading, and
         * tapping it expands the live section.
         */
        data class Head(val title: String, val live: Boolean, val link: String?) : Row
        data class Live(val game: Game) : Row
        data class Compact(val game: Game) : Row
        /**
         * A single object suffices because the footer carries no data.
         */
        data object Footer : Row
    }

    /**
     * Replaced as a whole on each submit; getItemCount, getItemViewType and onBindViewHolder all
     * index into this list.
     */
    private var rows: List<Row> = emptyList()
    // Live-Sektion standardmäßig auf 3 Karten begrenzt ("alle N →" expandiert).
    private var liveExpanded = false
    // Letzte Eingaben für einen sauberen Re-Submit nach Aufklappen
    private var last: Triple<Day, String?, Context>? = null

    /**
     * Row order is hero, then live heading and cards if any game is live, then filter, then the
     * later-games heading, the compact rows and the footer.
     */
    fun submit(day: Day, sport: String?, now: Long, context: Context) {
        // Stored before anything else so that the live heading's link can rebuild the list with
        // the same day, sport and context.
        last = Triple(day, sport, context)
        // Filter auch aufs Kompakt-Board — der Hero folgt dem Fokus, zeigt aber
        // weiterhin die Tagesbilanz des gefilterten Sports.
        val allToday = if (sport == null) day.games else day.games.filter { it.sport == sport }
        val live = allToday.filter { it.isLive(now) }
        val todayLater = allToday.filter { it.isUpcoming(now) }
        // When nothing is upcoming today, the later section and the hero's next game switch to
        // tomorrow's games, filtered by the same sport.
        val showingTomorrow = todayLater.isEmpty()
        val rest = if (showingTomorrow) (if (sport == null) day.tomorrow else day.tomorrow.filter { it.sport == sport }) else todayLater
        val fav = Prefs.favTeams(context)
        // Der Hero folgt dem Fokus: Bei Sport-Filter landet das nächste Spiel
        // DIESER Sportart im Hero, der Rest wird zu Kompaktzeilen.
        val next = pickNext(rest, fav)

        // Capacity covers every game row plus at most five fixed rows: hero, live heading, filter,
        // later heading and footer.
        val out = ArrayList<Row>(rest.size + live.size + 5)
        // Followed means at least one side of the next game, after Teams.norm, is a key in the
        // stored favourites map.
        out += Row.Hero(day.date, allToday.size, allToday.count { it.hasFree }, live.size, next,
            next?.sides?.any { fav.containsKey(Teams.norm(it)) } == true)
        if (live.isNotEmpty()) {
            // With five live games and the section collapsed, the heading links "alle 5 →" and
            // only three cards are added; with exactly three, no link appears.
            val moreLive = !liveExpanded && live.size > LIVE_PREVIEW
            out += Row.Head("Jetzt live", live = true,
                link = if (moreLive) "alle ${live.size} →" else null)
            (if (moreLive) live.take(LIVE_PREVIEW) else live).forEach { out += Row.Live(it) }
        }
        out += Row.Filter(day.sports, sport)
        out += Row.Head(if (showingTomorrow) "Morgen" else "Danach heute", false, null)
        // The hero's game is excluded by reference identity, so it is not shown twice and equal
        // but separate Game objects stay in the list.
        rest.filter { it !== next }.forEach { out += Row.Compact(it) }
        out += Row.Footer
        rows = out
        // A full refresh is used because the row list is rebuilt from scratch and may change
        // length and types anywhere.
        notifyDataSetChanged()
    }

    /**
     * Preference order: the first game involving a favourite team, else the first game with free
     * TV, else the first game at all; an empty list gives no hero game.
     */
    private fun pickNext(upcoming: List<Game>, fav: Map<String, String>): Game? {
        if (upcoming.isEmpty()) return null
        return upcoming.firstOrNull { g -> g.sides.any { fav.containsKey(Teams.norm(it)) } }
            ?: upcoming.firstOrNull { it.hasFree }
            ?: upcoming.first()
    }

    override fun getItemCount() = rows.size

    /**
     * The when over the sealed Row type is exhaustive, so adding a row type forces a matching view
     * type here.
     */
    override fun getItemViewType(position: Int) = when (rows[position]) {
        is Row.Hero -> T_HERO
        is Row.Head -> T_HEAD
        is Row.Filter -> T_FILTER
        is Row.Live -> T_LIVE
        is Row.Compact -> T_ROW
        Row.Footer -> T_FOOTER
    }

    /**
     * The footer is built in code instead of inflated and takes the else branch, which also
     * catches any unknown view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            T_HERO -> HeroVH(inf.inflate(R.layout.item_hero_mix, parent, false))
            T_HEAD -> HeadVH(inf.inflate(R.layout.item_head, parent, false))
            T_FILTER -> FilterVH(inf.inflate(R.layout.item_filter, parent, false))
            T_LIVE -> LiveVH(inf.inflate(R.layout.item_live_card, parent, false))
            T_ROW -> RowVH(inf.inflate(R.layout.item_row, parent, false))
            else -> FooterVH(buildFooter(parent))
        }
    }

    /**
     * The casts hold because each view type maps to exactly one holder class; the footer has
     * nothing to bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Hero -> (holder as HeroVH).bind(row)
            is Row.Head -> (holder as HeadVH).bind(row)
            is Row.Filter -> (holder as FilterVH).bind(row)
            is Row.Live -> (holder as LiveVH).bind(row.game)
            is Row.Compact -> (holder as RowVH).bind(row.game)
            Row.Footer -> Unit
        }
    }

    // ── Hero ──────────────────────────────────────────────────
    private inner class HeroVH(v: View) : RecyclerView.ViewHolder(v) {
        private val day = v.findViewById<TextView>(R.id.heroDay)
        private val title = v.findViewById<TextView>(R.id.heroTitle)
        private val stats = v.findViewById<TextView>(R.id.heroStats)
        private val card = v.findViewById<View>(R.id.nextCard)
        private val label = v.findViewById<TextView>(R.id.nextLabel)
        private val countdown = v.findViewById<TextView>(R.id.nextCountdown)
        private val countdownLbl = v.findViewById<TextView>(R.id.nextCountdownLbl)
        private val badge = v.findViewById<TextView>(R.id.nextBadge)
        private val homeCrest = v.findViewById<ImageView>(R.id.nextHomeCrest)
        private val awayCrest = v.findViewById<ImageView>(R.id.nextAwayCrest)
        private val homeMono = v.findViewById<TextView>(R.id.nextHomeMono)
        private val awayMono = v.findViewById<TextView>(R.id.nextAwayMono)
        private val awayBox = v.findViewById<View>(R.id.nextAwayBox)
        private val vs = v.findViewById<TextView>(R.id.nextVs)
        private val names = v.findViewById<TextView>(R.id.nextNames)
        private val competition = v.findViewById<TextView>(R.id.nextCompetition)
        private val channels = v.findViewById<LinearLayout>(R.id.nextChannels)
        private val follow = v.findViewById<TextView>(R.id.nextFollow)
        private val details = v.findViewById<TextView>(R.id.nextDetails)

        /**
         * Views are recycled, so every branch sets visibility, text and listeners explicitly
         * instead of relying on layout defaults.
         */
        fun bind(h: Row.Hero) {
            val ctx = itemView.context
            day.text = h.date
            title.text = "Heute im TV"
            stats.text = "${h.total} Übertragungen  ·  ${h.free} Free-TV  ·  ${h.live} live"

            val n = h.next
            // Without a next game only the date and counts stay visible and the card is hidden.
            if (n == null) {
                card.isVisible = false
                return
            }
            card.isVisible = true
            label.text = if (h.nextIsFollowed) "Als Nächstes · dein Team" else "Als Nächstes"
            val time = GamesRepo.clock(n.ts)
            badge.text = "$time UHR"
            competition.text = n.competition.ifBlank { n.sport }.uppercase(Locale.ROOT)

            val now = System.currentTimeMillis() / 1000
            // Timestamps are compared in seconds; a game that already started clamps to zero and
            // shows 00:00.
            val secs = (n.ts - now).coerceAtLeast(0)
            // Hours are not wrapped at 24: 5430 seconds shows 01:30 and 100000 seconds shows
            // 27:46.
            countdown.text = "%02d:%02d".format(secs / 3600, (secs % 3600) / 60)
            countdownLbl.text = "bis Anpfiff"

            val sides = n.sides
            // The first side is read unconditionally, so each game is expected to have at least
            // one side.
            bindCrest(homeCrest, homeMono, sides[0])
            // Single-sided games, such as events without an opponent, hide the away crest and the
            // separator and show one name.
            if (sides.size > 1) {
                awayBox.isVisible = true
                vs.isVisible = true
                bindCrest(awayCrest, awayMono, sides[1])
                names.text = "${sides[0]}\n${sides[1]}"
            } else {
                awayBox.isVisible = false
                vs.isVisible = false
                names.text = sides[0]
            }
            // Chips are added dynamically, so old chips from a recycled holder must be removed
            // first or they would pile up.
            channels.removeAllViews()
            fillChannels(ctx, channels, n, 2)
            follow.text = if (h.nextIsFollowed) "★  Erinnerung an" else "☆  Erinnern"
            // Listeners are reassigned on each bind so they capture the current game and not the
            // one from a previous binding.
            follow.setOnClickListener { onFollow(n) }
            details.setOnClickListener { onGameClick(n) }
            card.setOnClickListener { onGameClick(n) }
        }

        /**
         * The monogram is always filled; the image is shown over it only when a crest URL exists.
         */
        private fun bindCrest(iv: ImageView, mono: TextView, team: String) {
            mono.text = Crests.monogram(team)
            mono.background.setColorFilter(Crests.color(team), PorterDuff.Mode.SRC_IN)
            val url = Crests.urlFor(team)
            if (url == null) {
                // Clearing the drawable keeps a recycled view from showing a crest loaded for
                // another team.
                iv.isVisible = false
                iv.setImageDrawable(null)
            } else {
                iv.isVisible = true
                iv.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                // Coil loads the image asynchronously with a crossfade.
                iv.load(url) { crossfade(true) }
            }
        }
    }

    // ── Abschnittskopf ────────────────────────────────────────
    private inner class HeadVH(v: View) : RecyclerView.ViewHolder(v) {
        private val dot = v.findViewById<View>(R.id.hdDot)
        private val title = v.findViewById<TextView>(R.id.hdTitle)
        private val link = v.findViewById<TextView>(R.id.hdLink)

        fun bind(h: Row.Head) {
            title.text = h.title
            if (h.live) {
                dot.isVisible = true
                // The dot is tinted through a colour filter on its background drawable, so the
                // layout's shape is kept and only its colour changes.
                dot.background.setColorFilter(0xFFFF3D63.toInt(), PorterDuff.Mode.SRC_IN)
            } else dot.isVisible = false
            if (h.link == null) {
                link.isVisible = false
            } else {
                link.isVisible = true
                link.text = h.link
                link.setOnClickListener {
                    // The flag is only ever set to true here, so once expanded the live section
                    // stays full for later submits from this adapter.
                    liveExpanded = true
                    // The current time is taken fresh, so games that ended or started since the
                    // last submit are reclassified.
                    last?.let { (d, s, c) -> submit(d, s, System.currentTimeMillis() / 1000, c) }
                }
            }
        }
    }

    // ── Sportfilter ───────────────────────────────────────────
    private inner class FilterVH(v: View) : RecyclerView.ViewHolder(v) {
        private val row = v.findViewById<LinearLayout>(R.id.filterRow)

        /**
         * Pills are rebuilt on every bind; the first pill passes null to onSportPick to clear the
         * sport filter.
         */
        fun bind(f: Row.Filter) {
            row.removeAllViews()
            addPill("Alle", null, picked = f.picked == null)
            f.sports.forEach { (sport, count) ->
                addPill("$sport  $count", sport, picked = f.picked == sport)
            }
        }

        /**
         * Sizes are given in dp and converted with the screen density, e.g. 14 dp at density 2.0
         * gives 28 px of horizontal padding.
         */
        private fun addPill(label: String, sport: String?, picked: Boolean) {
            val ctx = row.context
            val dp = ctx.resources.displayMetrics.density
            val tv = TextView(ctx).apply {
                text = label
                textSize = 12.5f
                setTextColor(
                    if (picked) ContextCompat.getColor(ctx, R.color.ks_ink)
                    else ContextCompat.getColor(ctx, R.color.ks_muted),
                )
                setTypeface(typeface, Typeface.BOLD)
                // The picked pill differs from the others in both background and text colour.
                setBackgroundResource(if (picked) R.drawable.bg_btn_sand else R.drawable.bg_chip)
                setPadding((14 * dp).toInt(), (8 * dp).toInt(), (14 * dp).toInt(), (8 * dp).toInt())
                setOnClickListener { onSportPick(sport) }
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.marginEnd = (8 * dp).toInt()
            row.addView(tv, lp)
        }
    }

    // ── Live-Karte ────────────────────────────────────────────
    private inner class LiveVH(v: View) : RecyclerView.ViewHolder(v) {
        private val card = v.findViewById<View>(R.id.liveCard)
        private val competition = v.findViewById<TextView>(R.id.lvCompetition)
        private val names = v.findViewById<TextView>(R.id.lvNames)
        private val homeCrest = v.findViewById<ImageView>(R.id.lvHomeCrest)
        private val awayCrest = v.findViewById<ImageView>(R.id.lvAwayCrest)
        private val homeMono = v.findViewById<TextView>(R.id.lvHomeMono)
        private val awayMono = v.findViewById<TextView>(R.id.lvAwayMono)
        private val awayBox = v.findViewById<View>(R.id.lvAwayBox)
        private val channels = v.findViewById<LinearLayout>(R.id.lvChannels)

        fun bind(g: Game) {
            val ctx = itemView.context
            // The competition falls back to the sport when blank, so a blank competition in
            // "Tennis" renders as "TENNIS · TENNIS".
            competition.text = "${g.competition.ifBlank { g.sport }} · ${g.sport}".uppercase(Locale.ROOT)
            val sides = g.sides
            // Farbverlauf in der Heimfarbe des zuerst genannten Teams
            card.background = clubGradient(ctx, Crests.color(sides[0]))
            bindCrest(homeCrest, homeMono, sides[0])
            if (sides.size > 1) {
                awayBox.isVisible = true
                bindCrest(awayCrest, awayMono, sides[1])
                names.text = "${sides[0]} — ${sides[1]}"
            } else {
                awayBox.isVisible = false
                names.text = sides[0]
            }
            channels.removeAllViews()
            // At most two channel chips are shown, plus a count chip for the rest.
            fillChannels(ctx, channels, g, 2)
            card.setOnClickListener { onGameClick(g) }
        }

        private fun bindCrest(iv: ImageView, mono: TextView, team: String) {
            mono.text = Crests.monogram(team)
            mono.background.setColorFilter(Crests.color(team), PorterDuff.Mode.SRC_IN)
            val url = Crests.urlFor(team)
            if (url == null) {
                iv.isVisible = false
                iv.setImageDrawable(null)
            } else {
                iv.isVisible = true
                iv.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                iv.load(url) { crossfade(true) }
            }
        }
    }

    // ── Kompaktzeile ──────────────────────────────────────────
    private inner class RowVH(v: View) : RecyclerView.ViewHolder(v) {
        private val root = v.findViewById<View>(R.id.rowRoot)
        private val time = v.findViewById<TextView>(R.id.rwTime)
        private val mono = v.findViewById<TextView>(R.id.rwMono)
        private val crest = v.findViewById<ImageView>(R.id.rwCrest)
        private val names = v.findViewById<TextView>(R.id.rwNames)
        private val sub = v.findViewById<TextView>(R.id.rwSub)
        private val free = v.findViewById<TextView>(R.id.rwFree)

        /**
         * Compact rows show only the first side's crest and only the first channel.
         */
        fun bind(g: Game) {
            time.text = GamesRepo.clock(g.ts)
            val sides = g.sides
            names.text = if (sides.size > 1) "${sides[0]} — ${sides[1]}" else sides[0]
            val chan = g.channels.firstOrNull()
            // Blank parts are dropped before joining, so a game with a competition but no channels
            // shows just the competition without a trailing separator.
            sub.text = listOf(g.competition.ifBlank { g.sport }, chan?.name ?: "")
                .filter { it.isNotBlank() }.joinToString(" · ")
            free.isVisible = g.hasFree
            mono.text = Crests.monogram(sides[0])
            mono.background.setColorFilter(Crests.color(sides[0]), PorterDuff.Mode.SRC_IN)
            val url = Crests.urlFor(sides[0])
            if (url == null) {
                crest.isVisible = false
                crest.setImageDrawable(null)
            } else {
                crest.isVisible = true
                crest.background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                crest.load(url) { crossfade(true) }
            }
            root.setOnClickListener { onGameClick(g) }
        }
    }

    private class FooterVH(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Every chip except the "+N" and no-channel chips gets an end margin; the cast is valid
     * because chip always sets LinearLayout parameters.
     */
    private fun fillChannels(ctx: Context, into: LinearLayout, g: Game, max: Int) {
        val dp = ctx.resources.displayMetrics.density
        /**
         * An empty channel list yields one muted placeholder chip and nothing else.
         */
        if (g.channels.isEmpty()) {
            into.addView(chip(ctx, "Keine Senderangabe", R.drawable.bg_chip, R.color.ks_muted_2))
            return
        }
        g.channels.take(max).forEach { c ->
            val bg = if (c.isFree) R.drawable.bg_chip_free else R.drawable.bg_chip
            val color = if (c.isFree) R.color.ks_green else R.color.ks_text
            val v = chip(ctx, c.name, bg, color)
            (v.layoutParams as LinearLayout.LayoutParams).marginEnd = (6 * dp).toInt()
            into.addView(v)
        }
        /**
         * With five channels and max 2, two chips are added followed by "+3"; with two or fewer no
         * count chip appears.
         */
        val more = g.channels.size - max
        if (more > 0) into.addView(chip(ctx, "+$more", R.drawable.bg_chip, R.color.ks_muted_2))
    }

    /**
     * Chips are single-line and ellipsized at the end so long channel names cannot wrap the row.
     */
    private fun chip(ctx: Context, text: String, bg: Int, fg: Int): TextView {
        val dp = ctx.resources.displayMetrics.density
        return TextView(ctx).apply {
            this.text = text
            textSize = 10.5f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(ContextCompat.getColor(ctx, fg))
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(bg)
            setPadding((11 * dp).toInt(), (5 * dp).toInt(), (11 * dp).toInt(), (5 * dp).toInt())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    // Vereinsfarbe → dunkler Verlauf für die Live-Karte
    private fun clubGradient(ctx: Context, color: Int): GradientDrawable {
        // The gradient runs top-left to bottom-right from the club colour at 42% through 13% to a
        // fixed dark end colour, with 18 dp corners and a 1 dp stroke.
        val dp = ctx.resources.displayMetrics.density
        return GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(dim(color, 0.42f), dim(color, 0.13f), 0xFF0E1220.toInt()),
        ).apply {
            cornerRadius = 18 * dp
            setStroke((1 * dp).toInt(), 0x22FFFFFF)
        }
    }

    /**
     * Each RGB channel is scaled by f and truncated, and alpha is forced opaque; 0xFF8040 at 0.5
     * becomes 0xFF7F4020.
     */
    private fun dim(color: Int, f: Float): Int {
        val r = (((color shr 16) and 0xFF) * f).toInt()
        val g = (((color shr 8) and 0xFF) * f).toInt()
        val b = ((color and 0xFF) * f).toInt()
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * RecyclerView.LayoutParams are set directly because this view is the holder's root item and
     * must span the full list width.
     */
    private fun buildFooter(parent: ViewGroup): View {
        val ctx = parent.context
        val dp = ctx.resources.displayMetrics.density
        return TextView(ctx).apply {
            text = "Alle Filter, Suche und Spielplan-Baukasten öffnen →"
            textSize = 12.5f
            setTextColor(ContextCompat.getColor(ctx, R.color.ks_blue_soft))
            setTypeface(typeface, Typeface.BOLD)
            setPadding((18 * dp).toInt(), (24 * dp).toInt(), (18 * dp).toInt(), (18 * dp).toInt())
            setOnClickListener { onWebLink() }
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    companion object {
        /**
         * LIVE_PREVIEW caps the collapsed live section; the type codes only need to be distinct,
         * and T_FOOTER is matched by the else branch in onCreateViewHolder.
         */
        private const val LIVE_PREVIEW = 3
        private const val T_HERO = 0
        private const val T_HEAD = 1
        private const val T_FILTER = 2
        private const val T_LIVE = 3
        private const val T_ROW = 4
        private const val T_FOOTER = 5
    }
}
