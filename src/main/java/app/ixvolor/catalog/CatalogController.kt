/*
 * Runs the catalog website in a WebView and puts native controls around it: a URL bar and bottom
 * shelves on phones, and a floating overlay driven by the D-pad on TVs. bind() must run first,
 * because it fills the lateinit WebView, wires every listener and loads either the saved start
 * page or onboarding. After each page finishes, JavaScript assets are injected. Navigations and
 * bridge calls that point at streams, hosters or live channels are cancelled and sent to the
 * native player activities, and non-live starts pass through PlayGate. Shared state includes the
 * current section, the search flag, dedupe timestamps, the live-list return flag and a trial clock
 * for media played inside the site.
 */
package app.ixvolor.catalog

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import app.ixvolor.Devices
import app.ixvolor.R
import app.ixvolor.asBanana
import app.ixvolor.license.BonusDialog
import app.ixvolor.license.PaywallDialog
import app.ixvolor.license.PlayGate
import app.ixvolor.license.PlayTrialClock
import app.ixvolor.license.ProfileAction
import app.ixvolor.license.ProfileChrome
import app.ixvolor.player.LivePlayerActivity
import app.ixvolor.player.PlayerActivity
import app.ixvolor.resolve.CatalogSource
import app.ixvolor.resolve.SourceNames
import app.ixvolor.resolve.StreamUrls

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Catalog chrome — phone and TV.
 *
 * PHONE: the catalog WebView is the full-screen main UI with our URL bar on top.
 *
 * TV: the site keeps its native nav; our controls live in a floating overlay
 * above the WebView, revealed by the remote MENU button or by back at the root.
 */
class CatalogController(private val activity: Activity) : CatalogJsBridge.Host {

    /**
     * Re-evaluated on every read through Devices.isTelevision, so each phone/TV branch below asks
     * the device again instead of caching the answer.
     */
    private val phone get() = !Devices.isTelevision(activity)

    /**
     * Only START, RECOMMEND, SOURCES and SETTINGS get buttons in bind(). The other values are set
     * through open(), sectionOf(), goLiveList() and goDashboard().
     */
    enum class Section {
        SEARCH, HOME, MOVIES, SERIES, LIVE, START, RECOMMEND, SOURCES, SETTINGS
    }

    /**
     * The getter casts activity to LifecycleOwner on every access, so the hosting activity must
     * implement it or the first launch throws ClassCastException.
     */
    private val scope: LifecycleCoroutineScope get() = (activity as LifecycleOwner).lifecycleScope

    /**
     * Assigned only in bind(). Any method that touches web earlier, destroy() included, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var web: WebView
    /**
     * The view references are nullable because findViewById returns null when the inflated layout
     * lacks an id. Every use below goes through ?. so a missing view is silently skipped.
     */
    private var loader: View? = null
    private var errorBox: View? = null
    private var errorText: TextView? = null
    private var urlBar: View? = null
    private var tvChrome: View? = null
    private var searchBar: View? = null
    private var searchInput: EditText? = null
    private var addressInput: EditText? = null
    private var addressDomain: TextView? = null
    private var addressLock: View? = null
    private var loadingDots: View? = null
    private var profileButton: Button? = null
    private var bonusButton: ImageButton? = null
    private var onboarding: View? = null
    private var onboardingInput: EditText? = null
    private var onboardingGo: View? = null
    private var shelf: View? = null
    private var shelfTitle: TextView? = null
    private var shelfBody: TextView? = null
    private var shelfAction: Button? = null
    private var shelfMeta: TextView? = null
    private var bookmarkRow: View? = null
    private var bookmarkInput: EditText? = null
    private var bookmarkName: EditText? = null
    private var bookmarkAdd: Button? = null
    private var bookmarkList: LinearLayout? = null
    private var settingsBlock: View? = null

    /**
     * A LinkedHashMap, so markSection() and bind() visit the buttons in the order bindNav() added
     * them.
     */
    private val navButtons = LinkedHashMap<Section, Button>()
    /**
     * markSection() also overwrites this, so the highlighted button and the stored section stay in
     * step.
     */
    private var current = Section.START
    /**
     * While true, maskAddress() leaves the address field alone, the address IME action runs
     * submitSearch() instead of goAddress(), and the phone scroll listener keeps the top bar
     * shown.
     */
    private var searching = false

    /** Dedupe state for repeated stream / live handoffs. */
    private var lastHlsUrl = ""
    /**
     * One timestamp shared by the live and non-live branches of playHls() and by playStream(). A
     * handoff on either path restarts the dedupe window for the others.
     */
    private var lastHlsAt = 0L
    /**
     * playLive() drops a repeat of the same channel id within 1,200 ms of the last one.
     */
    private var lastLiveId = ""
    private var lastLiveAt = 0L
    /**
     * Page key of the last live HLS handoff. playHls() compares it to skip repeats from the same
     * page, and playStream() overwrites it.
     */
    private var lastLivePageKey = ""
    /** Set after returning from the live player; suppresses live re-handoffs until the user leaves. */
    private var awaitingLiveListBack = false
    /**
     * Set by goDashboard(). Consumed in onPageReady the first time a root-path page finishes,
     * which then wipes WebView history so back cannot return to pages from before the dashboard.
     */
    private var pendingClearHistory = false
    /**
     * Main-looper handler, so every posted runnable below runs on the UI thread. destroy() removes
     * the runnables it knows about.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** Auto-hide the TV overlay unless focus is inside it. */
    private val hideTvChromeRunnable = Runnable {
        // Posted 4.5 s after the TV search bar opens. It only hides the overlay if it is still
        // visible and focus has moved out of it.
        if (!phone) {
            val bar = tvChrome ?: return@Runnable
            if (bar.visibility == View.VISIBLE && !tvChromeHasFocus()) {
                showTvChrome(false)
            }
        }
    }

    /**
     * After the menu is open, focus must land on the real View — not the parent
     * LinearLayout, or D-Pad LEFT can exit to the website nav bar.
     */
    private val focusChromeRunnable = Runnable { focusTvChrome(force = true) }
    /**
     * True only right after onBackPressed() opened the overlay at the catalog root. Every
     * showTvChrome(Boolean) call resets it, so any other open or close forgets the root-back
     * state.
     */
    private var tvChromeFromRootBack = false

    // ── Site-player trial guard ──────────────────────────────────────────
    // While a site player plays, a trial clock runs; when it runs out the
    // site media is paused and the trial gate is shown.
    private val siteTrialClock = PlayTrialClock()
    /**
     * Lets onSitePlayback() ignore repeated reports of the same state, so the gate and clock start
     * once per play and stop once per pause.
     */
    private var sitePlaying = false
    /**
     * Throttles the PlayGate check for site playback to once per 60 s. Rapid pause/play toggles do
     * not re-prompt.
     */
    private var lastSiteGateAt = 0L
    /**
     * Reschedules itself in slices of at most 30 s plus 250 ms. With 95,000 ms left it checks
     * after 30,250 ms three times, then after about 4,500 ms, when remainingMs() is at or below
     * zero and playback is stopped. The extra 250 ms makes the last check land just after expiry.
     */
    private val siteTrialCheck = object : Runnable {
        override fun run() {
            if (!sitePlaying || !siteTrialClock.isActive) return
            val license = activity.application.asBanana().license
            // Checked on every tick, so buying premium during a film stops the countdown without
            // pausing anything.
            if (license.isPremium()) return  // upgrade mid-film: no kill
            val remaining = siteTrialClock.remainingMs()
            if (remaining > 0) {
                handler.postDelayed(this, remaining.coerceAtMost(30_000L) + 250L)
                return
            }
            Log.i("BananaStream", "site trial ended")
            // Order: pause the page media first, stop the clock and clear the playing flag so a
            // later pause report does not persist a leftover time, persist the locked state, then
            // show the trial gate.
            pauseSiteMedia()
            siteTrialClock.stop()
            sitePlaying = false
            license.persistLocked()
            PlayGate.interruptForTrial(activity) {}
        }
    }

