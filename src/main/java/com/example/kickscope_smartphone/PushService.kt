package com.example.kickscope_smartphone

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Empfängt FCM-Nachrichten und zeigt deren Daten-Nutzlast über den Notifier an,
 * sofern Erinnerungen eingeschaltet und Benachrichtigungen erlaubt sind.
 */
class PushService : FirebaseMessagingService() {

    /** Neuer Token: erzwungen neu anmelden. */
    override fun onNewToken(token: String) {
        // force skips only the signature check. Registration still does nothing when reminders are
        // off.
        PushRegistrar.register(applicationContext, force = true)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val c = applicationContext
        if (!Prefs.remindersOn(c) || !Notifier.allowed(c)) return

        val data = message.data
        val title = data["title"].orEmpty()
        val body = data["body"].orEmpty()
        if (title.isBlank() && body.isBlank()) return

        val url = data["url"].orEmpty().ifBlank { Config.START_URL }
        // Without an explicit channel the type picks one, and unknown or missing types use
        // ks_spiele.
        val chan = data["channel"].orEmpty().ifBlank { channelFor(data["type"]) }
        // Benachrichtigungs-ID aus der Nachrichten-ID, sonst aus Typ und Titel.
        val key = data["id"].orEmpty().ifBlank { (data["type"].orEmpty() + "|" + title) }
        // Equal keys always give the same ID, so a repeated message maps to the same notification
        // ID.
        val nid = key.hashCode()
        Notifier.show(c, nid, chan, title, body, url)
    }

    private fun channelFor(type: String?) = when (type) {
        "result" -> Notifier.CH_RESULTS
        "highlight" -> Notifier.CH_HIGHLIGHTS
        "app" -> Notifier.CH_APP
        "manager" -> Notifier.CH_MANAGER
        else -> Notifier.CH_GAMES
    }
}
