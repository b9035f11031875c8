package com.example.kickscope_smartphone

import android.content.Context

import org.json.JSONObject

/**
 * Checks the published app version (fail-silent, throttled to once a day unless forced).
 * Compares the published versionCode to this build's.
 */
object UpdateChecker {

    private const val ONE_DAY = 24 * 60 * 60 * 1000L

    data class Info(val versionCode: Int, val versionName: String, val url: String, val notes: String)

    /** Returns version info when a newer version (and not already seen) exists, else null. */
    fun check(context: Context, force: Boolean = false): Info? {
        val now = System.currentTimeMillis()
        if (!force && now - Prefs.updateLastCheck(context) < ONE_DAY) return null
        val body = Http.get(Config.URL_APP_VERSION, timeoutMs = 8000) ?: return null
        Prefs.setUpdateLastCheck(context, now)
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null

        val versionCode = json.optInt("versionCode", 0)
        if (versionCode <= BuildConfig.VERSION_CODE) return null
        // A version already shown is not reported again unless forced.
        if (!force && versionCode <= Prefs.updateSeen(context)) return null

        return Info(
            versionCode = versionCode,
            versionName = json.optString("versionName", versionCode.toString()),
            url = json.optString("url", Config.URL_DOWNLOAD),
            notes = json.optString("notes", ""),
        )
    }
}
