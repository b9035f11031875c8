/*
 * Draws a 1080×1080 share image for one game onto an in-memory bitmap, writes it as a PNG into the
 * app cache and returns that file. Sections are drawn from top to bottom, and a running baseline
 * `y` is advanced after each one. Team crests are downloaded synchronously during rendering; when
 * a download fails, a coloured circle with a monogram is drawn instead. `uriFor` turns the
 * returned file into a content URI through FileProvider.
 */
package com.example.kickscope_smartphone.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import androidx.core.content.FileProvider
import com.example.kickscope_smartphone.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Zeichnet die Sharing-Bildkarte:
 * dunkler blauer Verlauf, heller Glow oben rechts, Wettbewerb-Eyebrow,
 * Team-Wappen (weißer Kreis, Fallback: Farbkreis + Monogramm),
 * Teamnamen condensed, Uhrzeit, Sender-Pills, Branding-Fußzeile.
 */
object ShareCard {
    private const val W = 1080
    private const val H = 1080

    /**
     * `runCatching` wraps the whole render, so any drawing, download or file-write exception makes
     * the result null instead of being thrown.
     */
    fun render(ctx: Context, game: Game): File? = runCatching {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val pad = 80f
        // `y` is the text baseline. Each section adds its height to it, so later sections shift
        // down.
        var y = 130f

        // Hintergrund: Verlauf oben links -> unten rechts
        cv.drawRect(0f, 0f, W.toFloat(), H.toFloat(), Paint().apply {
            shader = LinearGradient(
                0f, 0f, W.toFloat(), H.toFloat(),
                intArrayOf(0xFF14336E.toInt(), 0xFF0D1730.toInt(), 0xFF080C18.toInt()),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
            )
        })
        // Heller Glow oben rechts
        cv.drawRect(0f, 0f, W.toFloat(), H.toFloat(), Paint().apply {
            shader = RadialGradient(
                W * 0.88f, H * 0.06f, W * 0.45f,
                intArrayOf(0x40EFE2BE, 0x00EFE2BE),
                null, Shader.TileMode.CLAMP,
            )
        })

        // Wettbewerb-Eyebrow (Sportart, falls kein Wettbewerb gesetzt)
        val eyebrowPaint = textPaint(0xFF8FB3FF.toInt(), 34f, bold = true).apply {
            letterSpacing = 0.18f
        }
        val label = game.competition.ifBlank { game.sport }.uppercase()
        cv.drawText(label.take(38), pad, y, eyebrowPaint)
        y += 40f

        // Wappen
        val sides = game.sides
        y += 36f
        for ((i, side) in sides.take(2).withIndex()) {
            // Circles are 180 px wide with a 46 px gap, so the centres fall at x=170 and x=396.
            val cx = pad + i * (180f + 46f) + 90f
            val cy = y + 90f
            val crestPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            val crest = loadCrest(side)
            if (crest != null) {
                crestPaint.color = 0xFFFFFFFF.toInt()
                cv.drawCircle(cx, cy, 90f, crestPaint)
                // The crest is drawn into a 136 px square, leaving a 22 px white ring inside the
                // 90 px radius.
                val dst = Rect((cx - 68).toInt(), (cy - 68).toInt(),
                    (cx + 68).toInt(), (cy + 68).toInt())
                cv.drawBitmap(crest, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
                // The crest is already painted into `bmp`, so its own pixels can be released here.
                crest.recycle()
            } else {
                crestPaint.color = Crests.color(side)
                cv.drawCircle(cx, cy, 90f, crestPaint)
                val monoPaint = textPaint(0xFFFFFFFF.toInt(), 64f, bold = true).apply {
                    textAlign = Paint.Align.CENTER
                }
                // `cy + 22` lowers the baseline so the 64 px glyphs sit roughly centred on the
                // circle.
                cv.drawText(Crests.monogram(side), cx, cy + 22f, monoPaint)
            }
        }
        y += 180f

        // Teamnamen condensed
        val namePaint = textPaint(0xFFFFFFFF.toInt(), 84f, bold = true, condensed = true)
        // Trace: the eyebrow baseline is at 130, then 170, 206, and 386 after the crests, so the
        // first name's baseline is at 504.
        y += 84f + 34f
        for (side in sides.take(2)) {
            cv.drawText(side.uppercase().take(22), pad, y, namePaint)
            y += 84f + 14f
        }
        y += 26f

        // Uhrzeit
        val clockPaint = textPaint(0xFFEFE2BE.toInt(), 58f, bold = true, condensed = true)
        // With two names, y reaches 504+98+98+26=726; with one name it is 628.
        cv.drawText("${GamesRepo.clock(game.ts)} UHR", pad, y, clockPaint)
        y += 96f

        // Sender-Pills
        val pillPaint = textPaint(0xFFFFFFFF.toInt(), 34f, bold = true)
        val pillEnd = W - pad
        var px = pad
        for (channel in game.channels.take(4)) {
            val name = channel.name.take(26)
            val w = pillPaint.measureText(name) + 56f
            // When a pill would extend past x=1000, it wraps to a new row 84 px lower at the left
            // padding.
            if (px + w > pillEnd) { px = pad; y += 84f }
            cv.drawRoundRect(
                RectF(px, y - 44f, px + w, y + 20f), 32f, 32f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // Free channels get a solid green pill; all others get a faint translucent
                    // white one.
                    color = if (channel.isFree) 0xFF12A150.toInt() else 0x1FFFFFFF
                },
            )
            cv.drawText(name, px + 28f, y, pillPaint)
            px += w + 16f
        }

        // Fußzeile / Branding
        val brandPaint = textPaint(0xFFFFFFFF.toInt(), 44f, bold = true, condensed = true)
        // The footer uses fixed baselines and ignores `y`.
        cv.drawText("KICKSCOPE", pad, 1002f, brandPaint)
        val subPaint = textPaint(0xFF8FA0C4.toInt(), 32f, bold = false)
        cv.drawText("sportguide.example · Sport heute im TV", pad, 1044f, subPaint)

        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        // The file name is fixed, so each render overwrites the previous image.
        val file = File(dir, "kickscope-spiel.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()
        file
    }.getOrNull()

    /**
     * The authority is the package name plus ".share". The file comes from `render` under
     * cacheDir/share.
     */
    fun uriFor(ctx: Context, file: File): Uri =
        FileProvider.getUriForFile(ctx, ctx.packageName + ".share", file)

    /**
     * Picks the condensed or regular sans-serif family and sets bold or normal weight.
     */
    private fun textPaint(color: Int, size: Float, bold: Boolean, condensed: Boolean = false): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            typeface = Typeface.create(
                if (condensed) "sans-serif-condensed" else "sans-serif",
                if (bold) Typeface.BOLD else Typeface.NORMAL,
            )
        }

    /**
     * Returns null when `Crests` has no URL, on timeout (8 s each for connect and read), or on any
     * other error; `decodeStream` itself returns null for data it cannot decode.
     */
    private fun loadCrest(team: String): Bitmap? {
        val url = Crests.urlFor(team) ?: return null
        return runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("User-Agent", Config.UA_TAG)
            }
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
}
