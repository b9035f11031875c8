/*
 * Runs the main screen, switching between a native schedule view and one WebView that hosts the
 * site's tabs, with a bottom navigation bar kept in step with whichever page is showing. onCreate
 * wires up insets, the WebView, pull-to-refresh, downloads, navigation and back handling, then
 * picks the first screen from saved state, a deep link or the native home. Every link the page
 * follows passes through handleUrl, which keeps internal hosts in the WebView and hands everything
 * else to other apps. After each page loads, a stylesheet and a script are injected; the page
 * calls back through the KSApp interface for sharing, favourites, settings and Google sign-in, and
 * the ID token is returned to the page. The flags syncingTab, showingOffline and kontoPending
 * coordinate these callbacks across separate events.
 */
package com.example.kickscope_smartphone

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.kickscope_smartphone.home.GamesRepo
import com.example.kickscope_smartphone.home.HomeView
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Hauptbildschirm: nativer Spielplan (Start) und die Web-Tabs in einer
 * gemeinsamen WebView. Die Webseiten sprechen über die Brücke `KSApp` mit
 * der App (Teilen, Favoriten, Einstellungen, Google-Login); je Seite werden
 * `app-theme.css` und ein `navigator.share`-Polyfill eingespielt.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Can be swapped for a new instance by recreateWebView, so code that needs the WebView reads
     * this field at call time rather than keeping its own reference.
     */
    private lateinit var web: WebView
    private lateinit var home: HomeView
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var nav: BottomNavigationView
    /**
     * Lazy, so the manager is only created when a Google sign-in is first started.
     */
    private val credentialManager by lazy { CredentialManager.create(this) }

    /**
     * True while the bundled offline page is shown; pull-to-refresh then loads the start URL
     * instead of reloading the offline page.
     */
    private var showingOffline = false
    /**
     * Set only around selections the code makes itself, so the listener in configureNav returns
     * early without saving the tab or loading a page.
     */
    private var syncingTab = false          // verhindert Tab-Rückkopplung
    /**
     * Set when the Konto tab is tapped and consumed once by injectAppGlue on the next finished
     * page under Config.BASE.
     */
    private var kontoPending = false        // Konto-Klick → Login-Block öffnen

    // Datei-Upload (<input type="file">) aus der WebView
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts.
     */
    private val fileChooser =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val callback = filePathCallback
            // The field is cleared before the callback is answered, so a later chooser never gets
            // a stale callback; parseResult gives null on cancel.
            filePathCallback = null
            callback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
            )
        }

    // App-Design aus den Assets; null, wenn nicht lesbar.
    private val appThemeCss: String? by lazy {
        // A missing or unreadable asset gives null, and injectAppTheme then skips injection for
        // every page.
        runCatching {
            assets.open("app-theme.css").bufferedReader().use { it.readText() }
        }.getOrNull()
    }

    /**
     * The view lookups must come before the configure calls, since those use the lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash muss VOR super.onCreate installiert werden.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Edge-to-edge: Die App zeichnet selbst unter die System-Tasten.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        // These lateinit fields are used by every later setup step, so the layout must be inflated
        // first.
        web = findViewById(R.id.webview)
        refresh = findViewById(R.id.refresh)
        progress = findViewById(R.id.progress)
        nav = findViewById(R.id.nav)

        // Nativer Spielplan
        home = HomeView(
            this,
            findViewById(R.id.homeRoot),
            { g ->
                shareLink(g.fixture, Config.START_URL,
                    "${g.fixture} · ${GamesRepo.clock(g.ts)} Uhr")
            },
            { url -> openInWeb(url) }
        )

        // Systemleisten als Innenabstand der Wurzelansicht.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The insets are returned unconsumed, so child views still receive them.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        // Notification channels are created before any reminder or push can be posted.
        Notifier.ensureChannels(this)
        // Order matters: the WebView is configured before any URL is loaded below, and the back
        // callback is registered once for the activity's lifetime.
        configureWebView()
        configureRefresh()
        configureDownloads()
        configureNav()
        registerBackHandling()

        // Einstieg über ks_url-Extra oder VIEW-Link → Web-Tab, sonst Start.
        val deep = internalUrlFrom(intent)
        // Restored state wins over the deep link. On recreation the activity keeps the same
        // intent, so checking the link first would reload it and lose the history. The screen
        // that was shown, native home or web, comes back.
        if (savedInstanceState != null) {
            // restoreState brings back the WebView history, and KEY_HOME, written in
            // onSaveInstanceState, selects the screen.
            web.restoreState(savedInstanceState)
            if (savedInstanceState.getBoolean(KEY_HOME)) showHome() else showWeb()
        } else if (deep != null) {
            // A deep link counts only on a fresh start, and only when internalUrlFrom accepted its
            // host.
            openInWeb(deep)
        } else {
            showHome()
        }
        // Only acts when reminders are switched on in Prefs.
        requestNotificationsIfNeeded()
        // Runs as a coroutine, so the first frame is not held up by the network check.
        checkForUpdate()   // im Hintergrund
    }

    /** Neuer Intent bei laufender Activity. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so a later recreation reads this intent rather
        // than the first one.
        setIntent(intent)
        // Intents without an internal URL leave the current screen unchanged.
        internalUrlFrom(intent)?.let { openInWeb(it) }
    }

    /**
     * Hides the web part, marks the start tab and then loads the native schedule.
     */
    private fun showHome() {
        home.root.visibility = View.VISIBLE
        refresh.visibility = View.GONE
        progress.visibility = View.GONE
        // The syncingTab guard stops the item listener from calling showHome again and saving the
        // tab.
        if (nav.selectedItemId != R.id.nav_start) {
            syncingTab = true
            nav.selectedItemId = R.id.nav_start
            syncingTab = false
        }
        // Runs on every switch to home, including after restore and when back leaves the web
        // history.
        home.load()
    }

    /**
     * Only swaps visibility; the progress bar is shown again by onPageStarted when a page begins
     * loading.
     */
    private fun showWeb() {
        home.root.visibility = View.GONE
        refresh.visibility = View.VISIBLE
    }

    /**
     * Every web navigation started by the app goes through here, so the offline flag is reset
     * before the load.
     */
    private fun openInWeb(url: String) {
        showWeb()
        // If the load fails, onReceivedError sets the flag again through showOffline.
        showingOffline = false
        web.loadUrl(url)
    }

    /**
     * Home visibility is the single source for which screen is active; back handling, reselection
     * and saved state all read it.
     */
    private val homeVisible get() = home.root.visibility == View.VISIBLE

    // ------------------------------------------------------------------
    // WebView
    // ------------------------------------------------------------------

    /** Liefert die URL aus dem Intent, wenn sie zu einer eigenen Domain gehört. */
    private fun internalUrlFrom(intent: Intent?): String? {
        // The notification extra takes priority; the intent data is used only for ACTION_VIEW when
        // there is no extra.
        val raw = intent?.getStringExtra(Notifier.EXTRA_URL)?.toUri()
            ?: if (intent?.action == Intent.ACTION_VIEW) intent?.data else null
        val u = raw ?: return null
        // URIs without a host, such as file or mailto links, are rejected.
        val host = u.host?.lowercase() ?: return null
        // The dot is required: for an internal host H, a subdomain like m.H matches, but a host
        // such as myH does not.
        return if (INTERNAL_HOSTS.any { host == it || host.endsWith(".$it") }) u.toString()
        else null
    }

    /**
     * JavaScript is needed for the injected theme, glue code and the KSApp bridge.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // The cookie store is shared process-wide; third-party cookies are allowed for this
        // WebView only.
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(web, true)

        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true           // nötig für localStorage (Fav Teams)
            loadWithOverviewMode = true
            useWideViewPort = true
            javaScriptCanOpenWindowsAutomatically = true
            // With multiple windows off, window.open and target=_blank links load in this same
            // WebView.
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // The tag is appended to the default agent string; startDownload uses the same tag
            // when no agent is given.
            userAgentString = "$userAgentString ${Config.UA_TAG}"
        }

        // The Bridge is exposed as window.KSApp to every page this WebView loads, and the injected
        // scripts call it by that name.
        web.addJavascriptInterface(Bridge(), "KSApp")

        web.webViewClient = object : WebViewClient() {
            // Returns false only for internal http(s) links, which the WebView then loads itself.
            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean = handleUrl(request.url)

            // Shows the bar for every load, including reloads and the offline page.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            // App-Design so früh wie möglich einspielen.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                // The script checks for its element id first, so running again in onPageFinished
                // adds no second style tag.
                injectAppTheme(url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progress.visibility = View.GONE
                refresh.isRefreshing = false
                // The flag is recomputed from the URL that actually finished, so leaving the
                // offline page clears it.
                showingOffline = url == OFFLINE_URL
                // Keeps the bottom bar in step with links followed inside the page.
                markTabFor(url)
                injectAppTheme(url)
                // Runs after the theme, so the glue code and any kontoPending click act on the
                // fully loaded page.
                injectAppGlue(url)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures switch to the offline page; a failed image or script
                // leaves the page as it is.
                if (request.isForMainFrame) showOffline()
            }

            // Renderer-Absturz darf die App nicht zerlegen.
            override fun onRenderProcessGone(
                view: WebView, detail: RenderProcessGoneDetail
            ): Boolean {
                // didCrash tells a real crash apart from the system ending the renderer to reclaim
                // memory.
                Log.w("KickScope", "WebView-Renderer beendet (crashed=${detail.didCrash()})")
                // The dead WebView still reports its last URL; without one the start page is used.
                val lastUrl = view.url ?: Config.START_URL
                recreateWebView(lastUrl)
                Toast.makeText(this@MainActivity, "Seite wurde neu geladen.", Toast.LENGTH_SHORT).show()
                // Returning true tells the system the app handled it, so the app process is not
                // killed; the old WebView must not be used again, hence the replacement above.
                return true
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar is hidden both here at 100 and in onPageFinished, whichever comes first.
                progress.progress = newProgress
                if (newProgress >= 100) progress.visibility = View.GONE
            }

            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                params: FileChooserParams?
            ): Boolean {
                // An earlier unanswered callback is answered with null so the page sees that
                // request as cancelled before the new one takes its place.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                return try {
                    // The intent comes from the page's input element, so accepted types and
                    // multiple selection follow the page.
                    fileChooser.launch(params?.createIntent())
                    true
                } catch (e: ActivityNotFoundException) {
                    // Returning false tells the WebView no chooser was shown, so the callback is
                    // dropped here.
                    filePathCallback = null
                    false
                }
            }
        }
    }

    /** Spielt app-theme.css auf allen eigenen Seiten außer /manager ein. */
    private fun injectAppTheme(url: String?) {
        // Only pages under Config.BASE are themed; for example a path of /manager/team returns
        // early, as does any path that merely starts with /manager.
        if (url == null || !url.startsWith(Config.BASE)) return
        val path = url.toUri().path ?: ""
        if (path.startsWith("/manager")) return
        // Nothing is injected when the asset could not be read.
        val css = appThemeCss ?: return
        // Als JS-String-Literal quoten – so bleiben CSS-Sonderzeichen sicher.
        val quoted = JSONObject.quote(css)
        // The style goes into head, or the root element if head is missing yet; errors are
        // swallowed so a page is never broken by the theme.
        val js = """
            (function(){
              try{
                if(document.getElementById('ks-app-theme')) return;
                var s=document.createElement('style');
                s.id='ks-app-theme';
                s.textContent=$quoted;
                (document.head||document.documentElement).appendChild(s);
              }catch(e){}
            })();
            """.trimIndent()
        // No result callback is needed, since the script returns nothing.
        web.evaluateJavascript(js, null)
    }

    /**
     * App-Brücke je geladener eigener Seite:
     *   1. navigator.share-Polyfill → natives Android-Teilen
     *   2. native Favoriten in localStorage `ks_fav` übernehmen und den Stand
     *      per KSApp.favSync() an die App zurückmelden
     *   3. Konto-Seite: Abschnitt „App-Erinnerungen“ mit Knopf zu den App-Einstellungen
     */
    private fun injectAppGlue(url: String?) {
        // Only own pages get the glue; note this early return also leaves kontoPending set until
        // an own page finishes.
        if (url == null || !url.startsWith(Config.BASE)) return
        // The native favourites are read fresh for each page load and copied into a JSON object of
        // key to value.
        val nat = JSONObject().apply {
            for ((k, v) in Prefs.nativeFavs(this@MainActivity)) put(k, v)
        }
        // quote turns the JSON text into a JS string literal, which the page decodes again with
        // JSON.parse.
        val quotedNat = JSONObject.quote(nat.toString())

        // Merge rule: only keys missing from the page's ks_fav are added, so page values win.
        // Example: native {a:"A", b:"B"} and page {b:"X"} give {b:"X", a:"A"} and a write.
        // Whenever native favourites exist, favNativeMerged clears them in the app, and favSync
        // reports the merged set. The function is left open here and closed below.
        val js = StringBuilder(
            """
            (function(){
              try{
                if(!navigator.share){
                  navigator.share=function(d){
                    d=d||{};
                    KSApp.share(d.title||document.title, d.url||location.href, d.text||'');
                    return Promise.resolve();
                  };
                }
                var nat={}, cur={};
                try{ nat=JSON.parse($quotedNat); }catch(e){}
                try{ cur=JSON.parse(localStorage.getItem('ks_fav')||'{}'); }catch(e){}
                var neu=false;
                for(var k in nat){ if(!(k in cur)){ cur[k]=nat[k]; neu=true; } }
                if(neu){ try{ localStorage.setItem('ks_fav', JSON.stringify(cur)); }catch(e){} }
                if(Object.keys(nat).length){ KSApp.favNativeMerged(); }
                KSApp.favSync(JSON.stringify(cur));
              }catch(e){}
            """.trimIndent()
        )

        // Konto-Seite: Erinnerungs-Abschnitt im Seitenstil einfügen.
        if (url.contains("/konto")) {
            // Added only once per page thanks to the element id; the button calls
            // KSApp.openSettings, which opens the native settings dialog.
            js.append("""
                try{
                  if(!document.getElementById('ks-app-remind')){
                    var w=document.querySelector('.wrap')||document.body;
                    var d=document.createElement('div');
                    d.id='ks-app-remind';
                    d.style.cssText='margin:18px 0;padding:18px;border:1px solid rgba(155,124,255,.30);'+
                      'border-radius:18px;color:#f2f5ff;font:15px/1.55 system-ui;'+
                      'background:linear-gradient(120deg,rgba(93,168,255,.16),rgba(155,124,255,.12));'+
                      'box-shadow:0 12px 30px rgba(93,124,255,.18)';
                    d.innerHTML='<strong style="font-size:1.05rem">📱 Erinnerungen in der App</strong><br>'+
                      'Die App erinnert dich selbst an die Spiele deiner Teams – '+
                      'unabhängig vom Browser-Push oben.'+
                      '<br><button id="ks-app-remind-btn" style="margin-top:14px;padding:11px 18px;'+
                      'border:0;border-radius:999px;background:linear-gradient(135deg,#efe2be,#e0cd98);'+
                      'color:#0a1120;font-weight:800;cursor:pointer;'+
                      'box-shadow:0 8px 22px -8px rgba(239,226,190,.6)">App-Erinnerungen einstellen</button>';
                    w.appendChild(d);
                    document.getElementById('ks-app-remind-btn')
                      .addEventListener('click',function(){KSApp.openSettings();});
                  }
                }catch(e){}
                """.trimIndent())
        }
        // Closes the function opened at the start, so the optional Konto part runs inside it.
        js.append("})();")
        // The glue runs on every own page load; the merge is repeatable because keys already in
        // ks_fav are skipped.
        web.evaluateJavascript(js.toString(), null)

        // Konto-Tab gewählt, aber nicht auf /konto gelandet: Konto-Knopf der Seite auslösen.
        if (kontoPending) {
            // Consumed on the first own page after the tab tap, whether or not that page is
            // /konto.
            kontoPending = false
            // If the page is already /konto, nothing more happens; otherwise the page's account
            // button is clicked if present.
            if (!url.contains("/konto")) {
                web.evaluateJavascript(
                    "(function(){var b=document.getElementById('acctBtn');" +
                    "if(b)b.click();})();", null)
            }
        }
    }

    // ------------------------------------------------------------------
    // Navigation
    // ------------------------------------------------------------------

    private val tabPaths = listOf(
        R.id.nav_start to Config.START_URL,
        R.id.nav_live to Config.URL_LIVE,
        R.id.nav_highlights to Config.URL_HIGHLIGHTS,
        R.id.nav_manager to Config.URL_MANAGER,
        R.id.nav_konto to Config.URL_KONTO,
    )

    /**
     * Taps go through the selected listener, second taps on the active tab through the reselected
     * listener, and a long press on Konto opens settings.
     */
    private fun configureNav() {
        nav.setOnItemSelectedListener { item ->
            if (syncingTab) return@setOnItemSelectedListener true
            // The last tab is stored before routing, including the start tab.
            Prefs.setLastTab(this, item.itemId)
            if (item.itemId == R.id.nav_start) {
                showHome()
                return@setOnItemSelectedListener true
            }
            // An id with no entry in tabPaths returns false, so the bar does not select it.
            val url = tabPaths.firstOrNull { it.first == item.itemId }?.second
                ?: return@setOnItemSelectedListener false
            // Cleared for every other tab, so only a Konto tap can trigger the account-button
            // click.
            kontoPending = item.itemId == R.id.nav_konto
            openInWeb(url)
            true
        }

        // Zweitippen: zum Seitenanfang bzw. nativ neu laden.
        nav.setOnItemReselectedListener { item ->
            when {
                // Start can be marked while the web part is visible, when markTabFor maps an own
                // page to start, so reselecting it returns home; otherwise home is reloaded with
                // true, or the page scrolls to the top.
                item.itemId == R.id.nav_start && !homeVisible -> showHome()
                homeVisible -> home.load(true)
                else -> web.evaluateJavascript("window.scrollTo({top:0});", null)
            }
        }

        // Langes Drücken auf „Konto“ öffnet die nativen App-Einstellungen.
        nav.findViewById<View?>(R.id.nav_konto)?.setOnLongClickListener {
            // Returning true consumes the long press, so it does not also select the tab.
            showSettings()
            true
        }
    }

    /**
     * Maps the path to a tab: /highlights/abc gives nav_highlights, and any path not listed, such
     * as the site root, gives nav_start.
     */
    private fun markTabFor(url: String?) {
        if (url == null || !url.startsWith(Config.BASE)) return
        val path = url.toUri().path ?: ""
        val id = when {
            path.startsWith("/livegame") -> R.id.nav_live
            path.startsWith("/highlights") -> R.id.nav_highlights
            path.startsWith("/manager") -> R.id.nav_manager
            path.startsWith("/konto") -> R.id.nav_konto
            else -> R.id.nav_start
        }
        // Only changes the bar's selection; the guard keeps the listener from loading the tab URL
        // again.
        if (nav.selectedItemId != id) {
            syncingTab = true
            nav.selectedItemId = id
            syncingTab = false
        }
    }

    // ------------------------------------------------------------------
    // Pull-to-Refresh
    // ------------------------------------------------------------------

    private fun configureRefresh() {
        // The literals are Long values above Int.MAX_VALUE, hence toInt to get ARGB ints.
        refresh.setColorSchemeColors(0xFF3FA7FF.toInt(), 0xFF17C964.toInt())
        refresh.setProgressBackgroundColorSchemeColor(0xFF16223A.toInt())
        refresh.setOnRefreshListener {
            // From the offline page a reload would just show it again, so the start URL is loaded
            // instead.
            if (showingOffline) reloadFromError() else web.reload()
        }
    }

    // ------------------------------------------------------------------
    // Downloads (.ics, Bilder …)
    // ------------------------------------------------------------------

    private fun configureDownloads() {
        // Content length is not needed, because the system download service handles the transfer.
        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            startDownload(url, userAgent, contentDisposition, mimeType)
        }
    }

    /**
     * Hands the file to the system download service with the WebView's cookies and agent, so
     * downloads that need the session work; on any exception the URL is opened in another app.
     */
    private fun startDownload(
        url: String, userAgent: String?, contentDisposition: String?, mimeType: String?
    ) {
        try {
            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(url.toUri()).apply {
                setMimeType(mimeType)
                addRequestHeader("User-Agent", userAgent ?: Config.UA_TAG)
                // An empty header is sent when the store holds no cookie for the URL.
                addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
                setTitle(filename)
                setDescription("KickScope")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                // Files go to the public Downloads folder under the guessed name.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(this, "Download gestartet: $filename", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // The download service throws for URIs it cannot handle, such as non-http schemes;
            // another app then gets the URL.
            openExternally(url.toUri())
        }
    }

    // ------------------------------------------------------------------
    // Zurück-Taste: Web-Verlauf → Start → Beenden
    // ------------------------------------------------------------------

    private fun registerBackHandling() {
        // Back first walks the whole web history, which spans pages from every web tab; home is
        // shown only when no history is left, and back on home ends the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    homeVisible -> finish()
                    web.canGoBack() -> web.goBack()
                    else -> showHome()
                }
            }
        })
    }

    // ------------------------------------------------------------------
    // URL-Routing
    // ------------------------------------------------------------------

    /** Eigene Domains bleiben in der App; alles andere geht nach außen. */
    private fun handleUrl(uri: Uri): Boolean {
        // Scheme and host are compared in lower case, so HTTPS and mixed-case hosts are matched
        // too.
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()

        // webcal:// ist eine Abo-URL und kein Dokument → als .ics-Download.
        if (scheme == "webcal") {
            val https = uri.buildUpon().scheme("https").build().toString()
            startDownload(https, null, null, "text/calendar")
            return true
        }
        // A null scheme falls through to the host check below.
        if (scheme != null && scheme != "http" && scheme != "https") {
            openExternally(uri); return true        // mailto:, tel:, intent: …
        }
        // Same host rule as internalUrlFrom: exact match or a subdomain with a dot.
        val internal = host != null && INTERNAL_HOSTS.any { host == it || host.endsWith(".$it") }
        if (!internal) { openExternally(uri); return true }
        return false                                // WebView lädt es selbst
    }

    /** http(s) als Custom Tab, sonst (oder ersatzweise) per ACTION_VIEW. */
    internal fun openExternally(uri: Uri) {
        // http(s) is tried in a Custom Tab first; if no app can show one, the ACTION_VIEW fallback
        // below runs.
        val scheme = uri.scheme?.lowercase()
        if (scheme == "http" || scheme == "https") {
            try {
                val tab = CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setDefaultColorSchemeParams(
                        CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(0xFF0D1220.toInt())
                            .build()
                    )
                    .build()
                tab.launchUrl(this, uri)
                return
            } catch (_: ActivityNotFoundException) { /* unten */ }
        }
        // Every other scheme and the Custom Tab fallback end here; if no app handles the URI, a
        // toast is shown instead.
        try { startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Keine App zum Öffnen gefunden", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Blank parts are dropped: text "" and url u give body "u"; if both are blank, Config.BASE is
     * sent, and a blank title gets a fixed subject.
     */
    private fun shareLink(title: String, url: String, text: String) {
        val body = listOf(text, url).filter { it.isNotBlank() }.joinToString("\n")
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title.ifBlank { "KickScope" })
            putExtra(Intent.EXTRA_TEXT, body.ifBlank { Config.BASE })
        }
        startActivity(Intent.createChooser(send, "Teilen über"))
    }

    // ------------------------------------------------------------------
    // Benachrichtigungen & Erinnerungen
    // ------------------------------------------------------------------

    private fun requestNotificationsIfNeeded() {
        // Switched-off reminders do nothing here; showSettings cancels work separately.
        if (!Prefs.remindersOn(this)) return
        // From Android 13 the notification permission must be granted at runtime; below that, or
        // once allowed, reminders and push are set up at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Notifier.allowed(this)) {
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            ReminderWorker.schedule(this)
            PushRegistrar.register(this)
        }
    }

    /**
     * Registered at construction like fileChooser; if refused, nothing is scheduled, but the
     * reminder setting stays on.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                ReminderWorker.schedule(this)
                PushRegistrar.register(this)
            }
        }

    private fun showSettings() {
        // Lead times in minutes offered in the lead dialog.
        val leads = intArrayOf(15, 30, 60, 120)
        // The item order must match the indexes in the when below; the version row has no branch,
        // so tapping it only closes the dialog.
        val items = arrayOf(
            if (Prefs.remindersOn(this)) "Erinnerungen: an (antippen zum Ausschalten)"
            else "Erinnerungen: aus (antippen zum Einschalten)",
            "Vorlauf: ${Prefs.lead(this)} Minuten vor Anstoß",
            "Jetzt nach anstehenden Spielen sehen",
            "Auf Update prüfen",
            "Version 3.0",
        )
        AlertDialog.Builder(this)
            .setTitle("KickScope-App")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        // Toggles the stored setting; turning it on may ask for the permission
                        // again.
                        val on = !Prefs.remindersOn(this)
                        Prefs.setRemindersOn(this, on)
                        if (on) requestNotificationsIfNeeded()
                        else {
                            ReminderWorker.cancel(this)
                            PushRegistrar.unregister(this)
                        }
                        val msg = if (on) "Erinnerungen eingeschaltet"
                                  else "Erinnerungen ausgeschaltet"
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                    1 -> {
                        // A stored lead that is not in the list gives indexOf -1, coerced to 0: a
                        // lead of 45 preselects 15.
                        val cur = leads.indexOf(Prefs.lead(this)).coerceAtLeast(0)
                        AlertDialog.Builder(this)
                            .setTitle("Vorlauf vor dem Anstoß")
                            .setSingleChoiceItems(
                                leads.map { "$it Minuten" }.toTypedArray(), cur
                            ) { d, idx ->
                                Prefs.setLead(this, leads[idx]); d.dismiss()
                            }.show()
                    }
                    2 -> {
                        // Triggers a one-off run of the reminder worker instead of waiting for the
                        // schedule.
                        ReminderWorker.runNow(this)
                        Toast.makeText(this,
                            "Wird geprüft – Erinnerungen kommen als Benachrichtigung.",
                            Toast.LENGTH_SHORT).show()
                    }
                    // Manual checks also report when no update exists.
                    3 -> checkForUpdate(manual = true)
                }
            }
            .setPositiveButton("Schließen", null)
            .show()
    }

    // ------------------------------------------------------------------
    // In-App-Update (eigene Prüfung über UpdateChecker)
    // ------------------------------------------------------------------

    private fun checkForUpdate(manual: Boolean = false) {
        // The check runs on the IO dispatcher, the dialog back on the main thread; lifecycleScope
        // cancels it if the activity is destroyed.
        lifecycleScope.launch {
            val update = withContext(Dispatchers.IO) {
                UpdateChecker.check(this@MainActivity, manual)
            }
            // null means no update to offer; only a manual check says so with a toast.
            if (update == null) {
                if (manual) Toast.makeText(this@MainActivity,
                    "Die App ist aktuell.", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // "Later" stores the version code through setUpdateSeen; "Download" opens the update
            // URL outside the app, and closing the dialog any other way stores nothing.
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Update verfügbar: ${update.versionName}")
                .setMessage(update.notes.ifBlank {
                    "Eine neuere Version von KickScope steht bereit."
                })
                .setPositiveButton("Herunterladen") { _, _ ->
                    openExternally(update.url.toUri())
                }
                .setNegativeButton("Später") { _, _ ->
                    Prefs.setUpdateSeen(this@MainActivity, update.versionCode)
                }
                .show()
        }
    }

    // ------------------------------------------------------------------
    // Fehlerseite
    // ------------------------------------------------------------------

    /** Bisheriges WebView-Objekt nach Renderer-Absturz ersetzen. */
    private fun recreateWebView(url: String) {
        // The dead WebView is detached from the refresh layout before it is destroyed.
        refresh.removeView(web)
        web.destroy()
        web = WebView(this).apply {
            id = R.id.webview
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(0xFF0D1220.toInt())
        }
        refresh.addView(web)
        // The clients, bridge and download listener are attached to the new instance; the refresh
        // listener reads the web field at call time, so it needs no rewiring.
        configureWebView()
        configureDownloads()
        // Only URLs under Config.BASE are reloaded; any other last URL falls back to the
        // start page.
        web.loadUrl(if (url.startsWith(Config.BASE)) url else Config.START_URL)
    }

    private fun showOffline() {
        // The flag is set before loading so a refresh during the load already takes the start-page
        // path.
        showingOffline = true
        web.loadUrl(OFFLINE_URL)
    }

    private fun reloadFromError() {
        // Always loads the start URL rather than retrying the URL that failed.
        showingOffline = false
        web.loadUrl(Config.START_URL)
    }

    // ------------------------------------------------------------------
    // Brücke KSApp ↔ Webseite
    // ------------------------------------------------------------------
    private inner class Bridge {

        /**
         * Interface methods run on a WebView background thread, so UI work is posted with
         * runOnUiThread; favNativeMerged and favSync do their work directly on that thread.
         */
        @JavascriptInterface
        fun reload() = runOnUiThread { reloadFromError() }

        /** Nativer Google-Login über den Android Credential Manager. */
        @JavascriptInterface
        fun googleSignIn() = runOnUiThread { startGoogleSignIn() }

        /** Web Share API → natives Teilen. */
        @JavascriptInterface
        fun share(title: String?, url: String?, text: String?) = runOnUiThread {
            shareLink(title.orEmpty(), url.orEmpty(), text.orEmpty())
        }

        /** Die Webseite hat die nativen Favoriten übernommen → nativ löschen. */
        @JavascriptInterface
        fun favNativeMerged() = Prefs.clearNativeFavs(applicationContext)

        /** Favoriten-Spiegel (ks_fav) der Webseite übernehmen. */
        @JavascriptInterface
        fun favSync(json: String?) {
            // Keys become team names; a blank value falls back to its key: {"t1":"Team A","t2":""}
            // gives ["Team A","t2"]. Invalid JSON is ignored, and push registration is renewed
            // with the new list.
            if (json == null) return
            val obj = runCatching { JSONObject(json) }.getOrNull() ?: return
            val names = obj.keys().asSequence()
                .map { k -> obj.optString(k, k).ifBlank { k } }
                .toList()
            Prefs.setFavTeams(applicationContext, names, false)
            PushRegistrar.register(applicationContext)
        }

        @JavascriptInterface
        fun openSettings() = runOnUiThread { showSettings() }
    }

    /**
     * Without a configured client ID, no request is made and the page button is enabled again.
     */
    private fun startGoogleSignIn() {
        if (!Config.googleConfigured()) {
            Toast.makeText(this, "Google-Login ist noch nicht eingerichtet (Client-ID fehlt).",
                Toast.LENGTH_LONG).show()
            releaseGoogleButton()
            return
        }
        val option = GetSignInWithGoogleOption.Builder(Config.GOOGLE_WEB_CLIENT_ID).build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()
        // getCredential suspends while the system account picker is shown; the coroutine runs on
        // the main thread.
        lifecycleScope.launch {
            try {
                val result = credentialManager.getCredential(this@MainActivity, request)
                handleGoogleCredential(result.credential)
            } catch (e: NoCredentialException) {
                Log.e("KickScope", "Google: kein Konto/kein Anbieter", e)
                Toast.makeText(this@MainActivity,
                    "Kein Google-Konto verfügbar. Bitte in den Geräte-Einstellungen " +
                    "ein Google-Konto hinzufügen. Im Emulator ein „Google Play\"-Image nutzen.",
                    Toast.LENGTH_LONG).show()
                // Every failure path enables the page's button again so the user can retry.
                releaseGoogleButton()
            } catch (e: GetCredentialException) {
                Log.e("KickScope", "Google Sign-In fehlgeschlagen: " +
                        "${e.javaClass.simpleName} / type=${e.type} / ${e.message}", e)
                Toast.makeText(this@MainActivity,
                    "Google-Login-Fehler: ${e.javaClass.simpleName} – " +
                    "${e.message ?: "keine Details"}",
                    Toast.LENGTH_LONG).show()
                releaseGoogleButton()
            }
        }
    }

    /**
     * Only a Google ID token credential is accepted; any other type gets a toast and re-enables
     * the button.
     */
    private fun handleGoogleCredential(credential: Credential) {
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            Toast.makeText(this, "Unerwartete Anmeldeart.", Toast.LENGTH_SHORT).show()
            releaseGoogleButton()
            return
        }
        try {
            // The token goes to window.__ksGoogleToken as a quoted JS string; if the page defines
            // no such function, nothing happens.
            val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
            // Token an die Webseite reichen.
            web.evaluateJavascript(
                "if(window.__ksGoogleToken){window.__ksGoogleToken(${JSONObject.quote(idToken)});}",
                null
            )
        } catch (e: GoogleIdTokenParsingException) {
            Toast.makeText(this, "Google-Token ungültig.", Toast.LENGTH_SHORT).show()
            releaseGoogleButton()
        }
    }

    /**
     * Re-enables the page's button with id google-btn, if present.
     */
    private fun releaseGoogleButton() {
        web.evaluateJavascript(
            "var b=document.getElementById('google-btn'); if(b){b.disabled=false;}", null)
    }

    // ------------------------------------------------------------------
    // Lebenszyklus
    // ------------------------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle) {
        // saveState stores the back/forward history; KEY_HOME is read back in onCreate to pick the
        // screen.
        super.onSaveInstanceState(outState)
        web.saveState(outState)
        outState.putBoolean(KEY_HOME, homeVisible)
    }

    override fun onPause() {
        super.onPause()
        web.onPause()
        // Writes cookies to storage so the session survives if the process is ended while paused.
        CookieManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // Home is only re-rendered from its current data, without reloading.
        if (homeVisible) home.render()
        // Registration is renewed on every resume.
        PushRegistrar.register(this)
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity itself is torn down.
        web.destroy()
        super.onDestroy()
    }

    companion object {
        /**
         * onPageFinished compares finished URLs to this exact string to set showingOffline.
         */
        private const val OFFLINE_URL = "file:///android_asset/offline.html"
        private const val KEY_HOME = "ks_home"

        // Domains, die innerhalb der App bleiben (Rest → Custom Tab)
        private val INTERNAL_HOSTS = setOfNotNull(
            Config.BASE.toUri().host,
            "appsite.example", "www.appsite.example",
            "appsite-de.example", "www.appsite-de.example",
        )
    }
}
