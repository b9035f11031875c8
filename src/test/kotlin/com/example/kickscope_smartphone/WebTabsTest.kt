/*
 * Builds MainActivity under Robolectric and drives it from outside. It picks bottom-navigation
 * items, calls the WebView's client and chrome-client callbacks by hand, and invokes the page
 * bridge by reflection. Results are read back from Robolectric's shadows: the last URL loaded and
 * last script evaluated on the WebView, the next started intent, queued DownloadManager requests
 * and the latest toast. The shadow keeps only the most recent URL and script, so each assertion
 * comes directly after the step it checks. Site.reset() runs before every test, and the WebView is
 * looked up by id on each use, so a replaced view is still found.
 */
package com.example.kickscope_smartphone

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The web tabs in the one WebView: navigation, page glue, links, errors, back, deep links, sign-in. */
@RunWith(RobolectricTestRunner::class)
class WebTabsTest {
    @Before fun setUp() = Site.reset()

    /**
     * A null intent lets Robolectric use its default launch intent. setup() carries the activity
     * through create, start and resume, so the tabs and WebView exist on return.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private val MainActivity.webView get() = findViewById<WebView>(R.id.webview)
    private fun MainActivity.web() = shadowOf(webView)
    private fun MainActivity.nav() = findViewById<BottomNavigationView>(R.id.nav)
    /**
     * Robolectric's WebView loads no pages, so a finished load is simulated by calling the
     * client's onPageFinished with the given URL.
     */
    private fun MainActivity.finished(url: String) = web().webViewClient.onPageFinished(webView, url)
    /**
     * Calls the first public method of the KSApp object whose name matches. Overloads are not told
     * apart, and every argument is passed as a String.
     */
    private fun MainActivity.bridge(method: String, vararg args: String) {
        val b = web().getJavascriptInterface("KSApp")
        b.javaClass.methods.first { it.name == method }.invoke(b, *args)
        Site.idleUntil { true }
    }

    /**
     * A user-initiated GET that is never a redirect. The main flag chooses between a main-frame
     * load and a subresource, which the error test relies on.
     */
    private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Whether the page keeps [url] in the WebView; what it sends outside is the next started intent. */
    private fun MainActivity.stays(url: String) = !web().webViewClient.shouldOverrideUrlLoading(webView, request(url))
    /**
     * Robolectric hands out each started intent once, so every call consumes the next one in order
     * and gives null when none is left.
     */
    private fun MainActivity.sentOut() = shadowOf(this).nextStartedActivity

    @Test
    fun tabsLoadTheSiteReselectAndFollowThePage() {
        val a = start().get()
        a.nav().selectedItemId = R.id.nav_manager
        assertEquals(Config.URL_MANAGER, a.web().lastLoadedUrl)
        // Choosing the already selected tab again must not reload; the expected script only
        // scrolls the page to its top.
        a.nav().selectedItemId = R.id.nav_manager
        assertEquals("window.scrollTo({top:0});", a.web().lastEvaluatedJavascript)

        a.nav().selectedItemId = R.id.nav_konto
        assertEquals(Config.URL_KONTO, a.web().lastLoadedUrl)
        a.finished("${Config.BASE}/login")            // Konto tab landed elsewhere: click the page's account button
        assertTrue(a.web().lastEvaluatedJavascript.contains("getElementById('acctBtn')"))

        // A page finished under the highlights path selects the matching tab, so the bar follows
        // navigation inside the page.
        a.finished("${Config.BASE}/highlights/woche")
        assertEquals(R.id.nav_highlights, a.nav().selectedItemId)
        assertEquals(Config.URL_KONTO, a.web().lastLoadedUrl)   // marking the tab loads nothing
        a.nav().selectedItemId = R.id.nav_start
        assertTrue(a.homeShown())
    }