    /**
     * Caches every view, wires click, IME and key listeners, configures cookies and WebView
     * settings, installs the bridge and clients, then applies profile chrome, hides the TV
     * overlay, loads the saved start page or onboarding, and starts an async license refresh. Call
     * it once after setContentView and before any other method.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun bind() {
        web = activity.findViewById(R.id.catalogWeb)
        loader = activity.findViewById(R.id.bananaLoader)
        errorBox = activity.findViewById(R.id.catalogError)
        errorText = activity.findViewById(R.id.catalogErrorText)
        searchBar = activity.findViewById(R.id.searchBar)
        searchInput = activity.findViewById(R.id.searchInput)
        addressInput = activity.findViewById(R.id.addressInput)
        addressDomain = activity.findViewById(R.id.addressDomain)
        addressLock = activity.findViewById(R.id.addressLock)
        profileButton = activity.findViewById(R.id.btnProfile)
        bonusButton = activity.findViewById(R.id.btnBonus)
        onboarding = activity.findViewById(R.id.onboardingRoot)
        onboardingInput = activity.findViewById(R.id.onboardingInput)
        shelf = activity.findViewById(R.id.shelfRoot)
        shelfTitle = activity.findViewById(R.id.shelfTitle)
        shelfBody = activity.findViewById(R.id.shelfBody)
        shelfAction = activity.findViewById(R.id.shelfAction)
        shelfMeta = activity.findViewById(R.id.shelfMeta)
        bookmarkRow = activity.findViewById(R.id.bookmarkAddRow)
        bookmarkInput = activity.findViewById(R.id.bookmarkInput)
        bookmarkName = activity.findViewById(R.id.bookmarkName)
        bookmarkAdd = activity.findViewById(R.id.bookmarkAdd)
        bookmarkList = activity.findViewById(R.id.bookmarkList)
        urlBar = activity.findViewById(R.id.urlBar)
        tvChrome = activity.findViewById(R.id.tvChrome)
        loadingDots = activity.findViewById(R.id.loadingDots)
        settingsBlock = activity.findViewById(R.id.settingsBlock)

        // Only these four sections get nav buttons. bindNav() skips any id missing from the
        // layout, leaving that section without a button.
        bindNav(Section.START, R.id.navStart)
        bindNav(Section.RECOMMEND, R.id.navRecommend)
        bindNav(Section.SOURCES, R.id.navSources)
        bindNav(Section.SETTINGS, R.id.navSettings)

        // A click on a nav button opens its section. armTvConfirm() does nothing on phones, so
        // only TV buttons get the OK/Enter key handling.
        for ((section, button) in navButtons) {
            button.setOnClickListener {
                if (section == Section.SEARCH) toggleSearch(true) else open(section)
            }
            armTvConfirm(button)
        }
        activity.findViewById<View>(R.id.searchGo)?.setOnClickListener { submitSearch() }
        activity.findViewById<View>(R.id.searchClose)?.setOnClickListener { toggleSearch(false) }
        // On phones toggleSearch() always keeps searchBar GONE, so this button always turns search
        // mode on there. On TV it flips the dropdown.
        activity.findViewById<View>(R.id.btnSearch)?.setOnClickListener {
            toggleSearch(searchBar?.visibility != View.VISIBLE)
        }

        searchInput?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch()
                true
            } else false
        }

        addressInput?.hint = activity.getString(R.string.url_hint)

        // GO, DONE and SEARCH all submit, so any IME action label works. The searching flag
        // decides whether the text is treated as a query or as an address.
        addressInput?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEARCH
            ) {
                if (searching) submitSearch() else goAddress()
                true
            } else false
        }

        // Paywall callbacks always end in refreshProfile(), so the chip reflects a purchase or
        // sign-in made in the dialog.
        profileButton?.setOnClickListener {
            PaywallDialog.openFromChrome(activity) { refreshProfile() }
        }
        bonusButton?.setOnClickListener { BonusDialog.show(activity) }

        activity.findViewById<View>(R.id.catalogRetry)?.setOnClickListener { reload() }

        // Kept as a field because showOnboarding(), onOnboardingDpadDown() and onOnboardingOk()
        // re-enable and target it.
        onboardingGo = activity.findViewById(R.id.onboardingGo)
        onboardingGo?.setOnClickListener { submitOnboarding() }
        armTvConfirm(onboardingGo)
        armTvGoldFocus(onboardingGo)
        onboardingInput?.hint = activity.getString(R.string.url_hint)
        // UNSPECIFIED is accepted alongside GO and DONE, so an Enter key that reports no specific
        // action still submits the onboarding address.
        onboardingInput?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_UNSPECIFIED
            ) {
                submitOnboarding()
                true
            } else false
        }

        bookmarkAdd?.setOnClickListener { addBookmarkFromField() }
        armTvConfirm(bookmarkAdd)
        armTvGoldFocus(bookmarkAdd)

        bookmarkInput?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE
            ) {
                addBookmarkFromField()
                true
            } else false
        }

        // Default paywall action for the shelf button. showRecommendShelf() and
        // showSettingsShelf() replace this listener when they render.
        shelfAction?.setOnClickListener {
            PaywallDialog.show(activity) { refreshProfile() }
        }
        activity.findViewById<View>(R.id.btnBrand)?.setOnClickListener { goDashboard() }
        // The back and forward chips act only when history allows it. refreshHistoryNav() dims
        // them after each page so the state is visible too.
        activity.findViewById<View>(R.id.btnChromeBack)?.setOnClickListener {
            if (web.canGoBack()) web.goBack()
        }
        activity.findViewById<View>(R.id.btnChromeForward)?.setOnClickListener {
            if (web.canGoForward()) web.goForward()
        }
        activity.findViewById<View>(R.id.btnMore)?.setOnClickListener { showOverflow() }
        activity.findViewById<View>(R.id.btnProfileIcon)?.setOnClickListener {
            PaywallDialog.openFromChrome(activity) { refreshProfile() }
        }

        armTvConfirm(activity.findViewById(R.id.btnBrand))
        armTvConfirm(activity.findViewById(R.id.btnChromeBack))
        armTvConfirm(activity.findViewById(R.id.btnChromeForward))
        armTvConfirm(activity.findViewById(R.id.btnMore))
        armTvConfirm(activity.findViewById(R.id.btnProfileIcon))
        armTvConfirm(activity.findViewById(R.id.btnBonus))

        activity.findViewById<View>(R.id.settingsLegal)?.setOnClickListener { openLegal() }
        activity.findViewById<View>(R.id.settingsCache)?.setOnClickListener { clearCache() }
        // After signing out, the settings shelf is rebuilt if it is showing, so its logout entry
        // hides and its action label changes to sign-in.
        activity.findViewById<View>(R.id.settingsLogout)?.setOnClickListener {
            activity.application.asBanana().license.signOut()
            refreshProfile()
            if (current == Section.SETTINGS) showSettingsShelf()
        }
        activity.findViewById<View>(R.id.settingsQuit)?.setOnClickListener {
            OverflowMenu.quit(activity)
        }

        // First- and third-party cookies are both accepted for this WebView. clearCache() later
        // removes every cookie, including those seeded by seedCatalogLocale().
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(web, true)

        // JavaScript must be on for evaluateJavascript and the injected assets to run. A user
        // gesture is required before media plays. Phones send MOBILE_UA and TVs send DESKTOP_UA,
        // so the site serves its matching layout.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = true
            javaScriptCanOpenWindowsAutomatically = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            userAgentString = if (phone) MOBILE_UA else DESKTOP_UA
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        // Color value 0 is fully transparent, so the WebView draws no background of its own.
        web.setBackgroundColor(0)
        web.isFocusable = true
        web.isFocusableInTouchMode = true

        // Phone: hide our top chrome on scroll down, reveal it on scroll up.
        web.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
            if (!phone) return@setOnScrollChangeListener
            if (onboarding?.visibility == View.VISIBLE) return@setOnScrollChangeListener
            if (searching) { setTopChrome(true); return@setOnScrollChangeListener }
            if (scrollY > oldScrollY + 10) setTopChrome(false)
            else if (scrollY < oldScrollY - 10) setTopChrome(true)
        }
        // Page scripts reach the Host methods of this class through the name IxvoLor. Bridge
        // methods run on a WebView background thread, which is why the overrides below marshal to
        // the UI thread.
        web.addJavascriptInterface(CatalogJsBridge(this), "IxvoLor")
        // Runs live-guard.js at document start where supported. It is injected again in
        // onPageStarted and injectHook() for pages or WebViews the document-start hook misses.
        installDocumentStartLiveGuard()

        // onPageStarted shows the loader and re-arms the live guard. When the URL is a live
        // channel it hides the player error and leaveLivePage() hands the channel to the native
        // player before the site plays it.
        web.webViewClient = CatalogWebClient(
            onPageStarted = { url ->
                showLoader(true)
                errorBox?.visibility = View.GONE
                injectLiveGuard()
                if (HosterPolicy.isLiveChannelOpen(url.orEmpty())) {
                    hideVideoJsError()
                }
                leaveLivePage(url)
            },
            onPageReady = { url ->
                showLoader(false)
                injectHook(url)
                if (!phone) markSection(sectionOf(url))
                maskAddress(url)
                refreshHistoryNav()
                if (HosterPolicy.isLiveChannelOpen(url.orEmpty())) {
                    hideVideoJsError()
                }
                leaveLivePage(url)
                if (pendingClearHistory && isDashboardUrl(url)) {
                    web.clearHistory()
                    pendingClearHistory = false
                }
            },
            onPageError = { message ->
                showLoader(false)
                errorText?.text = activity.getString(R.string.error_catalog) +
                    if (message.isBlank()) "" else "\n$message"
                errorBox?.visibility = View.VISIBLE
            },
            onIntercept = { intercept(it) },
            onHls = { playHls(it) },
            onLivePage = { leaveLivePage(it) }
        )
        // Returns false so the WebView still gets the touch. The listener only restarts the phone
        // site-player idle timer.
        web.setOnTouchListener { _, _ ->
            noteSiteInput()
            false
        }
        web.webChromeClient = CatalogWebChromeClient()

        // refreshProfile() uses the cached license first. The coroutine below refreshes the
        // license and repaints on the UI thread once refresh() returns.
        refreshProfile()
        applyTvShell()
        restoreOrOnboard()

        scope.launch {
            activity.application.asBanana().license.refresh()
            activity.runOnUiThread { refreshProfile() }
        }
    }

    /** Back: TV overlay, search, shelf, then site history. */
    fun onBackPressed(): Boolean {
        // Returning false leaves the key unconsumed for the activity. During onboarding, back is
        // never absorbed here.
        if (onboarding?.visibility == View.VISIBLE) return false
        if (!phone) {
            tvChrome?.let { bar ->
                if (bar.visibility == View.VISIBLE) {
                    if (tvChromeFromRootBack && !web.canGoBack() && !awaitingLiveListBack) {
                        // Menu was opened when we were already at the root —
                        // second back leaves the app instead of toggling chrome.
                        return false
                    }
                    showTvChrome(false)
                    return true
                }
            }
        }
        if (searchBar?.visibility == View.VISIBLE) {
            toggleSearch(false)
            return true
        }
        // Phone: back from a shelf returns to the start screen first.
        if (phone && shelf?.visibility == View.VISIBLE &&
            current != Section.START
        ) {
            open(Section.START)
            return true
        }
        // After returning from the live player, back goes to the dashboard and clears the
        // live-list flag instead of stepping through the site history.
        if (awaitingLiveListBack) {
            goDashboard()
            return true
        }
        if (web.canGoBack()) {
            web.goBack()
            return true
        }
        // TV at catalog root: first back opens menu; second back leaves the app.
        if (!phone) {
            showTvChrome(true)
            tvChromeFromRootBack =
                tvChrome?.visibility == View.VISIBLE
            return tvChromeFromRootBack
        }
        return false
    }

    /** TV remote MENU: toggle the Bannaloop overlay bar (and focus it). */
    fun onTvMenuKey(): Boolean {
        // On TV with onboarding hidden, MENU is always consumed and toggles the overlay.
        if (phone) return false
        if (onboarding?.visibility == View.VISIBLE) return false
        showTvChrome(tvChrome?.visibility != View.VISIBLE)
        return true
    }

    /**
     * Removes the four posted runnables before the WebView is destroyed, so none of them later
     * calls evaluateJavascript or focus on a dead view.
     */
    fun destroy() {
        handler.removeCallbacks(siteIdleFullscreen)
        handler.removeCallbacks(siteTrialCheck)
        handler.removeCallbacks(hideTvChromeRunnable)
        handler.removeCallbacks(focusChromeRunnable)
        web.stopLoading()
        web.destroy()
    }

    /** App returned to foreground — refresh the license state. */
    fun onHostResume() {
        // Repaints at once from cached license state, then again after license.refresh() returns.
        refreshProfile()
        scope.launch {
            activity.application.asBanana().license.refresh()
            activity.runOnUiThread { refreshProfile() }
        }
    }

