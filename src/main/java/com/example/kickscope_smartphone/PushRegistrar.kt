/*
 * Registers this device's FCM token with the push server, along with the favorites from Prefs and
 * the reminder lead time, and can unregister it again. register checks the reminder switch and
 * Play Services, requests the token asynchronously, then runs send on a new thread. send skips the
 * post when a signature of token, lead and sorted favorite names matches the stored one, and saves
 * the token and signature only after a non-null post result.
 */
package com.example.kickscope_smartphone

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * Meldet den FCM-Token mit den Favoriten und dem Vorlauf beim Push-Server an.
 * Ohne Google Play Services oder bei ausgeschalteten Erinnerungen passiert nichts.
 */
object PushRegistrar {

    private val URL = Config.URL_PUSH_REGISTER
    private const val VER = BuildConfig.VERSION_NAME

    fun available(c: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c) ==
                ConnectionResult.SUCCESS

    /** Token holen und – wenn geändert – Favoriten + Vorlauf registrieren. */
    fun register(context: Context, force: Boolean = false) {
        // The context is captured by the async listener and the background thread, so the
        // application context is used.
        val c = context.applicationContext
        if (!Prefs.remindersOn(c)) return
        if (!available(c)) return
        // runCatching only covers starting the token request; anything thrown later inside the
        // listener is not caught here.
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    val token = (if (task.isSuccessful) task.result else null)?.takeIf { it.isNotBlank() }
                        ?: return@addOnCompleteListener
                    // The task listener runs on the main thread, so the network post gets its own
                    // thread.
                    Thread { send(c, token, force) }.start()
                }
        }
    }

    private fun send(c: Context, token: String, force: Boolean) {
        val favs = Prefs.favTeams(c)
        val lead = Prefs.lead(c)
        // Example: token "t", lead 30, favorites "b" and "a" give "t|30|a,b"; sorting makes
        // favorite order irrelevant.
        val sig = token + "|" + lead + "|" + favs.keys.sorted().joinToString(",")
        if (!force && sig == Prefs.pushSig(c)) return

        val teams = JSONObject().apply { favs.forEach { (k, v) -> put(k, v) } }
        val body = JSONObject().apply {
            put("action", "register")
            put("token", token)
            put("platform", "android")
            put("ver", VER)
            put("lead", lead)
            put("teams", teams)
        }
        // On a null result nothing is saved, so the next register call retries.
        if (Http.post(URL, body.toString(), withCookies = true) != null) {
            Prefs.setPushToken(c, token)
            Prefs.setPushSig(c, sig)
        }
    }

    /** Token serverseitig abmelden und lokal löschen. */
    fun unregister(context: Context) {
        val c = context.applicationContext
        val token = Prefs.pushToken(c)
        if (token.isBlank()) return
        Thread {
            val body = JSONObject().apply {
                put("action", "unregister")
                put("token", token)
            }
            Http.post(URL, body.toString(), withCookies = true)
            // The local token and signature are cleared even if the unregister post failed.
            Prefs.clearPush(c)
        }.start()
    }
}
