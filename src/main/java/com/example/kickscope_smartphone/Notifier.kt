/*
 * Creates the app's five notification channels and posts notifications that, when tapped, open
 * MainActivity with a URL. show checks permission first, then ensures channels exist, builds a
 * PendingIntent keyed by the notification id, and posts the notification under that same id.
 * Callers choose the channel through the CH_ constants, and the high-priority games channel also
 * gets high priority on the builder.
 */
package com.example.kickscope_smartphone

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Gemeinsamer Notification-Helfer (Kanäle, Anzeigen). */
object Notifier {
    /**
     * Channel IDs persist on the device with the user's settings; renaming one creates a separate
     * channel.
     */
    const val CH_APP = "ks_app"           // Low – App-Update
    const val CH_RESULTS = "ks_ergebnisse" // Default – Endstände deiner Teams
    const val CH_HIGHLIGHTS = "ks_highlights" // Default – neue Highlight-Videos
    const val CH_MANAGER = "ks_manager"     // Default – Manager-Mehrspieler (Duelle)
    const val CH_GAMES = "ks_spiele"       // High – Spiel-Erinnerungen
    /**
     * Intent extra key carrying the target URL, alongside the same URL set as the intent data.
     */
    const val EXTRA_URL = "ks_url"

    /**
     * Safe to call repeatedly: recreating an existing channel ID only updates its name and
     * description, while the importance set at first creation stays.
     */
    fun ensureChannels(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel(
            CH_GAMES, "Spiel-Erinnerungen", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Kurz vor dem Anstoß deiner Teams"
        })
        nm.createNotificationChannel(NotificationChannel(
            CH_RESULTS, "Endstände", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Ergebnis nach Abpfiff bei deinen Teams"
        })
        nm.createNotificationChannel(NotificationChannel(
            CH_HIGHLIGHTS, "Highlights", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Neue Highlight-Videos deiner Teams"
        })
        nm.createNotificationChannel(NotificationChannel(
            CH_MANAGER, "Manager-Duelle", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Multiplayer: Gegner beigetreten, Duell entschieden"
        })
        nm.createNotificationChannel(NotificationChannel(
            CH_APP, "App-Updates", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Hinweis auf eine neuere App-Version"
        })
    }

    /**
     * Android versions before 13 need no runtime permission, so they always count as allowed.
     */
    fun allowed(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun show(c: Context, id: Int, channel: String, title: String, body: String, url: String) {
        if (!allowed(c)) return
        ensureChannels(c)
        val i = Intent(c, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(url)
            putExtra(EXTRA_URL, url)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The notification id doubles as request code, so each id gets its own PendingIntent; with
        // FLAG_UPDATE_CURRENT a second show with id 5 replaces the first one's URL.
        val pi = PendingIntent.getActivity(
            c, id, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = NotificationCompat.Builder(c, channel)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(0xFF3FA7FF.toInt())
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(
                if (channel == CH_GAMES) NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT
            )
            .build()
        // Failures such as a permission revoked after the check are swallowed, so show never
        // throws here.
        runCatching { NotificationManagerCompat.from(c).notify(id, n) }
    }
}
