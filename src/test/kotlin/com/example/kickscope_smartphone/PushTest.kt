/*
 * Feeds data messages to PushService as RECEIVE intents, the way Firebase Messaging delivers them,
 * and reads what ends up in the shadow NotificationManager. The tests check the choice of channel
 * from type or from an explicit channel key, replacement by message id, the default URL, the
 * dropping of blank messages and of all messages while reminders are off, and PushRegistrar's
 * register and unregister calls against Site. setUp grants notification permission, so a missing
 * notification here comes from the service's own rules.
 */
package com.example.kickscope_smartphone

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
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

/** Push messages as Firebase Messaging hands them to PushService, and the push registration. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        Site.reset()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * single fails if no notification, or more than one, has this title.
     */
    private fun titled(t: String) = posted().single { it.extras.getString(Notification.EXTRA_TITLE) == t }

    /** A data message as Firebase Messaging delivers it to the service. */
    private fun deliver(vararg data: Pair<String, String>) {
        // Each delivery uses a new service instance, so no state held in the service carries over
        // between messages.
        val service = Robolectric.setupService(PushService::class.java)
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").apply {
            // Every pair becomes a string extra, which is the form the data payload takes in the
            // intent.
            data.forEach { (k, v) -> putExtra(k, v) }
        })
    }

    @Test
    fun dataMessageNotifiesOnTheChannelOfItsType() {
        // A result message carries its URL, so the tap intent opens that page.
        deliver("type" to "result", "title" to "Endstand", "body" to "Hertha 2:1", "url" to Config.URL_RESULTS, "id" to "r1")
        val n = posted().single()
        assertEquals(Notifier.CH_RESULTS, n.channelId)
        assertEquals("Hertha 2:1", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Config.URL_RESULTS, shadowOf(n.contentIntent).savedIntent.getStringExtra(Notifier.EXTRA_URL))

        // Sent again with the same id r1 and no URL, it replaces the first notification, and its
        // tap intent falls back to Config.START_URL.
        deliver("type" to "result", "title" to "Endstand", "body" to "Hertha 3:1", "id" to "r1")
        assertEquals("Hertha 3:1", posted().single().extras.getString(Notification.EXTRA_TEXT))   // same id replaces
        assertEquals(Config.START_URL, shadowOf(posted().single().contentIntent).savedIntent.getStringExtra(Notifier.EXTRA_URL))
    }

    @Test
    fun channelFollowsTypeUnlessGivenAndBlankMessagesAreDropped() {
        // Each type maps to its own channel; a kickoff goes to the games channel.
        for ((type, channel) in listOf("highlight" to Notifier.CH_HIGHLIGHTS, "app" to Notifier.CH_APP,
                "manager" to Notifier.CH_MANAGER, "kickoff" to Notifier.CH_GAMES)) {
            deliver("type" to type, "title" to type)
            assertEquals(channel, titled(type).channelId)
        }
        // An explicit channel key wins over the channel that the type would give.
        deliver("type" to "result", "channel" to Notifier.CH_APP, "title" to "x")
        assertEquals(Notifier.CH_APP, titled("x").channelId)
        val before = posted().size
        // A message with a blank title and an empty body posts nothing, and neither does one sent
        // after reminders are turned off.
        deliver("type" to "result", "title" to " ", "body" to "")
        Prefs.setRemindersOn(app, false)
        deliver("type" to "result", "title" to "aus")
        assertEquals(before, posted().size)
    }

    @Test
    fun registrationSendsNothingWithoutPlayServicesAndUnregisterClearsTheToken() {
        // Robolectric has no Play Services, so push is reported unavailable, and neither the new
        // token nor a forced register sends a request.
        assertFalse(PushRegistrar.available(app))
        Robolectric.setupService(PushService::class.java)
            .handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t2"))
        PushRegistrar.register(app, force = true)

        // A token and signature are stored as if registration had happened earlier, so unregister
        // has something to revoke.
        Prefs.setPushToken(app, "t1"); Prefs.setPushSig(app, "t1|30|")
        PushRegistrar.unregister(app)
        // Unregister sends in the background; the token is cleared once the request has been made.
        Site.idleUntil { Prefs.pushToken(app).isEmpty() }
        assertEquals("", Prefs.pushSig(app))
        val sent = Site.requested("POST /app-push-register.php")
        // Exactly one registrar request was sent, the unregister, which also shows that the
        // earlier calls sent nothing.
        assertEquals(1, sent.size)
        assertTrue(sent.single().endsWith("""{"action":"unregister","token":"t1"}"""))
    }
}