    @Test
    fun ownPagesGetThemeGlueAndFavourites() {
        val a = start().get()
        // One native favourite is stored first, so the injected glue has a map to carry and the
        // later sync has something to clear.
        Prefs.toggleNativeFav(a, listOf("Hertha BSC"))
        a.web().webViewClient.onPageCommitVisible(a.webView, Config.URL_LIVE)
        assertTrue(a.web().lastEvaluatedJavascript.contains("ks-app-theme"))
        assertTrue(a.web().lastEvaluatedJavascript.contains("#0d1220"))
        a.web().webViewClient.onPageCommitVisible(a.webView, Config.URL_MANAGER)
        a.web().webViewClient.onPageCommitVisible(a.webView, "https://other.example/")
        assertTrue(a.web().lastEvaluatedJavascript.contains("#0d1220"))   // neither got a new script

        // Finishing the account page injects the larger glue: a navigator.share replacement, the
        // favourites as JSON and the ks-app-remind part.
        a.finished(Config.URL_KONTO)
        val glue = a.web().lastEvaluatedJavascript
        assertTrue(glue.contains("navigator.share=function"))
        // The map is JSON nested in a JavaScript string literal, so its quotes arrive
        // backslash-escaped. Keys are normalised names and values are display names.
        assertTrue(glue.contains("\\\"hertha bsc\\\":\\\"Hertha BSC\\\""))
        assertTrue(glue.contains("ks-app-remind"))
        a.finished(Config.URL_LIVE)
        assertFalse(a.web().lastEvaluatedJavascript.contains("ks-app-remind"))

        // After both bridge calls, the native list is empty and the synced map replaces the stored
        // favourites. An empty display name falls back to its normalised key.
        a.bridge("favNativeMerged")
        a.bridge("favSync", """{"hertha bsc":"Hertha BSC","union berlin":""}""")
        assertTrue(Prefs.nativeFavs(a).isEmpty())
        assertEquals(mapOf("hertha bsc" to "Hertha BSC", "union berlin" to "union berlin"), Prefs.favTeams(a))
    }

