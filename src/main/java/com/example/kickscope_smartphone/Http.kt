/*
 * Wraps HttpURLConnection in two blocking helpers, get and post, which return the response body as
 * text on a 2xx status and null on any other status or any exception, so a caller cannot tell a
 * network error from an error response. Both configure the connection the same way: one timeout
 * used for both connect and read, redirects followed, a JSON-first Accept header, a user agent
 * defaulting to Config.UA_TAG, and optionally the cookies the WebView's CookieManager holds for
 * Config.BASE. Each call blocks the calling thread until the body is read or a timeout elapses.
 */
package com.example.kickscope_smartphone

import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/** Kleiner eingebetteter HTTP-Client (kein externes SDK). */
object Http {
    fun get(
        url: String,
        withCookies: Boolean = false,
        timeoutMs: Int = 15000,
        userAgent: String = Config.UA_TAG
    ): String? {
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Accept", "application/json,text/plain,*/*")
                if (withCookies) {
                    // Cookies are looked up for Config.BASE rather than the request URL, so a
                    // request to any host carries the base site's cookies; a null result means
                    // none are stored and no Cookie header is sent.
                    val ck = CookieManager.getInstance().getCookie(Config.BASE)
                    if (ck != null) setRequestProperty("Cookie", ck)
                }
            }
            val code = c.responseCode
            // Only 200 through 299 yield a body; for any other status the error stream is never
            // read and null is returned.
            val body = if (code in 200..299) {
                c.inputStream.bufferedReader().use { it.readText() }
            } else null
            // Disconnect happens after the body is fully read, and its exception is swallowed so a
            // cleanup failure cannot replace an already read body with null.
            try { c.disconnect() } catch (_: Exception) {}
            body
        } catch (e: Exception) {
            null
        }
    }

    fun post(
        url: String,
        body: String,
        withCookies: Boolean = false,
        contentType: String = "application/json; charset=utf-8",
        timeoutMs: Int = 15000,
        userAgent: String = Config.UA_TAG
    ): String? {
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Content-Type", contentType)
                setRequestProperty("Accept", "application/json,text/plain,*/*")
                if (withCookies) {
                    val ck = CookieManager.getInstance().getCookie(Config.BASE)
                    if (ck != null) setRequestProperty("Cookie", ck)
                }
            }
            // The body must be written before responseCode is read, because reading the status
            // sends the request; it is always encoded as UTF-8, whatever charset contentType
            // names.
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            val resp = if (code in 200..299) {
                c.inputStream.bufferedReader().use { it.readText() }
            } else null
            try { c.disconnect() } catch (_: Exception) {}
            resp
        } catch (e: Exception) {
            null
        }
    }

    /** Mobiler Browser-User-Agent. */
    const val UA_BROWSER =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/126.0.0.0 Mobile Safari/537.36"
}