    /**
     * Rebuilds all account chrome from license.profileAction(): label text and colour on the chip
     * and label, a letter or avatar icon, the status dot, accessibility text, bonus visibility and
     * focus links. It also closes the paywall for premium users. Every paywall callback and
     * license refresh ends here.
     */
    fun refreshProfile() {
        val license = activity.application.asBanana().license
        PaywallDialog.dismissIfPremium(activity)
        val action = license.profileAction()
        val labelRes = ProfileChrome.labelRes(action)
        val labelColor = ContextCompat.getColor(
            activity,
            ProfileChrome.labelColorRes(action)
        )
        profileButton?.setText(labelRes)
        profileButton?.setBackgroundResource(R.drawable.chip_profile)
        profileButton?.setTextColor(labelColor)
        activity.findViewById<TextView>(R.id.profileLabel)?.let {
            it.setText(labelRes)
            it.setTextColor(labelColor)
        }
        val initial = ProfileChrome.initial(license.lastEmail())
        val avatar = activity.findViewById<View>(R.id.profileAvatar)
        val letter = activity.findViewById<TextView>(R.id.profileInitial)
        // A null initial means no usable email, so the generic avatar icon shows instead of a
        // letter.
        if (initial != null) {
            letter?.text = initial
            letter?.visibility = View.VISIBLE
            avatar?.visibility = View.GONE
        } else {
            letter?.visibility = View.GONE
            avatar?.visibility = View.VISIBLE
        }
        activity.findViewById<View>(R.id.profileDot)?.let { dot ->
            val bg = ProfileChrome.dotDrawableRes(ProfileChrome.dot(action))
            // No drawable for this action's dot state means the dot is hidden, not left with an
            // old background.
            if (bg == null) {
                dot.visibility = View.GONE
            } else {
                dot.setBackgroundResource(bg)
                dot.visibility = View.VISIBLE
            }
        }
        val desc = activity.getString(labelRes)
        profileButton?.contentDescription = desc
        activity.findViewById<View>(R.id.btnProfileIcon)?.contentDescription = desc
        // Bonus entry only shows for accounts with a referral.
        bonusButton?.visibility = if (license.hasReferral()) View.VISIBLE else View.GONE
        // Keep a reachable focus chain whether or not the bonus button shows.
        val more = activity.findViewById<View>(R.id.btnMore)
        val profile = activity.findViewById<View>(R.id.btnProfileIcon)
        // Links more and profile either through the bonus button or straight to each other. A GONE
        // bonus button never becomes a dead focus target between them.
        if (bonusButton?.visibility == View.VISIBLE) {
            more?.nextFocusRightId = R.id.btnBonus
            profile?.nextFocusLeftId = R.id.btnBonus
        } else {
            more?.nextFocusRightId = R.id.btnProfileIcon
            profile?.nextFocusLeftId = R.id.btnMore
        }
        // The full overlay chain is rewired only while the TV overlay is open. The settings shelf
        // is re-rendered so its labels follow the new license state.
        if (tvChromeIsOpen()) prepareTvChromeFocusChain()
        if (current == Section.SETTINGS) showSettingsShelf()
    }

    /**
     * The elvis return skips registration when the id is missing, so navButtons holds only the
     * buttons that exist.
     */
    private fun bindNav(section: Section, id: Int) {
        navButtons[section] = activity.findViewById<Button>(id) ?: return
    }

    /**
     * With no stored start URL, the WebView is blanked and onboarding takes over. Otherwise the
     * start page loads under the START section with any shelf hidden.
     */
    private fun restoreOrOnboard() {
        val stored = SavedSources.startUrl(activity)
        if (stored.isNullOrBlank()) {
            // Stops any load in progress before about:blank, so a page that arrives late cannot
            // replace the blank page behind onboarding.
            web.stopLoading()
            loadCatalog("about:blank")
            showOnboarding(true)
            markSection(Section.START)
            maskAddress(null)
            return
        }
        showOnboarding(false)
        current = Section.START
        markSection(Section.START)
        hideShelf()
        loadCatalog(stored)
        maskAddress(stored)
        // On TV the WebView takes focus so the site's own D-pad navigation works at once.
        if (!phone) web.requestFocus()
    }

    /**
     * SavedSources.normalize() returning null ends the method quietly: onboarding stays open and
     * nothing is saved.
     */
    private fun submitOnboarding() {
        val raw = onboardingInput?.text?.toString().orEmpty()
        val normalized = SavedSources.normalize(raw) ?: return
        SavedSources.setStart(activity, normalized)
        showOnboarding(false)
        hideShelf()
        current = Section.START
        markSection(Section.START)
        loadCatalog(normalized)
        maskAddress(normalized)
        if (!phone) web.requestFocus()
    }