    @Test
    fun linksStayOnOwnHostsOthersGoOutsideAndDownloadsCarryCookies() {
        val a = start().get()
        assertTrue(a.stays("${Config.BASE}/livegame"))
        // A subdomain of an own host stays, but a host that merely ends in the same letters goes
        // out, so the check is on domain boundaries.
        assertTrue(a.stays("https://m.appsite.example/x"))
        assertFalse(a.stays("https://xappsite.example/"))
        assertEquals(Uri.parse("https://xappsite.example/"), a.sentOut().data)
        assertFalse(a.stays("mailto:info@appsite.example"))
        assertEquals(Intent.ACTION_VIEW, a.sentOut().apply { assertEquals("mailto", data!!.scheme) }.action)

        // The cookie is set for the https form of the calendar host. The webcal link therefore has
        // to become an https download that carries it.
        CookieManager.getInstance().setCookie("https://cal.example", "sid=7")
        assertFalse(a.stays("webcal://cal.example/team.ics"))
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        // The DownloadManager shadow is read by id, so ids 0 to 20 are probed and missing ones
        // skipped. single() below also proves that only one download was queued.
        val requests = { (0L..20L).mapNotNull { dm.getRequest(it) }.map { shadowOf(it) } }
        val ics = requests().single()
        assertEquals(Uri.parse("https://cal.example/team.ics"), ics.uri)
        assertEquals("text/calendar", ics.mimeType)
        assertTrue(ics.requestHeaders.any { it.first == "Cookie" && it.second == "sid=7" })
        assertEquals("Download gestartet: team.ics", ShadowToast.getTextOfLatestToast())

        // A download started by the page passes its user agent into the request's User-Agent
        // header; the newest request is the last one found by id.
        a.web().downloadListener.onDownloadStart("${Config.BASE}/plan.pdf", "UA/1", null, "application/pdf", 10)
        assertEquals("UA/1", requests().last().requestHeaders.first { it.first == "User-Agent" }.second)

        val first = ValueCallbackRecorder()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        assertTrue(a.web().webChromeClient.onShowFileChooser(a.webView, first, params))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).nextStartedActivityForResult.intent.action)
        a.web().webChromeClient.onShowFileChooser(a.webView, ValueCallbackRecorder(), params)
        assertTrue(first.called)   // an unanswered chooser is cancelled with null
        assertNull(first.value)
    }

    /**
     * Records whether the callback was answered at all, since a null value alone cannot tell a
     * cancel from no call.
     */
    private class ValueCallbackRecorder : ValueCallback<Array<Uri>> {
        var called = false
        var value: Array<Uri>? = null
        override fun onReceiveValue(v: Array<Uri>?) { called = true; value = v }
    }

    @Test
    fun loadErrorShowsOfflinePageAndRecovers() {
        val a = start().get()
        a.nav().selectedItemId = R.id.nav_live
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // An error on a subresource leaves the page alone, and the last URL is still the live tab.
        a.web().webViewClient.onReceivedError(a.webView, request("${Config.BASE}/x.png", main = false), error)
        assertEquals(Config.URL_LIVE, a.web().lastLoadedUrl)
        a.web().webViewClient.onReceivedError(a.webView, request(Config.URL_LIVE), error)
        assertEquals("file:///android_asset/offline.html", a.web().lastLoadedUrl)
        // Reload from the offline page goes to START_URL, not to the page that failed.
        a.bridge("reload")
        assertEquals(Config.START_URL, a.web().lastLoadedUrl)

        val old = a.webView
        // A crashed renderer gets a new WebView, so the lookup by id now returns a different
        // object. That view starts at START_URL, and a toast is shown.
        a.web().webViewClient.onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertNotSame(old, a.webView)
        assertEquals(Config.START_URL, a.web().lastLoadedUrl)
        assertEquals("Seite wurde neu geladen.", ShadowToast.getTextOfLatestToast())
        a.nav().selectedItemId = R.id.nav_konto      // the new view is the one the tabs drive
        assertEquals(Config.URL_KONTO, a.web().lastLoadedUrl)
    }

    @Test
    fun backGoesThroughWebHistoryThenHomeThenCloses() {
        val a = start().get()
        a.nav().selectedItemId = R.id.nav_live
        a.web().setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, a.web().goBackInvocations)
        a.web().setCanGoBack(false)
        // Without web history, the first back returns to home and the start tab instead of
        // closing; only a back pressed on home finishes.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.homeShown())
        assertEquals(R.id.nav_start, a.nav().selectedItemId)
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun deepLinksOpenOwnPagesOnlyAndStateRestoresTheWebView() {
        val extra = start(Intent().putExtra("ks_url", Config.URL_HIGHLIGHTS)).get()
        assertEquals(Config.URL_HIGHLIGHTS, extra.web().lastLoadedUrl)
        assertFalse(extra.homeShown())
        // A VIEW link to a subdomain of an own host is loaded as given, while a foreign host falls
        // back to home.
        val sub = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appsite-de.example/spiel/1"))).get()
        assertEquals("https://www.appsite-de.example/spiel/1", sub.web().lastLoadedUrl)
        assertTrue(start(Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/"))).get().homeShown())

        val c = start()
        c.newIntent(Intent().putExtra("ks_url", Config.URL_MANAGER))
        assertEquals(Config.URL_MANAGER, c.get().web().lastLoadedUrl)
        // A foreign ks_url on a new intent is ignored, so the last loaded URL stays the manager
        // page.
        c.newIntent(Intent().putExtra("ks_url", "https://evil.example/"))
        assertEquals(Config.URL_MANAGER, c.get().web().lastLoadedUrl)

        val saved = Bundle()
        c.saveInstanceState(saved)
        // The new activity gets both saved state and a link in its intent. It shows a web page,
        // not home, yet loads no URL.
        val again = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("ks_url", Config.URL_LIVE))
            .setup(saved).get()
        assertFalse(again.homeShown())
        assertNull(again.web().lastLoadedUrl)      // the saved history wins over the link
    }

    @Test
    fun googleSignInWithThePlaceholderClientIdShowsToastAndReleasesThePageButton() {
        val a = start().get()
        // With the placeholder client ID, sign-in ends at once with a toast, and the script
        // re-enables the page's google-btn.
        a.bridge("googleSignIn")
        assertEquals("Google-Login ist noch nicht eingerichtet (Client-ID fehlt).", ShadowToast.getTextOfLatestToast())
        assertEquals("var b=document.getElementById('google-btn'); if(b){b.disabled=false;}",
            a.web().lastEvaluatedJavascript)
    }
}
