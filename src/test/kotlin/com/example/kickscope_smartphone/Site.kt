package com.example.kickscope_smartphone

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.kickscope_smartphone.home.GamesRepo
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The views below [v] that are visible, with every parent of theirs. */
fun shownViews(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList()
    else listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { shownViews(v.getChildAt(it)) } else emptyList()

/** Every text that is shown below [v], in order. */
fun texts(v: View) = shownViews(v).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

/** Whether the native Start screen, not the web view, is shown. */
fun MainActivity.homeShown() = findViewById<View>(R.id.homeRoot).visibility == View.VISIBLE

/** The site and the scoreboards as the tests serve them, on the address that `ks.base` names. */
object Site {
    private val files = ConcurrentHashMap<String, String>()
    /** Each request as "METHOD path?query|Cookie header|body". */
    val seen = CopyOnWriteArrayList<String>()

    init {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(Config.BASE).port), 0)
        server.createContext("/") { ex ->
            val uri = ex.requestURI.toString()
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            seen += "${ex.requestMethod} $uri|${ex.requestHeaders.getFirst("Cookie").orEmpty()}|$body"
            val out = (files[uri] ?: files[uri.substringBefore('?')])?.toByteArray()
            ex.sendResponseHeaders(if (out == null) 404 else 200, out?.size?.toLong() ?: -1)
            out?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    /** Forgets the served files, the requests and the app's in-memory caches. */
    fun reset() {
        files.clear(); seen.clear()
        serve("/data/crests.js", CRESTS)
        GamesRepo::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(GamesRepo, null)
    }
    private val CRESTS = "window.KS_CRESTS = " + JSONArray(listOf(
        "FC Bayern München" to "/crests/fcb.png", "Bayern Basketball" to "/crests/fcbb.png",
        "Borussia Dortmund" to "/crests/bvb.png", "Hertha BSC" to "/crests/bsc.png", "Arsenal" to "/crests/afc.png",
        "Manchester United" to "/crests/mu.png", "Newcastle United" to "/crests/nu.png",
        "Leeds United" to "/crests/lu.png", "West Ham United" to "/crests/wh.png",
    ).map { JSONArray().put(it.first).put(it.second) }) + ";"

    fun serve(path: String, body: String) { files[path] = body }

    /** data/games.json with one event per (fixture, seconds from now, sport, free channel). */
    fun games(vararg g: Triple<String, Long, String>, now: Long = System.currentTimeMillis() / 1000) =
        serve("/data/games.json", JSONObject().put("events", JSONArray(g.map { (fixture, inSec, sport) ->
            JSONObject().put("fixture", fixture).put("ts", now + inSec).put("sport", sport)
                .put("competition", "Liga").put("channels", JSONArray()
                    .put(JSONObject().put("name", "ZDF").put("type", "free"))
                    .put(JSONObject().put("name", "Sky").put("type", "pay")))
        })).toString())

    fun requested(prefix: String) = seen.filter { it.startsWith(prefix) }

    /** Seconds from now to Berlin's midnight [days] days from today, plus [plus]. */
    fun berlinMidnight(days: Int, plus: Long) = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin")).run {
        add(Calendar.DAY_OF_YEAR, days); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
        timeInMillis / 1000 + plus - System.currentTimeMillis() / 1000
    }

    /** Seconds from now that stay before Berlin's next midnight, so the game counts as today's. */
    fun today(inSec: Long) = minOf(inSec, berlinMidnight(1, -60))

    /** Runs the main looper until [done] holds (background loads post back to it). */
    fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not met")
    }
}