    /**
     * The onboarding container itself is never focusable, so D-pad focus lands on its input or Go
     * button. Showing it blocks the WebView from keys. Hiding it gives keys back only on TV,
     * leaving phone WebView focusability untouched.
     */
    private fun showOnboarding(show: Boolean) {
        onboarding?.visibility = if (show) View.VISIBLE else View.GONE
        onboarding?.isFocusable = false
        onboarding?.isFocusableInTouchMode = false
        if (show) {
            setWebTakesKeys(false)
            onboardingGo?.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
            }
            onboardingInput?.requestFocus()
        } else if (!phone) setWebTakesKeys(true)
    }

    /**
     * TV starts with the overlay and search dropdown hidden, so the site owns the screen until
     * MENU or back at the root.
     */
    private fun applyTvShell() {
        if (phone) return
        tvChrome?.visibility = View.GONE
        searchBar?.visibility = View.GONE
    }

    /**
     * Disabled history chips drop to 35% opacity and ignore clicks. This runs after every finished
     * page.
     */
    private fun refreshHistoryNav() {
        val back = activity.findViewById<View>(R.id.btnChromeBack)
        val forward = activity.findViewById<View>(R.id.btnChromeForward)
        val canBack = web.canGoBack()
        val canForward = web.canGoForward()
        back?.isEnabled = canBack
        back?.alpha = if (canBack) 1f else 0.35f
        forward?.isEnabled = canForward
        forward?.alpha = if (canForward) 1f else 0.35f
    }

    /** Overflow menu with catalog actions. */
    private fun showOverflow() {
        // Sources and Settings go through openSources() and openSettings(), which open shelves on
        // phones and dialogs on TV.
        OverflowMenu.show(
            activity,
            OverflowMenu.Actions(
                onSources = { openSources() },
                onSettings = { openSettings() },
                onBack = { if (web.canGoBack()) web.goBack() },
                onReload = { reload() },
                onCopyUrl = { copyCurrentUrl() }
            )
        )
    }

    /**
     * Prefers the WebView URL unless it is blank or about:blank, then falls back to the typed
     * address text. With nothing usable no toast appears.
     */
    private fun copyCurrentUrl() {
        val url = web.url?.takeUnless { it.isBlank() || it == "about:blank" }
            ?: addressInput?.text?.toString().orEmpty().trim()
        if (url.isBlank()) return
        val cm = activity.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Banana Loop", url))
        Toast.makeText(activity, R.string.url_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * During onboarding, key focus is taken from the WebView and moved to the onboarding input.
     * Otherwise the WebView gets focus.
     */
    fun requestInitialFocus() {
        if (onboarding?.visibility == View.VISIBLE) {
            setWebTakesKeys(false)
            onboardingInput?.requestFocus()
        } else {
            web.requestFocus()
        }
    }

    /**
     * Bridge entry from page script, which may run off the UI thread, so the overlay is opened on
     * the UI thread.
     */
    override fun showTvChrome() {
        activity.runOnUiThread { showTvChrome(true) }
    }

    /**
     * Toggle the Bannaloop TV overlay. Opening it takes ALL arrow keys — the
     * website never sees Left/Right again, so it cannot scroll a shelf behind
     * the menu. Closing hands navigation back to [web] (site owns focus).
     */
    fun showTvChrome(show: Boolean) {
        if (phone) return
        if (onboarding?.visibility == View.VISIBLE) return
        val bar = tvChrome ?: return

        // Cancels a pending auto-hide and earlier focus retries, so an older schedule cannot close
        // or refocus the overlay in its new state.
        handler.removeCallbacks(hideTvChromeRunnable)
        handler.removeCallbacks(focusChromeRunnable)
        tvChromeFromRootBack = false
        if (show) {
            bar.visibility = View.VISIBLE
            // A cancelled fade could leave the bar partly transparent, so alpha is reset to fully
            // opaque.
            bar.animate()?.cancel()
            bar.alpha = 1f
            bar.bringToFront()
            addressInput?.hint = activity.getString(R.string.url_hint)
            maskAddress(web.url)
            refreshHistoryNav()
            prepareTvChromeFocusChain()
            setWebTakesKeys(false)
            // Focus once the UI is built, then again after layout settles.
            bar.post { focusTvChrome(force = true) }
            // Both delayed retries post the same runnable instance, so the removeCallbacks at the
            // next call cancels both.
            handler.postDelayed(focusChromeRunnable, 50L)
            handler.postDelayed(focusChromeRunnable, 200L)
        } else {
            searchBar?.visibility = View.GONE
            bar.visibility = View.GONE
            setWebTakesKeys(true)
            web.requestFocus()
            // On non-catalog pages an injected helper, if the page defines it, moves focus to the
            // first element. Catalog pages skip this.
            if (!isCatalogPage()) {
                web.evaluateJavascript(
                    "window.__ixvoLorFocusFirst&&window.__ixvoLorFocusFirst()",
                    null
                )
            }
        }
    }

    override fun setTvAtTop(atTop: Boolean) {
        tvContentAtTop = atTop
    }

    @Volatile private var tvContentAtTop = false

    /**
     * UP while the TV overlay is open keeps focus inside the overlay; it is
     * consumed unless the address field has focus.
     */
    fun onTvDpadUp(): Boolean {
        if (phone || onboarding?.visibility == View.VISIBLE) return false
        if (!tvChromeIsOpen()) return false
        // When the overlay is open but focus is elsewhere, UP only pulls focus back into it and is
        // consumed.
        if (!tvChromeHasFocus()) {
            focusTvChrome(force = true)
            return true
        }
        val focused = tvChrome?.findFocus() ?: activity.currentFocus
        return focused != addressInput
    }

    fun tvChromeIsOpen(): Boolean {
        if (phone) return false
        return tvChrome?.visibility == View.VISIBLE
    }

    /**
     * With focus already inside the open overlay, LEFT and RIGHT pass through to normal focus
     * search along the wired chain. Otherwise they pull focus back and are consumed.
     */
    fun onTvDpadHorizontal(): Boolean {
        if (!tvChromeIsOpen()) return false
        if (tvChromeHasFocus()) return false
        focusTvChrome(force = true)
        return true
    }

    /**
     * With the search dropdown open, DOWN passes through so focus can reach it. Otherwise DOWN
     * inside the overlay hides the keyboard and closes the overlay.
     */
    fun onTvDpadDown(): Boolean {
        if (phone) return false
        if (!tvChromeIsOpen()) return false
        if (searchBar?.visibility == View.VISIBLE) return false
        if (!tvChromeHasFocus()) {
            focusTvChrome(force = true)
            return true
        }
        val focused = tvChrome?.findFocus() ?: activity.currentFocus
        hideIme(focused)
        showTvChrome(false)
        return true
    }

    /**
     * Returns false only when no view has focus at all. Focus outside the overlay is pulled back
     * in. The address field opens for typing, and any other view is clicked.
     */
    fun onTvChromeOk(): Boolean {
        if (phone || !tvChromeIsOpen()) return false
        if (!tvChromeHasFocus()) {
            focusTvChrome(force = true)
            return true
        }
        val focused = tvChrome?.findFocus() ?: activity.currentFocus ?: return false
        if (!isInTvChrome(focused)) {
            focusTvChrome(force = true)
            return true
        }
        if (focused == addressInput) return activateTvAddressField()
        return activateTvView(focused)
    }

    /**
     * Only ACTION_DOWN of a confirm key is handled and consumed. Other keys and the key-up event
     * pass to the view's normal handling.
     */
    private fun armTvConfirm(view: View?) {
        if (phone || view == null) return
        view.isClickable = true
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.setOnKeyListener { v, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (!isTvConfirmKey(keyCode)) return@setOnKeyListener false
            activateTvView(v)
        }
    }

    /**
     * Focused views grow to 105% in 90 ms and shrink back when focus leaves.
     */
    private fun armTvGoldFocus(view: View?) {
        if (phone || view == null) return
        view.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.05f else 1f)
                .scaleY(if (hasFocus) 1.05f else 1f)
                .setDuration(90).start()
        }
    }

    /**
     * During onboarding, DOWN hides the keyboard and moves focus to Go. In the bookmark form, DOWN
     * from the name or URL field moves to Add. The return value is whether focus moved, so the
     * caller can let unhandled keys through.
     */
    fun onOnboardingDpadDown(): Boolean {
        if (phone) return false
        if (onboarding?.visibility == View.VISIBLE) {
            hideIme(onboardingInput)
            val go = onboardingGo ?: return false
            go.isFocusable = true
            go.isFocusableInTouchMode = true
            go.isClickable = true
            return go.requestFocus()
        }
        if (bookmarkAdd?.visibility == View.VISIBLE) {
            val focused = activity.currentFocus
            if (focused == bookmarkName || focused == bookmarkInput) {
                hideIme(focused)
                bookmarkAdd?.apply {
                    isFocusable = true
                    isFocusableInTouchMode = true
                    isClickable = true
                }
                return bookmarkAdd?.requestFocus() == true
            }
        }
        return false
    }

    /**
     * OK on the onboarding input submits at once if normalize() accepts the text. Otherwise, for
     * example with an empty field, focus moves to Go, where a second OK calls submitOnboarding()
     * and is rejected again.
     */
    fun onOnboardingOk(): Boolean {
        if (phone) return false
        val focused = activity.currentFocus
        if (onboarding?.visibility == View.VISIBLE) {
            when (focused) {
                onboardingGo -> {
                    submitOnboarding()
                    return true
                }
                onboardingInput -> {
                    hideIme(onboardingInput)
                    val url = onboardingInput?.text?.toString().orEmpty()
                    if (SavedSources.normalize(url) != null) {
                        submitOnboarding()
                        return true
                    }
                    return onboardingGo?.requestFocus() == true
                }
            }
            return false
        }
        if (bookmarkAdd?.visibility == View.VISIBLE && focused == bookmarkAdd) {
            addBookmarkFromField()
            return true
        }
        return false
    }

    /**
     * Quietly does nothing when the view is null or not attached, since a detached view has no
     * window token.
     */
    private fun hideIme(view: View?) {
        val token = view?.windowToken ?: return
        val imm = activity.getSystemService(InputMethodManager::class.java) ?: return
        imm.hideSoftInputFromWindow(token, 0)
    }

    /**
     * Always reports handled, even when the view has no click listener and neither click call runs
     * anything.
     */
    private fun activateTvView(view: View): Boolean {
        if (view == addressInput) return activateTvAddressField()
        view.isClickable = true
        if (view.performClick()) return true
        view.callOnClick()
        return true
    }

    /**
     * Selects the whole existing text so the first typed character replaces the displayed domain.
     * The keyboard is only requested, with SHOW_IMPLICIT.
     */
    private fun activateTvAddressField(): Boolean {
        val field = addressInput ?: return false
        field.isFocusable = true
        field.isFocusableInTouchMode = true
        field.isCursorVisible = true
        if (!field.hasFocus()) field.requestFocus()
        val text = field.text
        if (text != null && text.isNotEmpty()) field.setSelection(0, text.length)
        val imm = activity.getSystemService(InputMethodManager::class.java)
        imm?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
        return true
    }

    /**
     * Centre, gamepad A and Select, and both Enter keys count as OK on TV remotes and keyboards.
     */
    private fun isTvConfirmKey(keyCode: Int): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> true
            else -> false
        }
    }

    /**
     * Without force, focus already inside the overlay stays put unless it sits in the address
     * field. The target is the first visible button in the fixed order below, normally brand. If
     * requestFocus() fails before layout, one posted retry follows.
     */
    private fun focusTvChrome(force: Boolean = false) {
        if (phone) return
        val bar = tvChrome ?: return
        if (bar.visibility != View.VISIBLE) return
        setWebTakesKeys(false)
        web.clearFocus()
        if (!force && tvChromeHasFocus()) {
            val focused = tvChrome?.findFocus()
            if (focused != null && focused != addressInput) return
        }
        val preferred = intArrayOf(
            R.id.btnBrand,
            R.id.btnChromeBack,
            R.id.btnMore,
            R.id.btnProfileIcon,
            R.id.btnChromeForward,
            R.id.btnBonus
        )
        // Every visible button in the list is made focusable and clickable, not just the one
        // focused, so D-pad moves can reach them afterwards.
        var firstReal: View? = null
        for (id in preferred) {
            val v = activity.findViewById<View>(id) ?: continue
            if (v.visibility == View.VISIBLE && v.isShown) {
                v.isFocusable = true
                v.isClickable = true
                v.isFocusableInTouchMode = true
                if (firstReal == null) firstReal = v
            }
        }
        val target = firstReal ?: return
        prepareTvChromeFocusChain()
        if (!target.requestFocus()) {
            target.post { target.requestFocus() }
        }
    }

    /** Wire explicit D-pad focus links across the TV overlay. */
    private fun prepareTvChromeFocusChain() {
        val brand = activity.findViewById<View>(R.id.btnBrand)
        val back = activity.findViewById<View>(R.id.btnChromeBack)
        val forward = activity.findViewById<View>(R.id.btnChromeForward)
        val more = activity.findViewById<View>(R.id.btnMore)
        val bonus = activity.findViewById<View>(R.id.btnBonus)
        val profile = activity.findViewById<View>(R.id.btnProfileIcon)
        val address = addressInput

        address?.isFocusable = true
        address?.isFocusableInTouchMode = true
        address?.isCursorVisible = true
        forward?.nextFocusRightId = R.id.addressInput
        address?.nextFocusLeftId = R.id.btnChromeForward
        address?.nextFocusRightId = R.id.btnMore
        more?.nextFocusLeftId = R.id.addressInput
        if (bonus?.visibility == View.VISIBLE) {
            more?.nextFocusRightId = R.id.btnBonus
            bonus.nextFocusLeftId = R.id.btnMore
            bonus.nextFocusRightId = R.id.btnProfileIcon
            profile?.nextFocusLeftId = R.id.btnBonus
        } else {
            more?.nextFocusRightId = R.id.btnProfileIcon
            profile?.nextFocusLeftId = R.id.btnMore
        }

        // Each visible control points UP and DOWN at itself, so vertical D-pad moves cannot leave
        // the overlay. onTvDpadDown() closes it instead.
        for (v in listOfNotNull(brand, back, forward, more, bonus, profile, address)) {
            if (v.visibility != View.VISIBLE) continue
            v.nextFocusUpId = v.id
            v.nextFocusDownId = v.id
        }
        // Left from brand and right from profile point at themselves, so horizontal moves stop at
        // the edges instead of jumping into the site.
        brand?.nextFocusLeftId = R.id.btnBrand
        profile?.nextFocusRightId = R.id.btnProfileIcon
    }

    private fun isCatalogPage(): Boolean = CatalogHost.isCat(web.url.orEmpty())

    /** Keep arrow keys out of the site while its menu is open. */
    private fun setWebTakesKeys(take: Boolean) {
        web.isFocusable = take
        web.isFocusableInTouchMode = take
        if (!take) {
            web.clearFocus()
            // FOCUS_BLOCK_DESCENDANTS stops the page's inner views from taking focus while the
            // overlay owns the keys. FOCUS_AFTER_DESCENDANTS restores normal focus search.
            web.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        } else {
            web.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    /**
     * Checks the overlay's own focused descendant first, then the activity's current focus, so
     * focus inside a child view still counts.
     */
    private fun tvChromeHasFocus(): Boolean =
        isInTvChrome(tvChrome?.findFocus() ?: activity.currentFocus)

    /**
     * Walks up the parent chain by identity until it reaches the overlay root or runs out of View
     * parents. A null view is never inside.
     */
    private fun isInTvChrome(view: View?): Boolean {
        val bar = tvChrome ?: return false
        var node: View? = view ?: return false
        while (node != null) {
            if (node === bar) return true
            node = node.parent as? View
        }
        return false
    }

    /**
     * Restarts the 4.5 s auto-hide timer rather than adding a second one.
     */
    private fun scheduleTvChromeHide() {
        handler.removeCallbacks(hideTvChromeRunnable)
        handler.postDelayed(hideTvChromeRunnable, 4_500L)
    }

    /** Open a site path (e.g. /series, /live) on the current page's host. */
    private fun openSourcePath(path: String) {
        val url = web.url.orEmpty()
        // With no real page loaded there is no host to reuse, so nothing happens. Callers fall
        // back to the catalog origin themselves.
        if (url.isBlank() || url == "about:blank") return
        val uri = Uri.parse(url)
        val host = uri.host ?: return
        val scheme = uri.scheme ?: "https"
        showTvChrome(false)
        loadCatalog("$scheme://$host$path")
    }

    /** A live channel page opened in the site — silence it and hand off to the native player. */
    private fun leaveLivePage(url: String?) {
        // After a return from the live player the list page may still match the live-channel test.
        // Skipping here stops the channel from reopening.
        if (awaitingLiveListBack) return
        if (url.isNullOrBlank() || !HosterPolicy.isLiveChannelOpen(url)) return
        hushLiveWebView()
        hideVideoJsError()
        // With no channel id the page is only silenced. Nothing is handed to the player.
        val channelId = HosterPolicy.liveChannelId(url).orEmpty()
        if (channelId.isNotBlank()) playLive(channelId)
    }

    /** TV OK on a non-catalog page with the overlay closed — activate the focused element. */
    fun offerCatalogOk() {
        if (phone || tvChromeIsOpen()) return
        if (isCatalogPage()) return
        if (!web.hasFocus()) web.requestFocus()
        // The script tries, in order: click inside a row scroller, the page's activate helper, the
        // page's click helper, then a plain click on the active element unless it is body or html.
        // The result callback is null, so the outcome is ignored.
        web.evaluateJavascript(
            "(function(){try{" +
                "var ae=document.activeElement;" +
                "if(window.__bananaTvIsRowScroller&&" +
                "window.__bananaTvIsRowScroller(ae)){" +
                "if(window.__bananaTvClickFocused)" +
                "window.__bananaTvClickFocused();return true;}" +
                "if(window.__bananaTvActivateFocused&&" +
                "window.__bananaTvActivateFocused())return true;" +
                "if(window.__bananaTvClickFocused&&" +
                "window.__bananaTvClickFocused())return true;" +
                "if(ae&&ae!==document.body&&ae!==document.documentElement&&" +
                "ae.click){ae.click();return true;}" +
                "return false;}catch(e){return false;}})()",
            null
        )
    }

    /**
     * Calls the helper only if an injected script defined it. The JavaScript try/catch keeps page
     * errors out of the WebView console flow.
     */
    private fun hushLiveWebView() {
        web.evaluateJavascript(
            "(function(){try{if(window.__bananaHushLive)" +
                "window.__bananaHushLive();}catch(e){}})();",
            null
        )
    }

    private fun hideVideoJsError() {
        web.evaluateJavascript(
            "(function(){try{if(window.__bananaHideVjs)" +
                "window.__bananaHideVjs();}catch(e){}})();",
            null
        )
    }

    /** After LivePlayerActivity closes — stay on list, not hub. */
    fun onReturnedFromLive() {
        // A one-shot companion flag. awaitingLiveListBack is set before goLiveList(), so
        // leaveLivePage() and intercept() suppress a new handoff when the /live page loads.
        if (!pendingReturnToLiveTab) return
        pendingReturnToLiveTab = false
        awaitingLiveListBack = true
        web.evaluateJavascript(
            "(function(){try{if(window.__bananaLeaveLiveSoft)" +
                "window.__bananaLeaveLiveSoft();}catch(e){}})();",
            null
        )
        goLiveList()
    }

    /** Land on the /live list — LIVE tab, not START/dashboard. */
    private fun goLiveList() {
        hideShelf()
        toggleSearch(false)
        if (!phone) showTvChrome(false)
        current = Section.LIVE
        markSection(current)
        val url = web.url.orEmpty()
        // Reuses the current site's host when a page is loaded. Otherwise it falls back to
        // CatalogHost.originBare().
        if (url.isNotBlank() && url != "about:blank") {
            openSourcePath("/live")
        } else {
            loadCatalog("${CatalogHost.originBare()}/live")
        }
    }

    /**
     * Clears the live-list state and marks START on phone or HOME on TV. pendingClearHistory makes
     * onPageReady wipe history once the root page finishes, so back cannot return to the live
     * list.
     */
    private fun goDashboard() {
        awaitingLiveListBack = false
        hideShelf()
        toggleSearch(false)
        if (!phone) showTvChrome(false)
        current = if (phone) Section.START else Section.HOME
        markSection(current)
        pendingClearHistory = true
        val url = web.url.orEmpty()
        if (url.isNotBlank() && url != "about:blank") {
            openSourcePath("/")
        } else {
            loadCatalog("${CatalogHost.originBare()}/")
        }
    }

    /**
     * Only the path counts and trailing slashes are dropped. host/ and host/?lang=x are
     * dashboards, host/live is not, and null or blank is not.
     */
    private fun isDashboardUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val path = Uri.parse(url).path.orEmpty().trimEnd('/')
        return path.isEmpty()
    }

    /**
     * The loader never intercepts touch or focus. While loading, dots replace the lock icon in the
     * address bar, and the icon pulses until hidden.
     */
    private fun showLoader(show: Boolean) {
        loader?.visibility = if (show) View.VISIBLE else View.GONE
        loader?.isClickable = false
        loader?.isFocusable = false
        val icon = loader?.findViewById<View>(R.id.bananaLoaderIcon)
        icon?.animate()?.cancel()
        loadingDots?.visibility = if (show) View.VISIBLE else View.GONE
        addressLock?.visibility = if (show) View.GONE else View.VISIBLE
        if (show) pulse(icon) else icon?.alpha = 1f
    }

    /**
     * Fades to 25% and back in 360 ms halves and recurses. The visibility check at the start of
     * each cycle ends the loop once the loader is GONE.
     */
    private fun pulse(view: View?) {
        if (loader?.visibility != View.VISIBLE || view == null) return
        view.animate().alpha(0.25f).setDuration(360).withEndAction {
            view.animate().alpha(1f).setDuration(360).withEndAction { pulse(view) }.start()
        }.start()
    }

    /**
     * Leaves the field untouched while searching or while the user is editing it, so typed text is
     * never overwritten by a page load.
     */
    private fun maskAddress(url: String?) {
        val domain = CatalogHost.displayDomain(url)
        if (searching || addressInput?.hasFocus() == true) return
        addressDomain?.text = ""
        addressInput?.setText(domain)
        addressInput?.hint = activity.getString(R.string.url_hint)
        addressLock?.visibility = View.VISIBLE
    }

    // ── Phone top-chrome hide-on-scroll ──

    private var chromeHidden = false

    /** Reveal or hide only our top chrome — never the site's `.nav` element. */
    private fun setTopChrome(show: Boolean) {
        // Does nothing when the requested state already holds. Hiding slides the bar up by its own
        // height while fading over 180 ms, and sets it GONE only if still hidden at the end, since
        // a show in between cancels the animation.
        if (!phone) return
        if (show == !chromeHidden) return
        chromeHidden = !show
        val local = listOfNotNull(urlBar)
        for (bar in local) {
            bar.animate()?.cancel()
            if (show) {
                bar.visibility = View.VISIBLE
                bar.animate().translationY(0f).alpha(1f).setDuration(180).start()
            } else {
                bar.animate()
                    .translationY(-bar.height.toFloat())
                    .alpha(0f)
                    .setDuration(180)
                    .withEndAction { if (chromeHidden) bar.visibility = View.GONE }
                    .start()
            }
        }
    }

    /**
     * Resolves the path against the current page's host, else the stored start URL's host. A
     * stored URL without a host loads as-is, and no stored URL reopens onboarding.
     */
    private fun openPhoneCatalog(path: String) {
        hideShelf()
        showOnboarding(false)
        val url = web.url.orEmpty()
        if (url.isNotBlank() && url != "about:blank") {
            openSourcePath(path)
            return
        }
        val stored = SavedSources.startUrl(activity)
        if (!stored.isNullOrBlank()) {
            val host = Uri.parse(stored).host
            val scheme = Uri.parse(stored).scheme ?: "https"
            if (!host.isNullOrBlank()) {
                loadCatalog("$scheme://$host$path")
            } else {
                loadCatalog(stored)
            }
        } else {
            showOnboarding(true)
        }
    }

    /**
     * Checks in this order: direct stream, watch-live link, hoster page. Anything else is loaded
     * as a site page, and only phones also save it to SavedSources.
     */
    private fun goAddress() {
        val raw = addressInput?.text?.toString().orEmpty().trim()
        if (raw.isEmpty()) return
        val normalized = SavedSources.normalize(raw) ?: return
        toggleSearch(false)
        when {
            HosterPolicy.isDirectStream(normalized) -> playHls(normalized)
            HosterPolicy.isWatchLive(normalized) ->
                playLive(HosterPolicy.liveId(normalized).orEmpty())
            HosterPolicy.isHosterUrl(normalized) -> playUrl(normalized)
            else -> {
                // Phone treats typed URLs as sources; TV just navigates the site.
                if (phone) SavedSources.add(activity, normalized)
                hideShelf()
                current = Section.START
                markSection(Section.START)
                loadCatalog(normalized)
            }
        }
    }

    /**
     * HOME and START clear the live-list flag. On TV, SETTINGS opens the paywall, SEARCH opens the
     * overlay search, and RECOMMEND and SOURCES do nothing here.
     */
    private fun open(section: Section) {
        if (section == Section.HOME || section == Section.START) {
            awaitingLiveListBack = false
        }
        toggleSearch(false)
        current = section
        markSection(section)
        if (!phone) {
            when (section) {
                Section.SEARCH -> {
                    showTvChrome(true)
                    toggleSearch(true)
                }
                Section.HOME, Section.START -> openSourcePath("/")
                Section.MOVIES -> openSourcePath("/movies")
                Section.SERIES -> openSourcePath("/series")
                Section.LIVE -> openSourcePath("/live")
                Section.SETTINGS -> PaywallDialog.show(activity) { refreshProfile() }
                else -> Unit
            }
            return
        }
        when (section) {
            Section.SEARCH -> toggleSearch(true)
            Section.HOME -> openPhoneCatalog("/")
            Section.START -> {
                val stored = SavedSources.startUrl(activity)
                if (!stored.isNullOrBlank()) {
                    showOnboarding(false)
                    hideShelf()
                    // Phone START keeps the page already shown and loads the stored start URL only
                    // when nothing is loaded.
                    if (web.url.isNullOrBlank() || web.url == "about:blank") {
                        loadCatalog(stored)
                    }
                    maskAddress(web.url ?: stored)
                } else showOnboarding(true)
            }
            Section.MOVIES -> openPhoneCatalog("/movies")
            Section.SERIES -> openPhoneCatalog("/series")
            Section.LIVE -> openPhoneCatalog("/live")
            Section.SETTINGS -> showSettingsShelf()
            Section.RECOMMEND -> showRecommendShelf()
            Section.SOURCES -> showSourcesShelf()
        }
    }

    /**
     * Hides the error box first so a successful retry does not leave the old error over the page.
     */
    private fun reload() {
        errorBox?.visibility = View.GONE
        web.reload()
    }

    /**
     * On TV, opening search also opens the overlay. On phone, the URL bar is reused as the search
     * field and the separate search bar stays hidden.
     */
    private fun toggleSearch(show: Boolean) {
        if (!phone && show) showTvChrome(true)
        searching = show
        // Address field always visible; the domain line stays hidden.
        addressInput?.visibility = View.VISIBLE
        addressDomain?.visibility = View.GONE

        if (phone) {
            // Phone searches in the URL bar; the separate search bar stays hidden.
            searchBar?.visibility = View.GONE
            searchInput?.clearFocus()
            if (show) {
                setTopChrome(true)
                addressInput?.apply {
                    setText("")
                    hint = activity.getString(R.string.search_hint)
                    setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
                    setHintTextColor(ContextCompat.getColor(activity, R.color.text_muted))
                    // Strip field chrome while in search mode.
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    // Plain text without the URI variation, so the keyboard shows a normal layout
                    // and a search action while searching.
                    inputType = android.text.InputType.TYPE_CLASS_TEXT
                    imeOptions = EditorInfo.IME_ACTION_SEARCH
                    isCursorVisible = true
                    isFocusable = true
                    isFocusableInTouchMode = true
                    requestFocus()
                    // Focus is requested again after layout, and only then is the keyboard asked
                    // for, since showSoftInput needs a focused view.
                    post {
                        requestFocus()
                        val imm = activity.getSystemService(InputMethodManager::class.java)
                        imm?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
            } else {
                hideIme(addressInput)
                addressInput?.apply {
                    hint = activity.getString(R.string.url_hint)
                    // Restores the URI keyboard and GO action for addresses. maskAddress() then
                    // puts the current domain back.
                    inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
                    imeOptions = EditorInfo.IME_ACTION_GO
                    clearFocus()
                }
                searchInput?.setText("")
                maskAddress(web.url)
            }
            return
        }

        // TV: dropdown search bar under the chrome.
        searchBar?.apply {
            setBackgroundColor(ContextCompat.getColor(activity, R.color.bg_panel))
            visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                bringToFront()
                elevation = 6f
            }
        }
        // With a search input present it takes focus and the overlay auto-hide timer starts.
        // Without one, the address field takes focus instead.
        if (show) {
            searchInput?.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                isCursorVisible = true
                setBackgroundColor(ContextCompat.getColor(activity, R.color.bg_panel))
                setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
                setHintTextColor(ContextCompat.getColor(activity, R.color.text_muted))
                requestFocus()
                scheduleTvChromeHide()
            }
            if (searchInput == null) {
                addressInput?.requestFocus()
                scheduleTvChromeHide()
            }
        } else {
            hideIme(searchInput)
        }
    }

    /**
     * Text with a dot or starting with http is treated as an address. For example, a query like
     * 'dr. no' goes to goAddress(), while 'star wars' loads /search?q=star%20wars on the current
     * host.
     */
    private fun submitSearch() {
        val fromOverlay = searchInput?.text?.toString().orEmpty().trim()
        val fromBar = addressInput?.text?.toString().orEmpty().trim()
        // URL bar is the phone search field — prefer it while search mode is open.
        val query = if (searching && phone) {
            fromBar.ifEmpty { fromOverlay }
        } else {
            fromOverlay.ifEmpty { fromBar }
        }
        if (query.isEmpty()) return
        if (query.contains(".") || query.startsWith("http", ignoreCase = true)) {
            addressInput?.setText(query)
            goAddress()
            return
        }
        if (phone) {
            openPhoneCatalog("/search?q=${Uri.encode(query)}")
            toggleSearch(false)
            return
        }
        openSourcePath("/search?q=${Uri.encode(query)}")
        toggleSearch(false)
    }

    /**
     * Exactly one registered button is selected. A section without a button simply deselects all
     * of them.
     */
    private fun markSection(section: Section) {
        current = section
        for ((s, button) in navButtons) button.isSelected = s == section
    }

    /**
     * Substring tests in fixed order, so a URL containing both /search and /live maps to SEARCH.
     * Anything unmatched is START on phone and HOME on TV.
     */
    private fun sectionOf(url: String?): Section {
        val u = url.orEmpty()
        return when {
            u.contains("/search") -> Section.SEARCH
            u.contains("/movies") -> Section.MOVIES
            u.contains("/series") -> Section.SERIES
            u.contains("/live") -> Section.LIVE
            phone -> Section.START
            else -> Section.HOME
        }
    }

    /**
     * Hides the shelf and its settings and name parts. The bookmark list rows are left in place
     * for the next render to replace.
     */
    private fun hideShelf() {
        shelf?.visibility = View.GONE
        settingsBlock?.visibility = View.GONE
        bookmarkName?.visibility = View.GONE
    }

    /**
     * Bonus tab: the referral code + link when the account has one,
     * otherwise a sign-in prompt.
     */
    private fun showRecommendShelf() {
        showOnboarding(false)
        setTopChrome(true)
        shelf?.visibility = View.VISIBLE
        bookmarkRow?.visibility = View.GONE
        bookmarkName?.visibility = View.GONE
        bookmarkAdd?.visibility = View.GONE
        settingsBlock?.visibility = View.GONE
        bookmarkList?.removeAllViews()
        shelfTitle?.setText(R.string.bonus_title)
        val license = activity.application.asBanana().license
        if (license.hasReferral()) {
            val referral = license.referral
            shelfBody?.text = listOfNotNull(referral?.code, referral?.link)
                .joinToString("\n")
            shelfAction?.visibility = View.VISIBLE
            shelfAction?.setText(R.string.bonus_copy_code)
            shelfAction?.setOnClickListener { BonusDialog.show(activity) }
            shelfMeta?.visibility = View.VISIBLE
            shelfMeta?.setText(R.string.bonus_benefit)
        } else {
            shelfBody?.setText(R.string.recommend_body)
            shelfAction?.visibility = View.VISIBLE
            shelfAction?.setText(R.string.profile_signin)
            shelfAction?.setOnClickListener {
                PaywallDialog.show(activity) { refreshProfile() }
            }
            shelfMeta?.visibility = View.GONE
        }
    }

    /**
     * Rebuilt from SavedSources on every call, so adding or removing a bookmark re-renders the
     * whole shelf. An empty list shows the empty-state text.
     */
    private fun showSourcesShelf() {
        showOnboarding(false)
        setTopChrome(true)
        shelf?.visibility = View.VISIBLE
        bookmarkRow?.visibility = View.VISIBLE
        bookmarkName?.visibility = View.VISIBLE
        bookmarkAdd?.visibility = View.VISIBLE
        settingsBlock?.visibility = View.GONE
        shelfTitle?.setText(R.string.bookmarks_title)
        val entries = SavedSources.entries(activity)
        shelfBody?.text = if (entries.isEmpty()) {
            activity.getString(R.string.bookmarks_empty)
        } else {
            activity.getString(R.string.bookmarks_disclaimer)
        }
        shelfAction?.visibility = View.GONE
        shelfMeta?.visibility = View.GONE
        renderBookmarks(entries)
    }

    /**
     * On TV, the dialog's chosen URL loads under HOME and the overlay closes so the site takes
     * keys again.
     */
    private fun openSources() {
        if (phone) {
            open(Section.SOURCES)
            return
        }
        SourcesDialog.show(activity) { url ->
            hideShelf()
            current = Section.HOME
            markSection(Section.HOME)
            loadCatalog(url)
            maskAddress(url)
            showTvChrome(false)
        }
    }

    /**
     * Phones render settings as a shelf through open(). TV uses a dialog whose callbacks reuse
     * refreshProfile(), openLegal() and clearCache().
     */
    private fun openSettings() {
        if (phone) {
            open(Section.SETTINGS)
        } else {
            SettingsDialog.show(
                activity,
                onChanged = { refreshProfile() },
                onLegal = { openLegal() },
                onCache = { clearCache() },
            )
        }
    }

    /**
     * Shows logout only when signed in. The action label follows ProfileAction, and the when
     * covers all four values.
     */
    private fun showSettingsShelf() {
        showOnboarding(false)
        setTopChrome(true)
        shelf?.visibility = View.VISIBLE
        bookmarkRow?.visibility = View.GONE
        bookmarkName?.visibility = View.GONE
        bookmarkAdd?.visibility = View.GONE
        bookmarkList?.removeAllViews()
        settingsBlock?.visibility = View.VISIBLE
        shelfTitle?.setText(R.string.settings_title)
        shelfBody?.setText(R.string.settings_hint)
        activity.findViewById<TextView>(R.id.settingsVersion)?.text =
            activity.getString(R.string.settings_about) + " (210)"
        activity.findViewById<TextView>(R.id.settingsLanguage)?.text =
            activity.getString(R.string.settings_language, CatalogLocale.displayName())
        val license = activity.application.asBanana().license
        activity.findViewById<View>(R.id.settingsLogout)?.visibility =
            if (license.isSignedIn()) View.VISIBLE else View.GONE
        shelfAction?.visibility = View.VISIBLE
        val action = license.profileAction()
        shelfAction?.setText(when (action) {
            ProfileAction.PREMIUM -> R.string.profile_premium
            ProfileAction.CHOOSE_PLAN -> R.string.profile_choose
            ProfileAction.ACCOUNT -> R.string.profile_account
            ProfileAction.SIGN_IN -> R.string.profile_signin
        })
        shelfAction?.setOnClickListener {
            PaywallDialog.show(activity) { refreshProfile() }
        }
        shelfMeta?.visibility = View.GONE
    }

    /**
     * Each card's title falls back from name to display domain to the Open label. Open loads the
     * bookmark under START, and Remove deletes it and re-renders the shelf. Padding and margins
     * are raw pixels.
     */
    private fun renderBookmarks(entries: List<SavedSources.Bookmark>) {
        val container = bookmarkList ?: return
        container.removeAllViews()
        for (item in entries) {
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = activity.getDrawable(R.drawable.surface_field)
                setPadding(28, 22, 28, 22)
            }
            card.addView(TextView(activity).apply {
                text = item.name.ifBlank { CatalogHost.displayDomain(item.url) }.ifBlank {
                    activity.getString(R.string.bookmarks_open)
                }
                setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
                textSize = 16f
            })
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 12, 0, 0)
            }
            row.addView(Button(activity).apply {
                text = context.getString(R.string.bookmarks_open)
                background = activity.getDrawable(R.drawable.play_button)
                setTextColor(ContextCompat.getColor(activity, R.color.text_on_gold))
                setOnClickListener {
                    hideShelf()
                    current = Section.START
                    markSection(Section.START)
                    loadCatalog(item.url)
                    maskAddress(item.url)
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = 12
            })
            row.addView(Button(activity).apply {
                text = context.getString(R.string.bookmarks_remove)
                background = activity.getDrawable(R.drawable.btn_remove)
                setTextColor(ContextCompat.getColor(activity, R.color.accent_red))
                setOnClickListener {
                    SavedSources.remove(activity, item.url)
                    showSourcesShelf()
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(row)
            container.addView(card, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 12 })
        }
    }

    /**
     * An address that normalize() rejects leaves both fields as typed and saves nothing. A success
     * clears them and re-renders.
     */
    private fun addBookmarkFromField() {
        val url = SavedSources.normalize(bookmarkInput?.text?.toString().orEmpty()) ?: return
        SavedSources.add(activity, url, bookmarkName?.text?.toString().orEmpty())
        bookmarkInput?.setText("")
        bookmarkName?.setText("")
        showSourcesShelf()
    }

    /**
     * Opens license.websiteUrl in a Custom Tab rather than the catalog WebView.
     */
    private fun openLegal() {
        val uri = Uri.parse(activity.application.asBanana().license.websiteUrl)
        CustomTabsIntent.Builder().build().launchUrl(activity, uri)
    }

    /**
     * Clears the WebView cache including disk files and removes every cookie. The next
     * loadCatalog() of a catalog URL reseeds the locale cookies.
     */
    private fun clearCache() {
        web.clearCache(true)
        CookieManager.getInstance().removeAllCookies(null)
        Toast.makeText(activity, R.string.settings_cache_cleared, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns true (and plays) if a navigation URL is a stream, live channel or
     * hoster page we handle natively, so the navigation is cancelled.
     * Catalog live list paths are left to the site.
     */
    private fun intercept(url: String): Boolean {
        if (HosterPolicy.isDirectStream(url)) {
            playHls(url)
            return true
        }
        if (HosterPolicy.isLiveChannelOpen(url) || HosterPolicy.isWatchLive(url)) {
            // While waiting for back on the live list, a live-channel navigation is cancelled
            // without playing anything.
            if (awaitingLiveListBack) return true
            playLive(HosterPolicy.liveChannelId(url).orEmpty())
            return true
        }
        // For a catalog watch page, a hoster link wins over the item id. With neither, false lets
        // the site load the page itself.
        if (HosterPolicy.isWatchUrl(url) && CatalogHost.isCat(url)) {
            val link = HosterPolicy.watchLink(url)
            val id = HosterPolicy.itemId(url)
            when {
                !link.isNullOrBlank() && HosterPolicy.isHosterUrl(link) -> {
                    playUrl(link)
                    return true
                }
                !id.isNullOrBlank() -> {
                    playItem(id)
                    return true
                }
            }
            return false
        }
        // Catalog live-list paths are left to the site before the hoster test could claim them.
        if (HosterPolicy.isCatalogLivePath(url)) return false
        if (HosterPolicy.isHosterUrl(url)) {
            playUrl(url)
            return true
        }
        return false
    }

    /**
     * Order of injection: perf script (catalog pages only), interceptor, locale, then the TV class
     * and TV nav (plus search nav off the catalog) or the phone script, the live guard and the nag
     * guard. Assets are read from disk on every finished page.
     */
    private fun injectHook(pageUrl: String? = null) {
        val url = pageUrl.orEmpty().ifBlank { web.url.orEmpty() }
        val isCat = CatalogHost.isCat(url)

        if (isCat) {
            web.evaluateJavascript(loadAsset("catalog-perf.js"), null)
        }
        web.evaluateJavascript(loadAsset("interceptor.js"), null)
        injectCatalogLocale()
        if (!phone) {
            web.evaluateJavascript(
                "document.documentElement.classList.add('banana-tv')",
                null
            )
            web.evaluateJavascript(loadAsset("tv-nav.js"), null)
            if (!isCat) {
                web.evaluateJavascript(loadAsset("tv-search-nav.js"), null)
            }
        } else {
            web.evaluateJavascript(loadAsset("phone-chrome.js"), null)
        }
        injectLiveGuard()
        // Site trial-popup guard — every page.
        web.evaluateJavascript(loadAsset("trial-nag-guard.js"), null)
    }

    /** Open catalog with the app's locale headers and language query. */
    private fun loadCatalog(url: String) {
        // Blank and about:blank load directly, with no locale cookies, query or headers.
        if (url.isBlank() || url == "about:blank") {
            web.loadUrl("about:blank")
            return
        }
        // Cookies are seeded before the request, so even the first load carries the locale.
        seedCatalogLocale(url)
        web.loadUrl(
            CatalogLocale.withLangQuery(url),
            CatalogLocale.requestHeaders()
        )
    }

    /**
     * Only catalog URLs get cookies, written to both origins. Max-Age 31536000 seconds is 365
     * days. flush() writes them to storage.
     */
    private fun seedCatalogLocale(url: String) {
        if (!CatalogHost.isCat(url)) return
        val cm = CookieManager.getInstance()
        val targets = listOf(CatalogHost.origin(), CatalogHost.originBare())
        for (target in targets) {
            for ((name, value) in CatalogLocale.cookiePairs()) {
                cm.setCookie(
                    target,
                    "$name=$value; Path=/; Max-Age=31536000; SameSite=Lax"
                )
            }
        }
        cm.flush()
    }

    /**
     * JSONObject.quote turns each value into an escaped, double-quoted JavaScript string literal.
     * The globals are set in an earlier call before catalog-locale.js is evaluated.
     */
    private fun injectCatalogLocale() {
        val lang = JSONObject.quote(CatalogLocale.languageCode())
        val loc = JSONObject.quote(CatalogLocale.tag())
        val acceptLang = JSONObject.quote(CatalogLocale.acceptLanguage())
        web.evaluateJavascript(
            "window.__bananaLang=$lang;window.__bananaLocale=$loc;" +
                "window.__bananaAcceptLanguage=$acceptLang;",
            null
        )
        web.evaluateJavascript(loadAsset("catalog-locale.js"), null)
    }

    /**
     * The asset is read even when document-start scripts are unsupported. In that case only the
     * per-page injections run it. The origin rule "*" applies it to every origin.
     */
    private fun installDocumentStartLiveGuard() {
        val script = activity.assets.open("live-guard.js").use {
            it.bufferedReader().readText()
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web, script, setOf("*"))
        }
    }

    private fun injectLiveGuard() {
        web.evaluateJavascript(loadAsset("live-guard.js"), null)
    }

    /**
     * Reads the whole asset as text on the calling thread. A missing asset throws IOException out
     * of the caller.
     */
    private fun loadAsset(name: String): String =
        activity.assets.open(name).use { it.bufferedReader().readText() }

    /** Every player start goes through PlayGate. */
    private fun gated(start: () -> Unit) {
        PlayGate.requestPlay(activity, scope, start)
    }

    // ── CatalogJsBridge.Host ────────────────────────────────────────────

    override fun playUrl(url: String) {
        if (url.isBlank()) return
        if (HosterPolicy.isDirectStream(url)) {
            playHls(url)
            return
        }
        if (CatalogHost.isCat(url)) return
        activity.runOnUiThread {
            gated {
                PlayerActivity.startUrl(activity, url)
            }
        }
    }

    override fun playHls(url: String) {
        if (!HosterPolicy.isDirectStream(url)) return
        // JS @JavascriptInterface — must marshal; never touch WebView synchronously.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            web.post { playHls(url) }
            return
        }
        val now = System.currentTimeMillis()
        val pageUrl = web.url
        // Live streams dedupe per page, not per URL.
        val live = HosterPolicy.isHls(url) && !HosterPolicy.isHosterUrl(url)
        if (live) {
            val page = HosterPolicy.livePageKey(pageUrl.orEmpty().ifBlank { url })
            if (page.isNotBlank() && page == lastLivePageKey && now - lastHlsAt < 4_000) {
                return
            }
            lastLivePageKey = page
            lastHlsAt = now
        } else {
            if (url == lastHlsUrl && now - lastHlsAt < 1_500) return
            lastHlsUrl = url
            lastHlsAt = now
        }
        // Only the non-live branch passes through gated(). The live branch silences the page and
        // starts LivePlayerActivity directly, unless waiting for back on the live list.
        activity.runOnUiThread {
            if (live) {
                hushLiveWebView()
                hideVideoJsError()
                // Back from the live player on the list — don't reopen it.
                if (awaitingLiveListBack) return@runOnUiThread
                Log.i(LIVE_HANDOFF_LOG, "startHls naked")
                LivePlayerActivity.startHls(activity, url)
            } else {
                gated {
                    PlayerActivity.startHls(activity, url, pageUrl)
                }
            }
        }
    }

    /** Stream handed over by the page with an explicit kind + title. */
    override fun playStream(url: String, kind: String, title: String) {
        if (!url.startsWith("http")) return
        activity.runOnUiThread {
            val live = kind.equals("live", ignoreCase = true)
            val now = System.currentTimeMillis()
            if (url == lastHlsUrl && now - lastHlsAt < 2_500) return@runOnUiThread
            lastHlsUrl = url
            lastHlsAt = now
            val pageUrl = web.url
            lastLivePageKey = HosterPolicy.livePageKey(pageUrl.orEmpty().ifBlank { url })
            Log.i(STREAM_HANDOFF_LOG, "mhub fallback kind=${if (live) "live" else ""} scheme=${StreamUrls.schemeOf(url)}")
            if (live) {
                awaitingLiveListBack = false
                LivePlayerActivity.startHls(activity, url, title.ifBlank { null })
            } else {
                gated {
                    PlayerActivity.startFilmHls(activity, url, title.ifBlank { null })
                }
            }
        }
    }

    /**
     * Pauses every video and audio element in the page. Errors are swallowed inside the script.
     */
    private fun pauseSiteMedia() {
        web.evaluateJavascript(
            "(function(){try{document.querySelectorAll('video,audio').forEach(" +
            "function(m){m.pause();});}catch(e){}})();",
            null
        )
    }

    // ── Site-player fullscreen ──────────────────────────────────────────
    // A site film plays in an inline <video>. On phones, when a site player
    // is open and idle, hide our chrome (URL bar, search, nav) and the
    // system bars to give the video the whole screen; restore on close.
    private var sitePlayerOpen = false
    /**
     * True while the phone chrome and system bars are hidden for an idle site player.
     */
    private var siteFullscreen = false
    /**
     * View id mapped to its visibility before hiding. exitSiteFullscreen() restores these values
     * and clears the map.
     */
    private val sitePlayerHidden = HashMap<Int, Int>()

    /** Hide overlay after the user stops touching the site player (~3 s). */
    private val siteIdleFullscreen = Runnable { enterSiteFullscreen() }

    /**
     * Play reports start the gate check (throttled to once per 60 s) and, for non-premium unlocked
     * users, the trial clock with a first check scheduled. Pause reports save the remaining trial
     * time and stop the clock.
     */
    override fun onSitePlayback(playing: Boolean) {
        activity.runOnUiThread {
            val license = activity.application.asBanana().license
            if (playing) {
                if (sitePlaying) return@runOnUiThread
                sitePlaying = true
                Log.i("BananaStream", "site player playing")
                val now = System.currentTimeMillis()
                if (now - lastSiteGateAt > 60_000L) {
                    lastSiteGateAt = now
                    // The second lambda runs when the gate refuses. It stops the clock and its
                    // check, pauses the page media, and marks playback stopped.
                    PlayGate.requestPlay(activity, scope, {}, {
                        sitePlaying = false
                        siteTrialClock.stop()
                        handler.removeCallbacks(siteTrialCheck)
                        pauseSiteMedia()
                    })
                }
                // The trial clock runs only for non-premium, unlocked users.
                if (!license.isPremium() && !license.isLocked()) {
                    siteTrialClock.start(license.trialRemainingMs())
                    handler.removeCallbacks(siteTrialCheck)
                    handler.postDelayed(
                        siteTrialCheck,
                        siteTrialClock.remainingMs().coerceAtMost(30_000L) + 250L
                    )
                }
            } else {
                if (!sitePlaying) return@runOnUiThread
                sitePlaying = false
                handler.removeCallbacks(siteTrialCheck)
                if (siteTrialClock.isActive) {
                    // Saving the remaining time on pause makes the next play resume the countdown
                    // instead of restarting it.
                    license.persistPlayRemainingMs(siteTrialClock.remainingMs())
                    siteTrialClock.stop()
                }
            }
        }
    }

    /**
     * Phones only, and repeats of the same state are ignored. Opening arms the 3 s idle timer, and
     * closing restores the chrome at once.
     */
    override fun onSitePlayerOpen(open: Boolean) {
        activity.runOnUiThread {
            if (!phone) return@runOnUiThread
            if (open == sitePlayerOpen) return@runOnUiThread
            sitePlayerOpen = open
            if (open) {
                handler.removeCallbacks(siteIdleFullscreen)
                handler.postDelayed(siteIdleFullscreen, SITE_IDLE_FULLSCREEN_MS)
            } else {
                exitSiteFullscreen()
            }
        }
    }

    /** User touched the player or nudged the site UI — reset the 3 s idle timer. */
    private fun noteSiteInput() {
        // Touches restart the idle countdown only while the player is open and not yet fullscreen.
        if (!sitePlayerOpen || siteFullscreen) return
        handler.removeCallbacks(siteIdleFullscreen)
        handler.postDelayed(siteIdleFullscreen, SITE_IDLE_FULLSCREEN_MS)
    }

    /**
     * Stores each view's visibility only the first time, so repeated entries never record GONE as
     * the original. The system bars hide and can be swiped back transiently, and on Android P and
     * later content extends into the cutout.
     */
    private fun enterSiteFullscreen() {
        if (!sitePlayerOpen || siteFullscreen) return
        if (!phone) return
        siteFullscreen = true
        for (id in intArrayOf(R.id.urlBarInclude, R.id.search, R.id.nav)) {
            activity.findViewById<View>(id)?.let { view ->
                if (!sitePlayerHidden.containsKey(id)) sitePlayerHidden[id] = view.visibility
                view.visibility = View.GONE
            }
        }
        WindowCompat.getInsetsController(
            activity.window, activity.window.decorView
        ).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        PhoneSafeArea.setImmersive(activity, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.window.attributes = activity.window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        // Adds the style element once, keyed by its id, so repeated entries do not stack copies.
        web.evaluateJavascript(
            "(function(){try{var s=document.getElementById('bl-site-fs');" +
            "if(!s){s=document.createElement('style');s.id='bl-site-fs';" +
            "s.textContent='video.player-video,.player-video-wrap video{" +
            "object-fit:cover!important;width:100%!important;height:100%!important}';" +
            "(document.head||document.documentElement).appendChild(s);}}" +
            "catch(e){}})();",
            null
        )
        Log.i("BananaStream", "site player fullscreen")
    }

    private fun exitSiteFullscreen() {
        handler.removeCallbacks(siteIdleFullscreen)
        // Nothing to undo when not fullscreen and no visibilities were stored.
        if (!siteFullscreen && sitePlayerHidden.isEmpty()) return
        siteFullscreen = false
        for ((id, visibility) in sitePlayerHidden) {
            activity.findViewById<View>(id)?.visibility = visibility
        }
        sitePlayerHidden.clear()
        WindowCompat.getInsetsController(
            activity.window, activity.window.decorView
        ).show(WindowInsetsCompat.Type.systemBars())
        PhoneSafeArea.setImmersive(activity, false)
        web.evaluateJavascript(
            "(function(){try{var s=document.getElementById('bl-site-fs');" +
            "if(s)s.remove();}catch(e){}})();",
            null
        )
        Log.i("BananaStream", "site player closed: chrome restored")
    }

    /**
     * Bridge reads are made live from the license on each call, so page scripts always see the
     * current state.
     */
    override fun isLocked(): Boolean = activity.application.asBanana().license.isLocked()

    override fun isPremium(): Boolean = activity.application.asBanana().license.isPremium()

    /**
     * Any media start reported by the page re-checks the gate on the UI thread.
     */
    override fun onMediaStartedPlaying() {
        activity.runOnUiThread {
            PlayGate.enforceWhilePlaying(activity) {}
        }
    }

    /**
     * Drops catalog URLs unless they are direct streams, and applies the same rule to the
     * preferred URL. With an empty list and no preferred URL, the gate still runs but nothing
     * starts.
     */
    override fun playSources(json: String, preferredUrl: String?) {
        val sources = parseSources(json)
            .filterNot { CatalogHost.isCat(it.url) && !HosterPolicy.isDirectStream(it.url) }
        // Only hand off concrete hoster/HLS URLs — never a site page
        // (home/search) or we'd bounce the player straight back to the site.
        val preferred = preferredUrl?.takeIf {
            !CatalogHost.isCat(it) || HosterPolicy.isDirectStream(it)
        }
        activity.runOnUiThread {
            gated {
                if (sources.isEmpty()) {
                    if (!preferred.isNullOrBlank()) PlayerActivity.startUrl(activity, preferred)
                } else {
                    PlayerActivity.startSources(activity, sources, preferred)
                }
            }
        }
    }

    /**
     * Blank ids are ignored. Otherwise the item id goes to PlayerActivity after the gate.
     */
    override fun playItem(itemId: String) {
        if (itemId.isBlank()) return
        activity.runOnUiThread {
            gated {
                PlayerActivity.startItem(activity, itemId)
            }
        }
    }

    override fun playLive(channelId: String) {
        // Dedupe runs on the calling thread before marshalling. A second call for the same channel
        // within 1,200 ms is dropped.
        if (channelId.isBlank()) return
        val now = System.currentTimeMillis()
        if (channelId == lastLiveId && now - lastLiveAt < 1_200) return
        lastLiveId = channelId
        lastLiveAt = now
        activity.runOnUiThread {
            Log.i(LIVE_HANDOFF_LOG, "startChannel")
            hushLiveWebView()
            hideVideoJsError()
            LivePlayerActivity.startChannel(activity, channelId)
        }
    }

    /**
     * An item id in the URL plays directly. Otherwise the first link-row href is read from the
     * page and played. Failing that, an item page reloads through loadCatalog().
     */
    override fun playCurrent(pageUrl: String) {
        val id = HosterPolicy.itemId(pageUrl)
        if (!id.isNullOrBlank()) {
            playItem(id)
            return
        }
        // Try fetching the watch-page link via a simple JS query.
        activity.runOnUiThread {
            web.evaluateJavascript(
                "(function(){var a=document.querySelector('a.link-row[href]');return a?a.href:'';})()"
            ) { value ->
                val link = value.trim('"')
                when {
                    link.startsWith("http") -> playUrl(link)
                    HosterPolicy.isItemPage(pageUrl) -> loadCatalog(pageUrl)
                }
            }
        }
    }

    /**
     * Entries without an http URL are skipped. An empty SourceNames label falls back to "Quelle"
     * only when the provider name is blank; an unknown but present provider is dropped. A parse
     * error returns whatever was collected before it.
     */
    private fun parseSources(json: String): ArrayList<CatalogSource> {
        val out = ArrayList<CatalogSource>()
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val url = obj.optString("url")
                if (!url.startsWith("http")) continue
                val provider = obj.optString("name")
                val label = SourceNames.label(provider).ifBlank {
                    if (provider.isBlank()) "Quelle" else ""
                }
                if (label.isBlank()) continue
                out.add(CatalogSource(url = url, name = label))
            }
        } catch (_: Exception) {
        }
        return out
    }

    companion object {
        /** Logcat tag for stream handoffs. */
        const val STREAM_HANDOFF_LOG = "BananaStream"
        /** Logcat tag for live-only handoffs. */
        const val LIVE_HANDOFF_LOG = "BananaLive"
        /** Next LivePlayerActivity close → jump WebView to /live. */
        @Volatile
        var pendingReturnToLiveTab: Boolean = false
        /**
         * Idle time before an open phone site player goes fullscreen. noteSiteInput() restarts it.
         */
        private const val SITE_IDLE_FULLSCREEN_MS = 3_000L
        /**
         * Phone user-agent chosen in bind(). DESKTOP_UA below is used on TV.
         */
        private const val MOBILE_UA =
            "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 IxvoLor/2.1.0"
        private const val DESKTOP_UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36 IxvoLor/2.1.0"
    }
}
