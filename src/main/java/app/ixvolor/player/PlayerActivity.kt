/*
 * Plays a catalog item, a packed list of sources or a single URL, either in a Media3 ExoPlayer or
 * in an embedded WebView page when resolving a non-live source fails. The launch intent picks a
 * mode. startFromIntent first asks PlayGate for permission, then a mode loader fills the sources
 * list and calls playSource, which resolves the stream in a lifecycleScope coroutine and passes it
 * to attachPlayer on the UI thread. One main-looper Handler drives the progress tick, the chrome
 * auto-hide, the skip-streak resets and the trial timers. For non-premium users a local
 * PlayTrialClock counts down while something plays, is merged with the server's expiry and, once
 * empty, stops playback through PlayGate.
 */
package app.ixvolor.player

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ixvolor.Devices
import app.ixvolor.R
import app.ixvolor.asBanana
import app.ixvolor.catalog.CatalogHost
import app.ixvolor.catalog.HosterPolicy
import app.ixvolor.license.LicenseManager
import app.ixvolor.license.PlayGate
import app.ixvolor.license.PlayTrialClock
import app.ixvolor.resolve.CatalogSource
import app.ixvolor.resolve.ResolvedStream
import app.ixvolor.resolve.SourceDeduper
import app.ixvolor.resolve.StreamUrls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Views, fields and timers are touched on the main thread. Coroutines from lifecycleScope start on
 * the main dispatcher, and the IO work in the trial watchdog switches back with
 * withContext(Dispatchers.Main) before it changes state.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var guestWeb: WebView
    private lateinit var chromeBar: View
    /**
     * Nullable views may be missing from a layout; every use goes through ?. so a missing id is
     * simply skipped.
     */
    private var centerControls: View? = null
    private lateinit var sourcesPanel: View
    private lateinit var statusBox: View
    private lateinit var statusText: TextView
    private lateinit var statusProgress: View
    private lateinit var statusRetry: Button
    private lateinit var btnPlay: ImageButton
    private var btnPlayBar: ImageButton? = null
    private lateinit var btnMute: Button
    private lateinit var btnFullscreen: Button
    private lateinit var btnSources: View
    private var topChrome: View? = null
    private var playerTitle: android.widget.TextView? = null
    private var btnBack: View? = null
    private lateinit var timeText: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var sourcesList: RecyclerView
    private var volumeHint: View? = null

    /**
     * Every delayed task in this class is posted here: the hide, the progress tick, the skip
     * resets and both trial timers. removeCallbacks with the same Runnable instance cancels it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when no stream is attached, after releasePlayer, or while the WebView page is shown.
     * attachPlayer releases any previous instance before it builds a new one.
     */
    private var player: ExoPlayer? = null

    private lateinit var adapter: SourceAdapter
    /**
     * Set by playSource before resolving starts. streamHeaders reads it for the referer decision,
     * and the error path in startFromIntent reads it to choose the WebView fallback.
     */
    var currentSource: CatalogSource? = null
    var lastStream: ResolvedStream? = null
    /**
     * A live session disables seeking, hides the sources panel toggle, blocks hoster resolving and
     * lets attachPlayer start playing without a tap.
     */
    var live: Boolean = false
    private var fullscreen = false
    private var chromeVisible = true
    /**
     * When true, playSourceInBackground takes the source URL as the stream itself and never calls
     * the resolver.
     */
    var nativeHls = false
    /**
     * True while the WebView page replaces ExoPlayer. pauseLocked, hideGuest and the trial
     * watchdog (which counts an open page as watching) check it.
     */
    private var guestOpen = false

    /**
     * The same list instance is passed to adapter.submit. Each loader clears and refills it before
     * submitting.
     */
    private val sources = mutableListOf<CatalogSource>()
    /**
     * Counts consecutive skip taps in each direction. SkipStreak.stepMs turns the count into a
     * step size, and the matching reset runnable zeroes it once SkipStreak.RESET_MS pass without a
     * tap.
     */
    private var skipFwdStreak = 0
    private var skipBackStreak = 0

    val playTrialClock = PlayTrialClock()
    /**
     * Wall-clock time that tickTrialWatchdog compares against TRIAL_REFRESH_MS before it asks the
     * server again. Zero means there is no baseline yet.
     */
    var trialLastRefreshAtMs = 0L
    /**
     * Set while a server refresh runs so that ticks do not start a second one. It is cleared on
     * the main thread when the refresh ends or fails, and also by stopTrialWatchdog.
     */
    var trialWatchInFlight = false

    /**
     * Checks its conditions when it fires rather than when it is posted. A pause or an opened
     * panel during the delay therefore keeps the controls on screen.
     */
    private val hideRunnable = Runnable {
        if (sourcesPanel.visibility != View.VISIBLE && player?.isPlaying == true) {
            setChrome(false)
        }
    }

    /**
     * Reposts itself every 400 ms until releasePlayer removes it. Each tick refreshes the seek
     * bar, the time text, the lock check and the mute hint.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 400)
        }
    }

    /**
     * The periodic variant may repost itself after each check. The one-shot variant is timed for
     * the expected trial end and runs the same check once, without reposting.
     */
    val trialWatchdog = Runnable { tickTrialWatchdog(true) }
    private val trialExpiryOneShot = Runnable { tickTrialWatchdog(false) }

    private val resetFwdSkip = Runnable { skipFwdStreak = 0; updateSkipLabels() }
    private val resetBackSkip = Runnable { skipBackStreak = 0; updateSkipLabels() }

    /**
     * Live launches are redirected before any layout is inflated. The early return leaves all
     * lateinit views unset, which onDestroy guards against with playerView.isInitialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Either the boolean flag or the live mode string marks a live launch.
        live = intent.getBooleanExtra(EXTRA_LIVE_FLAG, false) ||
            intent.getStringExtra(EXTRA_MODE) == MODE_LIVE
        if (live) {
            routeLiveAway()
            return
        }
        setContentView(R.layout.activity_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bindViews()
        applyPlayerChrome()
        // Televisions start with the chrome hidden; other devices start with it shown.
        setChrome(!Devices.isTelevision(this))
        // Routes system Back through handleBack so the sources panel, hidden chrome and fullscreen
        // are unwound step by step before the activity exits.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handleBack()
        })
        startFromIntent()
    }

    /**
     * A direct URL takes precedence over a channel id. With neither extra set, the activity
     * finishes without starting anything.
     */
    private fun routeLiveAway() {
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val live = intent.getStringExtra(EXTRA_LIVE).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE)
        when {
            url.isNotBlank() -> LivePlayerActivity.startHls(this, url, title)
            live.isNotBlank() -> LivePlayerActivity.startChannel(this, live, title)
        }
        finish()
    }

    private fun bindViews() {
        playerView = findViewById(R.id.playerView)
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        if (!live) lockPlayerSurface()
        guestWeb = findViewById(R.id.guestWeb)
        // Color 0 is fully transparent, so the dark player area shows until the page paints.
        guestWeb.setBackgroundColor(0)
        guestWeb.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets media on the page start without a user tap.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            userAgentString = PLAYER_UA
        }
        // Page scripts reach GuestBridge under the name "IxvoLor".
        guestWeb.addJavascriptInterface(GuestBridge(), "IxvoLor")
        // The lock script is evaluated again after every finished page load, because navigating
        // replaces the page and drops earlier injected script.
        guestWeb.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                injectGuestLock()
            }
        }
        guestWeb.webChromeClient = WebChromeClient()
        chromeBar = findViewById(R.id.chromeBar)
        centerControls = findViewById(R.id.centerControls)
        sourcesPanel = findViewById(R.id.sourcesPanel)
        statusBox = findViewById(R.id.statusBox)
        statusText = findViewById(R.id.statusText)
        statusProgress = findViewById(R.id.statusProgress)
        statusRetry = findViewById(R.id.statusRetry)
        btnPlay = findViewById(R.id.btnPlay)
        btnPlayBar = findViewById(R.id.btnPlayBar)
        btnMute = findViewById(R.id.btnMute)
        btnFullscreen = findViewById(R.id.btnFullscreen)
        btnSources = findViewById(R.id.btnSources)
        topChrome = findViewById(R.id.topChrome)
        playerTitle = findViewById(R.id.playerTitle)
        btnBack = findViewById(R.id.btnBack)
        timeText = findViewById(R.id.timeText)
        seekBar = findViewById(R.id.seekBar)
        sourcesList = findViewById(R.id.sourcesList)
        volumeHint = findViewById(R.id.volumeHint)

        // Sets useController off and blocks focus inside the player view so only the app's own
        // chrome can be focused.
        lockPlayerSurface()
        val playerRoot = findViewById<View>(R.id.playerRoot)
        // On television the root takes no clicks and no focus, so D-pad focus stays on the
        // controls. Elsewhere a tap closes an open sources panel, or toggles the chrome when the
        // panel is closed.
        if (Devices.isTelevision(this)) {
            playerRoot.isClickable = false
            playerRoot.isFocusable = false
            playerRoot.isFocusableInTouchMode = false
        } else {
            playerRoot.setOnClickListener {
                if (sourcesPanel.visibility == View.VISIBLE) sourcesPanel.visibility = View.GONE else setChrome(!chromeVisible)
            }
        }
        findViewById<View>(R.id.btnBack).apply {
            isClickable = true
            isFocusable = true
            setOnClickListener { handleBack(fromBackButton = true) }
            // Only ACTION_DOWN is handled, so one press acts once. Back and the usual confirm keys
            // on the focused back button leave the player directly, skipping the step-by-step
            // logic of handleBack.
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_BUTTON_A,
                    KeyEvent.KEYCODE_BUTTON_SELECT,
                    KeyEvent.KEYCODE_NUMPAD_ENTER,
                    -> {
                        handleBack(fromBackButton = true)
                        true
                    }
                    else -> false
                }
            }
        }
        btnPlay.setOnClickListener { togglePlay() }
        btnPlayBar?.setOnClickListener { togglePlay() }
        // The mute button is always hidden. A zero media volume is shown through volumeHint
        // instead.
        btnMute.visibility = View.GONE
        findViewById<View>(R.id.btnSkipBack)?.setOnClickListener { skipTap(false) }
        findViewById<View>(R.id.btnSkipFwd)?.setOnClickListener { skipTap(true) }
        updateSkipLabels()
        // Fullscreen only toggles the system bars, so it is offered only on non-television
        // devices.
        if (Devices.isTelevision(this)) {
            btnFullscreen.visibility = View.GONE
        } else {
            btnFullscreen.visibility = View.VISIBLE
            btnFullscreen.setOnClickListener { toggleFullscreen() }
        }
        btnSources.setOnClickListener { toggleSources() }
        findViewById<View>(R.id.btnSourcesClose)?.setOnClickListener { closeSources() }
        findViewById<View>(R.id.btnCaptions)?.setOnClickListener { setChrome(true); scheduleHide() }
        findViewById<View>(R.id.btnAspect)?.setOnClickListener { toggleFullscreen() }
        // Retry reruns the whole PlayGate check and mode load, not just the last source.
        statusRetry.setOnClickListener { startFromIntent() }

        // Picking a source closes the panel first and then restarts resolving and playback for
        // that source.
        adapter = SourceAdapter { source ->
            closeSources()
            playSource(source)
        }
        sourcesList.layoutManager = LinearLayoutManager(this)
        sourcesList.adapter = adapter
        sourcesList.isFocusable = true
        sourcesList.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS

        // Progress runs from 0 to 1000, the same scale updateProgress writes. A seek happens only
        // when the drag ends. Example: a duration of 600000 ms with progress 250 seeks to 150000
        // ms. An unknown duration (C.TIME_UNSET is negative) fails the duration > 0 test, and no
        // seek happens.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val p = player ?: return
                val duration = p.duration
                if (duration > 0 && seekBar != null) {
                    p.seekTo(duration * seekBar.progress / 1000L)
                }
            }
        })
    }

    /**
     * PlayGate decides whether playback may begin. On allow, the trial watchdog starts, a spinner
     * shows and the mode loader runs in lifecycleScope. On deny, the trial timers stop, the status
     * box hides and any playback is paused.
     */
    private fun startFromIntent() {
        PlayGate.requestPlay(
            activity = this,
            scope = lifecycleScope,
            onAllowed = {
                startTrialWatchdog()
                showStatus("", progress = true)
                val mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_URL
                lifecycleScope.launch { startFromIntent(mode) }
            },
            onDenied = {
                stopTrialWatchdog()
                hideStatus()
                pauseLocked()
            },
        )
    }

    /**
     * Loader failures, including error(), a JSONException from unpacking and first() on an empty
     * list, all land in the catch below.
     */
    private suspend fun startFromIntent(mode: String) {
        try {
            when (mode) {
                MODE_SOURCES -> loadPackedSources()
                MODE_HLS -> {
                    nativeHls = true
                    // HLS mode counts as live unless the flag says otherwise. startHls and
                    // startFilmHls both pass false.
                    live = intent.getBooleanExtra(EXTRA_LIVE_FLAG, true)
                    loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
                }
                MODE_LIVE -> loadLive(intent.getStringExtra(EXTRA_LIVE).orEmpty())
                MODE_ITEM -> loadItem(intent.getStringExtra(EXTRA_ITEM).orEmpty())
                else -> {
                    // In URL mode, native HLS also switches live on.
                    nativeHls = intent.getBooleanExtra(EXTRA_NATIVE_HLS, false)
                    if (nativeHls) live = true
                    loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
                }
            }
        } catch (e: Exception) {
            // currentSource is still null when a loader failed before picking a source, so the
            // intent URL stands in. A non-live, non-catalog URL starting with "http" (which
            // includes https) opens in the WebView. Everything else shows the error with Retry.
            val source = currentSource ?: CatalogSource(intent.getStringExtra(EXTRA_URL).orEmpty(), "Quelle")
            val liveOrCatalog = live || CatalogHost.isCat(source.url) || HosterPolicy.isCatalogLivePath(source.url)
            if (!liveOrCatalog && source.url.startsWith("http")) runOnUiThread { openInGuest(source) }
            else showStatus(e.message ?: getString(R.string.error_resolve), false, true)
        }
    }

    /**
     * Only hoster or direct-stream URLs are kept, with duplicates removed by SourceDeduper. If
     * that filter leaves nothing, the unfiltered deduplicated list is used instead. The preferred
     * URL from the intent is played when it matches an entry; otherwise the first entry plays.
     */
    private suspend fun loadItem(itemId: String) {
        val app = application.asBanana()
        val found = app.media.sourcesForItem(itemId)
        // error() throws IllegalStateException with this message, which the caller's catch shows.
        if (found.isEmpty()) error(getString(R.string.error_no_sources))
        sources.clear()
        sources.addAll(
            found.filter { HosterPolicy.isHosterUrl(it.url) || HosterPolicy.isDirectStream(it.url) }.let { filtered ->
                SourceDeduper.unique(filtered)
            },
        )
        if (sources.isEmpty()) sources.addAll(SourceDeduper.unique(found))
        adapter.submit(sources)

        val requested = intent.getStringExtra(EXTRA_PREFERRED)
        val first = sources.firstOrNull { it.url == requested } ?: sources.first()
        playSource(first)
    }

    /**
     * Sets live and nativeHls before the lookup, so the chrome and later resolving follow the live
     * rules. A channel whose URL is not a direct stream only gets the loading status, and nothing
     * is played.
     */
    suspend fun loadLive(channelId: String) {
        live = true
        nativeHls = true
        applyPlayerChrome()
        val media = application.asBanana().media
        val channel = media.findLiveChannel(channelId)
        val url = channel.url
        if (!HosterPolicy.isDirectStream(url)) {
            showStatus(getString(R.string.loading_source), progress = true)
            return
        }
        sources.clear()
        sources.add(CatalogSource(url, channel.name))
        adapter.submit(sources)
        playSource(sources.first(), title = channel.name)
    }

    /**
     * A blank or empty packed list falls back to the preferred URL as a single source. Without
     * that URL, the no-sources error is raised.
     */
    private suspend fun loadPackedSources() {
        val packed = intent.getStringExtra(EXTRA_SOURCES).orEmpty()
        val parsed = unpackSources(packed)
        if (parsed.isEmpty()) {
            val fallback = intent.getStringExtra(EXTRA_PREFERRED).orEmpty()
            if (fallback.isBlank()) error(getString(R.string.error_no_sources))
            loadUrl(fallback)
            return
        }
        sources.clear()
        sources.addAll(SourceDeduper.unique(parsed))
        adapter.submit(sources)
        val requested = intent.getStringExtra(EXTRA_PREFERRED)
        val first = sources.firstOrNull { it.url == requested } ?: sources.first()
        playSource(first)
    }

    /**
     * Wraps one URL as a single source named "Quelle", so the sources panel and playSource work
     * the same as for lists.
     */
    private suspend fun loadUrl(url: String) {
        if (url.isBlank()) error(getString(R.string.error_no_sources))
        sources.clear()
        sources.add(CatalogSource(name = "Quelle", url = url))
        adapter.submit(sources)
        playSource(sources.first())
    }

    /**
     * Runs on the main thread. It records the choice, marks it in the adapter, closes any WebView
     * page and shows a spinner before the resolve coroutine starts.
     */
    private fun playSource(source: CatalogSource, title: String? = null) {
        currentSource = source
        adapter.selectedUrl = source.url
        hideGuest()
        showStatus("", progress = true)
        lifecycleScope.launch {
            playSourceInBackground(source, title)
        }
    }

    /**
     * Resolve + Playback start for one catalog source.
     */
    private suspend fun playSourceInBackground(source: CatalogSource, title: String?) {
        // Direct streams and native HLS play as given. Live, catalog-live and catalog-host URLs
        // throw on purpose. The catch shows an error for live, catalog-host or native HLS sources
        // and opens every other source in the WebView.
        try {
            if (HosterPolicy.isDirectStream(source.url) || nativeHls) {
                val stream = ResolvedStream(source.url)
                lastStream = stream
                // Only the scheme is logged, never the full URL.
                Log.i(STREAM_LOG, "path=direct scheme=" + StreamUrls.schemeOf(stream.url))
                runOnUiThread { attachPlayer(stream, title ?: source.name) }
                return
            }
            // Live paths are never resolved through the hoster.
            if (live || HosterPolicy.isCatalogLivePath(source.url) || CatalogHost.isCat(source.url)) {
                throw IllegalStateException(getString(R.string.error_resolve))
            }
            // resolveFirst suspends. The coroutine resumes on the main dispatcher, so the
            // runOnUiThread call below runs at once.
            val stream = application.asBanana().media.resolveFirst(source.url)
            lastStream = stream
            Log.i(STREAM_LOG, "path=exo scheme=" + StreamUrls.schemeOf(stream.url) + " hoster=" + StreamUrls.schemeOf(source.url))
            runOnUiThread { attachPlayer(stream, title ?: source.name) }
        } catch (e: Exception) {
            runOnUiThread {
                val liveOrNativeHls = live || CatalogHost.isCat(source.url) || nativeHls
                if (!liveOrNativeHls) openInGuest(source)
                else showStatus(e.message ?: getString(R.string.error_resolve), false, true)
            }
        }
    }

    /**
     * Releases ExoPlayer so only the page plays. The status text is hidden after 900 ms whether or
     * not the page has finished loading.
     */
    fun openInGuest(source: CatalogSource) {
        hideStatus()
        releasePlayer()
        guestOpen = true
        guestWeb.visibility = View.VISIBLE
        playerView.visibility = View.GONE
        showStatus(getString(R.string.guest_player), progress = true)
        Log.i(STREAM_LOG, "path=guest scheme=${StreamUrls.schemeOf(source.url)} mixed=ALWAYS_ALLOW")
        guestWeb.loadUrl(source.url)
        setChrome(true)
        handler.postDelayed({ hideStatus() }, 900)
    }

    /**
     * Does nothing unless a page is open. Loading about:blank unloads the page, which ends any
     * media it was playing.
     */
    private fun hideGuest() {
        if (!guestOpen) return
        guestOpen = false
        guestWeb.stopLoading()
        guestWeb.loadUrl("about:blank")
        guestWeb.visibility = View.GONE
        playerView.visibility = View.VISIBLE
    }

    /** Loads the media lock script from the assets into the guest page. */
    private fun injectGuestLock() {
        // The asset is read again on every page finish, on the main thread.
        val js = assets.open("media-lock.js").bufferedReader().use { it.readText() }
        guestWeb.evaluateJavascript(js, null)
    }

    fun attachPlayer(stream: ResolvedStream, title: String) {
        // Releasing first also stops the old progress tick, so only one player and one tick loop
        // exist at a time.
        releasePlayer()
        val headers = streamHeaders(stream)
        // Uses a fixed user agent, allows redirects between http and https, and times out after 15
        // s to connect and 20 s per read. The headers from streamHeaders go with every request.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(STREAM_UA)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
            .setDefaultRequestProperties(headers)
        val mediaItem = MediaItem.Builder()
            .setUri(stream.url)
            .setMediaMetadata(
                androidx.media3.common.MediaMetadata.Builder()
                    .setTitle(title)
                    .build(),
            )
            .build()
        // HLS is chosen from the URL text alone: ".m3u8" anywhere in any case, or a "/hls/"
        // segment. Example: a URL ending in master.M3U8?token=1 is HLS, and one ending in
        // video.mp4 is progressive.
        val isHls = stream.url.contains(".m3u8", ignoreCase = true) ||
            stream.url.contains("/hls/")
        val source = if (isHls) {
            HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        } else {
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }
        player = ExoPlayer.Builder(this).build().apply {
            // The true argument makes ExoPlayer handle audio focus itself.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true,
            )
            volume = 1f
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) hideStatus()
                    // Buffering re-shows the spinner, which hides the center controls; READY hides
                    // it again.
                    if (playbackState == Player.STATE_BUFFERING) showStatus("", progress = true)
                    refreshPlayIcon()
                }

                // Starting playback restarts the trial clock if it had stopped, rechecks the lock
                // and arms auto-hide. Pausing on non-television devices cancels auto-hide and
                // shows the controls.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    refreshPlayIcon()
                    if (isPlaying) {
                        startTrialWatchdog()
                        enforceLock()
                        scheduleHide()
                    } else if (!Devices.isTelevision(this@PlayerActivity)) {
                        handler.removeCallbacks(hideRunnable)
                        setChrome(true)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    showStatus(getString(R.string.error_playback), progress = false, retry = true)
                }
            })
            playerView.player = this
            applyPlayerChrome()
            setMediaSource(source)
            prepare()
            // Only televisions and live sessions start on their own; other devices wait for the
            // play button.
            playWhenReady = Devices.isTelevision(this@PlayerActivity) || live
        }
        hideStatus()
        refreshPlayIcon()
        updateMuteHint()
        refreshPlayerTitle(title)
        // Removing first prevents a second attach from running two tick loops at once.
        handler.removeCallbacks(tickRunnable)
        handler.post(tickRunnable)
        if (Devices.isTelevision(this)) {
            setChrome(false)
        } else {
            setChrome(true)
        }
    }

    /**
     * Joins the title and the source name with " · ", drops blank and duplicate parts, and
     * upper-cases the result. Example: "Film" and "Quelle" give "FILM · QUELLE". "Film" twice
     * gives "FILM". "Film" and "film" survive distinct and give "FILM · FILM". If both are blank,
     * the view is hidden.
     */
    private fun refreshPlayerTitle(title: String) {
        val sourceName = currentSource?.name.orEmpty()
        val text = listOf(title, sourceName)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" · ")
            .uppercase()
        playerTitle?.text = text
        playerTitle?.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Referer and Origin from the resolver are dropped unless a hoster referer is needed. It is
     * needed when the intent's page URL passes needsHosterReferer or, for non-live playback, when
     * the current source URL does. In that case resolver headers are kept, and Referer and Origin
     * are added only if no key matches case-insensitively. Their value comes from the page URL, or
     * else the source URL.
     */
    private fun streamHeaders(stream: ResolvedStream): Map<String, String> {
        val out = linkedMapOf<String, String>()
        val pageUrl = intent.getStringExtra(EXTRA_PAGE)?.takeIf { HosterPolicy.needsHosterReferer(it) }
        val current = currentSource?.url.orEmpty()
        val useHosterReferer = pageUrl != null || (!live && HosterPolicy.needsHosterReferer(current))

        if (!useHosterReferer) {
            for ((k, v) in stream.headers) {
                if (k.equals("referer", true) || k.equals("origin", true)) continue
                out[k] = v
            }
        } else {
            for ((k, v) in stream.headers) out[k] = v
            val refUrl = pageUrl ?: current
            if (out.keys.none { it.equals("referer", true) }) out["Referer"] = refUrl
            val origin = originOf(refUrl)
            if (origin.isNotBlank() && out.keys.none { it.equals("origin", true) }) out["Origin"] = origin
        }

        // Cookie lookup falls back to the raw page extra even when it did not qualify as a
        // referer.
        cookieHeader(stream.url, pageUrl ?: intent.getStringExtra(EXTRA_PAGE))?.let { out["Cookie"] = it }
        return out
    }

    /**
     * Returns the first non-blank cookie string from the WebView cookie store, checking the stream
     * URL before the page. A lookup that throws counts as absent. The result is null when neither
     * has cookies.
     */
    private fun cookieHeader(url: String, page: String?): String? {
        val manager = CookieManager.getInstance()
        return listOfNotNull(
            runCatching { manager.getCookie(url) }.getOrNull(),
            page?.let { runCatching { manager.getCookie(it) }.getOrNull() },
        ).firstOrNull { it.isNotBlank() }
    }

    private fun originOf(url: String): String = runCatching {
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: return ""
        val host = uri.host ?: return ""
        "$scheme://$host"
    }.getOrDefault("")

    /**
     * Recomputes all chrome visibility from chromeVisible, the device type, the sources and the
     * panel state. Television shows the top bar; other devices show the center controls. The
     * sources button shows when there are sources, the panel is closed and the chrome is visible.
     * On non-television devices it also shows while the chrome is hidden. The seek bar and skip
     * buttons are set visible every time.
     */
    private fun applyPlayerChrome() {
        lockPlayerSurface()
        btnBack?.visibility = if (chromeVisible) View.VISIBLE else View.GONE
        topChrome?.visibility = if (chromeVisible && Devices.isTelevision(this)) View.VISIBLE else View.GONE
        chromeBar.visibility = if (chromeVisible) View.VISIBLE else View.GONE
        centerControls?.visibility =
            if (chromeVisible && !Devices.isTelevision(this)) View.VISIBLE else View.GONE
        btnSources.visibility = when {
            sources.isNotEmpty() && sourcesPanel.visibility != View.VISIBLE && chromeVisible -> View.VISIBLE
            Devices.isTelevision(this) && !chromeVisible -> View.GONE
            sources.isNotEmpty() && sourcesPanel.visibility != View.VISIBLE && !Devices.isTelevision(this) -> View.VISIBLE
            else -> View.GONE
        }
        seekBar.visibility = View.VISIBLE
        findViewById<View>(R.id.btnSkipBack)?.visibility = View.VISIBLE
        findViewById<View>(R.id.btnSkipFwd)?.visibility = View.VISIBLE
    }

    private fun refreshPlayIcon() {
        val p = player
        // Shows pause while playing or merely set to play, for example while buffering with
        // playWhenReady, so the icon follows the requested state.
        val playing = p?.isPlaying == true || p?.playWhenReady == true
        val icon = if (playing) R.drawable.ic_pause else R.drawable.ic_play
        btnPlay.setImageResource(icon)
        btnPlay.contentDescription = getString(if (playing) R.string.pause else R.string.play)
        // The play glyph is shifted 4 dp right (density × 4 px); the pause glyph stays centered.
        btnPlay.translationX = if (playing) 0f else resources.displayMetrics.density * 4f
        btnPlayBar?.setImageResource(icon)
    }

    private fun enforceLock() {
        // PlayGate decides whether the license allows playing and calls pauseLocked when it does
        // not.
        PlayGate.enforceWhilePlaying(this) { pauseLocked() }
    }

    /**
     * Pauses both playback paths. On the WebView page, every video and audio element is paused by
     * script, and errors from single elements are swallowed.
     */
    private fun pauseLocked() {
        player?.pause()
        player?.playWhenReady = false
        refreshPlayIcon()
        if (guestOpen) {
            guestWeb.evaluateJavascript(
                "(function(){document.querySelectorAll('video,audio').forEach(function(m){try{m.pause()}catch(e){}})})();",
                null,
            )
        }
    }

    /** Stops playback and clears the media items once the trial has run out. */
    fun interruptPlaybackForTrial() {
        // Stopping the watchdog first saves the remaining trial time before the player is stopped
        // and emptied.
        stopTrialWatchdog()
        pauseLocked()
        player?.stop()
        player?.clearMediaItems()
    }

    /**
     * Starts the local trial clock and schedules the expiry and watchdog checks;
     * premium users skip it, an already used-up trial is interrupted at once.
     */
    private fun startTrialWatchdog() {
        val app = application.asBanana()
        val license = app.license
        // Premium users never run the clock, and any leftover timers are cleared.
        if (license.isPremium()) {
            stopTrialWatchdog()
            return
        }
        // An active clock means the timers are already scheduled. Repeated calls, one for each
        // onIsPlayingChanged(true), therefore do not reset the count.
        if (playTrialClock.isActive) return

        // Clears stale timers. The clock is inactive at this point, so no time is saved twice.
        stopTrialWatchdog()
        val startRemaining = license.trialRemainingMs()
        playTrialClock.start(startRemaining)
        trialLastRefreshAtMs = System.currentTimeMillis()

        // A trial that is already used up is locked and interrupted at once, and no timers are
        // scheduled.
        if (startRemaining <= 0L) {
            license.persistLocked()
            PlayGate.interruptForTrial(this) { interruptPlaybackForTrial() }
            return
        }

        // The one-shot wakes when the remaining time should run out, capped at ten minutes.
        // Example: 90000 ms left wakes after 90 s, and two hours left wakes after 600000 ms while
        // the 15 s watchdog covers the rest.
        val wake = startRemaining.coerceAtMost(TRIAL_ONESHOT_MAX_MS)
        handler.postDelayed(trialExpiryOneShot, wake)
        handler.postDelayed(trialWatchdog, TRIAL_WATCHDOG_MS)
    }

    /**
     * Cancels both timers and clears the in-flight flag. An active clock is paused, its remaining
     * time is saved for non-premium users, and it is stopped. Once the clock is stopped, further
     * calls only cancel timers.
     */
    fun stopTrialWatchdog() {
        handler.removeCallbacks(trialWatchdog)
        handler.removeCallbacks(trialExpiryOneShot)
        trialWatchInFlight = false
        if (playTrialClock.isActive) {
            playTrialClock.setPlaying(false)
            val license = application.asBanana().license
            if (!license.isPremium()) {
                license.persistPlayRemainingMs(playTrialClock.remainingMs())
            }
            playTrialClock.stop()
        }
    }

    /**
     * One trial check. It syncs the clock's playing state with ExoPlayer or the page, saves the
     * remaining time, locks and interrupts at zero, and asks the server for the expiry once
     * TRIAL_REFRESH_MS have passed. requeue decides whether the next 15 s tick is posted; the
     * one-shot passes false.
     */
    private fun tickTrialWatchdog(requeue: Boolean) {
        // Posted runnables can still fire while the activity is finishing; they do nothing then.
        if (isFinishing || isDestroyed) return
        val license = application.asBanana().license
        if (license.isPremium()) {
            stopTrialWatchdog()
            return
        }

        // playWhenReady counts as watching, so buffering time also uses up the trial.
        val playerPlaying = player?.let { it.playWhenReady || it.isPlaying } == true
        val watching = playerPlaying || guestOpen
        if (playTrialClock.isActive) {
            playTrialClock.setPlaying(watching)
        }

        // Without an active clock, the license's stored remaining time is used.
        val remaining = if (playTrialClock.isActive) playTrialClock.remainingMs() else license.trialRemainingMs()

        // When nothing plays, the time is saved and polling continues, with no lock check and no
        // server call.
        if (!watching) {
            license.persistPlayRemainingMs(remaining)
            if (requeue) handler.postDelayed(trialWatchdog, TRIAL_WATCHDOG_MS)
            return
        }

        if (remaining <= 0L) {
            license.persistLocked()
            // Returns without requeue in both cases. The watchdog is stopped only when PlayGate
            // reports that it showed the interruption.
            val shown = PlayGate.interruptForTrial(this) { interruptPlaybackForTrial() }
            if (shown) stopTrialWatchdog()
            return
        }

        license.persistPlayRemainingMs(remaining)

        val now = System.currentTimeMillis()
        // Example: with the baseline at t, a tick at t+60 s skips the server, and a tick at t+75 s
        // or later refreshes. A zero baseline refreshes at once.
        if (trialLastRefreshAtMs != 0L && now - trialLastRefreshAtMs < TRIAL_REFRESH_MS) {
            if (requeue) handler.postDelayed(trialWatchdog, TRIAL_WATCHDOG_MS)
            return
        }
        if (trialWatchInFlight) {
            if (requeue) handler.postDelayed(trialWatchdog, TRIAL_WATCHDOG_MS)
            return
        }

        trialWatchInFlight = true
        // The server call runs on IO; its result is applied on Main, where the clock and views
        // live.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val expiresAt = license.refreshTrialFromServer(force = true)
                val serverRemaining = expiresAt?.let { it - System.currentTimeMillis() }
                withContext(Dispatchers.Main) {
                    trialWatchInFlight = false
                    if (isFinishing || isDestroyed) return@withContext
                    // The clock may have been stopped, for example by onStop, while the request
                    // ran; then the result is dropped.
                    if (!playTrialClock.isActive) return@withContext

                    if (serverRemaining != null) {
                        val localLeft = playTrialClock.remainingMs()
                        // The lower of local and server time wins, floored at 0. Example: 300000
                        // ms local and 120000 ms from the server leave 120000 ms.
                        val mergedLeft = minOf(localLeft, serverRemaining).coerceAtLeast(0L)
                        playTrialClock.syncRemainingMs(mergedLeft)
                        // Uses the playing state captured before the request.
                        playTrialClock.setPlaying(playerPlaying || guestOpen)
                    }

                    if (playTrialClock.remainingMs() <= 0L) {
                        license.persistLocked()
                        val closed = PlayGate.interruptForTrial(this@PlayerActivity) { interruptPlaybackForTrial() }
                        if (closed) stopTrialWatchdog()
                        return@withContext
                    }
                }
            } catch (_: Exception) {
                // On failure only the flag is cleared. The requeue below still runs.
                withContext(Dispatchers.Main) { trialWatchInFlight = false }
            }
            // return@withContext only leaves that block, so this requeue also runs after the early
            // returns above whenever requeue is true and the activity is alive.
            withContext(Dispatchers.Main) {
                if (requeue && !isFinishing && !isDestroyed) {
                    handler.postDelayed(trialWatchdog, TRIAL_WATCHDOG_MS)
                }
            }
        }
    }

    private suspend fun tickTrialWatchdog(license: LicenseManager, periodic: Boolean) {
        try {
            license.refresh()
        } catch (_: Exception) {
            // Refresh failures fall back to the locally known trial state.
        }
        runOnUiThread {
            trialWatchInFlight = false
            trialLastRefreshAtMs = System.currentTimeMillis()
            if (isFinishing || isDestroyed) return@runOnUiThread
            val remaining = if (playTrialClock.isActive) playTrialClock.remainingMs() else license.trialRemainingMs()
            if (remaining <= 0L) license.persistLocked()
            val interrupted = PlayGate.interruptForTrial(this) { interruptPlaybackForTrial() }
            if (interrupted) {
                stopTrialWatchdog()
                return@runOnUiThread
            }
            if (periodic) handler.postDelayed(trialWatchdog, 15_000L)
            else {
                handler.removeCallbacks(trialWatchdog)
                handler.postDelayed(trialWatchdog, 15_000L)
            }
        }
    }

    /**
     * Each direction keeps its own streak. The current streak picks the step, then the streak
     * grows and its reset timer restarts, so quick repeated taps use growing steps. Back taps use
     * the negated step.
     */
    private fun skipTap(forward: Boolean) {
        val stepMs = if (forward) {
            handler.removeCallbacks(resetFwdSkip)
            val s = SkipStreak.stepMs(skipFwdStreak)
            skipFwdStreak++
            handler.postDelayed(resetFwdSkip, SkipStreak.RESET_MS)
            s
        } else {
            handler.removeCallbacks(resetBackSkip)
            val s = SkipStreak.stepMs(skipBackStreak)
            skipBackStreak++
            handler.postDelayed(resetBackSkip, SkipStreak.RESET_MS)
            -s
        }
        updateSkipLabels()
        skipBy(stepMs)
        holdSkipFocus(forward)
    }

    /**
     * Television only. The requests are posted after skipBy's setChrome has queued its own focus
     * posts, so they run later and leave focus on the tapped skip button.
     */
    private fun holdSkipFocus(forward: Boolean) {
        if (!Devices.isTelevision(this)) return
        val id = if (forward) R.id.btnSkipFwd else R.id.btnSkipBack
        val btn = findViewById<View>(id) ?: return
        btn.post { btn.requestFocus() }
        btn.post { btn.requestFocus() }
    }

    private fun isSkipButton(view: View?): Boolean =
        view?.id == R.id.btnSkipBack || view?.id == R.id.btnSkipFwd

    /**
     * Labels show the step the next tap will use. On television the labels are left unchanged.
     */
    private fun updateSkipLabels() {
        if (Devices.isTelevision(this)) return
        val back = findViewById<android.widget.TextView>(R.id.btnSkipBack) ?: return
        val fwd = findViewById<android.widget.TextView>(R.id.btnSkipFwd) ?: return
        back.text = SkipStreak.label(SkipStreak.stepMs(skipBackStreak), forward = false)
        fwd.text = SkipStreak.label(SkipStreak.stepMs(skipFwdStreak), forward = true)
    }

    /**
     * Does nothing for live playback or an unknown duration, and clamps the target to 0..duration.
     * Example: at 5000 ms, a -10000 step seeks to 0.
     */
    private fun skipBy(deltaMs: Long) {
        val p = player ?: return
        if (live) return
        val duration = p.duration
        if (duration <= 0 || duration == C.TIME_UNSET) return
        val next = (p.currentPosition + deltaMs).coerceIn(0, duration)
        p.seekTo(next)
        setChrome(true)
        scheduleHide()
    }

    /**
     * Only the system bars change; the player layout stays the same.
     */
    private fun toggleFullscreen() {
        fullscreen = !fullscreen
        if (fullscreen) hideSystemBars() else showSystemBars()
        scheduleHide()
    }

    /**
     * A locked license never toggles playback; PlayGate handles it through enforceLock. Resuming
     * an ended stream seeks to 0 so it plays again from the start.
     */
    private fun togglePlay() {
        if (application.asBanana().license.isLocked()) {
            enforceLock()
            return
        }
        val p = player ?: return
        p.playWhenReady = !p.playWhenReady
        if (p.playWhenReady && p.playbackState == Player.STATE_ENDED) {
            p.seekTo(0)
        }
        refreshPlayIcon()
        setChrome(true)
        if (p.playWhenReady) scheduleHide()
    }

    /**
     * Live sessions never open the panel. Opening it shows the chrome and cancels auto-hide, and
     * scheduleHide also skips while the panel is visible. On television the sources button stays
     * visible and a dimmer covers the player. Focus moves to the first entry after layout.
     */
    private fun toggleSources() {
        if (live) return
        if (sourcesPanel.visibility == View.VISIBLE) {
            closeSources()
            return
        }
        setChrome(true)
        handler.removeCallbacks(hideRunnable)
        sourcesPanel.visibility = View.VISIBLE
        if (Devices.isTelevision(this)) {
            btnSources.visibility = View.VISIBLE
            findViewById<View>(R.id.chromeDimmer)?.visibility = View.VISIBLE
        } else {
            btnSources.visibility = View.GONE
        }
        sourcesList.post { adapter.focusFirst(sourcesList) }
    }

    /**
     * Hides the panel and dimmer and restarts auto-hide. On television, focus returns to the
     * sources button for non-live sessions.
     */
    private fun closeSources() {
        sourcesPanel.visibility = View.GONE
        findViewById<View>(R.id.chromeDimmer)?.visibility = View.GONE
        if (!live && sources.isNotEmpty() && chromeVisible) {
            btnSources.visibility = View.VISIBLE
        }
        scheduleHide()
        if (Devices.isTelevision(this) && !live) {
            btnSources.post { btnSources.requestFocus() }
        }
    }

    /**
     * Central switch for chrome visibility. On television with the panel closed it also places
     * focus. A focused skip button re-requests focus; otherwise focus moves to play unless a
     * player control already holds it when the posted check runs.
     */
    private fun setChrome(visible: Boolean) {
        chromeVisible = visible
        applyPlayerChrome()
        updateMuteHint()
        if (visible && player?.isPlaying == true) scheduleHide()
        if (Devices.isTelevision(this) && visible && sourcesPanel.visibility != View.VISIBLE) {
            when {
                isSkipButton(currentFocus) -> currentFocus?.post { currentFocus?.requestFocus() }
                !isPlayerControl(currentFocus) -> {
                    btnPlay.post {
                        if (!isSkipButton(currentFocus) && !isPlayerControl(currentFocus)) {
                            btnPlay.requestFocus()
                        }
                    }
                }
            }
        }
    }

    /** Seal off Media3's built-in controls; only the app chrome may receive focus. */
    private fun lockPlayerSurface() {
        playerView.useController = false
        playerView.controllerAutoShow = false
        playerView.isClickable = false
        playerView.isFocusable = false
        playerView.isFocusableInTouchMode = false
        playerView.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /**
     * Identity checks cover views held in fields; id checks cover views found only by id. Used to
     * tell whether focus already sits on the app's chrome.
     */
    private fun isPlayerControl(view: View?): Boolean {
        if (view == null) return false
        if (view === btnPlay || view === btnPlayBar || view === seekBar ||
            view === btnSources || view === statusRetry
        ) return true
        return when (view.id) {
            R.id.btnBack,
            R.id.btnSkipBack,
            R.id.btnSkipFwd,
            R.id.sourcesList,
            R.id.sourcesPanel,
            R.id.sourcesModal,
            R.id.btnSourcesClose,
            R.id.btnCaptions,
            R.id.btnAspect,
            R.id.playerTitle,
            -> true
            else -> false
        }
    }

    /**
     * Cancels the pending hide first, so each call restarts the HIDE_MS countdown. Nothing is
     * posted while paused or while the panel is open.
     */
    private fun scheduleHide() {
        handler.removeCallbacks(hideRunnable)
        if (sourcesPanel.visibility != View.VISIBLE && player?.isPlaying == true) {
            handler.postDelayed(hideRunnable, HIDE_MS)
        }
    }

    /**
     * The seek bar is set in thousandths of the duration. Example: 90000 of 3600000 ms gives
     * progress 25 and "1:30 / 1:00:00". Live or unknown durations show the live badge with a full,
     * disabled bar.
     */
    private fun updateProgress() {
        val p = player ?: return
        val position = p.currentPosition.coerceAtLeast(0)
        val duration = p.duration
        if (!live && duration > 0 && duration != C.TIME_UNSET) {
            seekBar.isEnabled = true
            seekBar.progress = (position * 1000 / duration).toInt()
            timeText.text = "${formatTime(position)} / ${formatTime(duration)}"
        } else {
            timeText.text = getString(R.string.live_badge)
            seekBar.isEnabled = false
            seekBar.progress = 1000
        }
        // While playing, the lock is checked every 400 ms.
        if (p.isPlaying) enforceLock()
        updateMuteHint()
    }

    /**
     * The hint shows only when the music stream volume is 0 and the chrome is visible.
     */
    private fun updateMuteHint() {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        val muted = am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
        volumeHint?.visibility = if (!muted || !chromeVisible) View.GONE else View.VISIBLE
    }

    /**
     * Can be called from any thread because the work runs through runOnUiThread. Each call with a
     * spinner adds one full turn over 1.1 s and hides the center controls.
     */
    fun showStatus(text: String, progress: Boolean, retry: Boolean = false) {
        runOnUiThread {
            statusBox.visibility = View.VISIBLE
            statusText.text = text
            statusText.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
            statusProgress.visibility = if (progress) View.VISIBLE else View.GONE
            if (progress) {
                statusProgress.animate().rotationBy(360f).setDuration(1100).start()
            }
            statusRetry.visibility = if (retry) View.VISIBLE else View.GONE
            if (progress) centerControls?.visibility = View.GONE
        }
    }

    /**
     * Touches views directly, so unlike showStatus it must run on the main thread. Center controls
     * come back only while the chrome is visible on non-television devices.
     */
    private fun hideStatus() {
        statusBox.visibility = View.GONE
        statusRetry.visibility = View.GONE
        if (chromeVisible && !Devices.isTelevision(this)) {
            centerControls?.visibility = View.VISIBLE
        }
    }

    /**
     * API 30 and later use the insets controller, with bars that return briefly on swipe. Older
     * versions use the deprecated immersive-sticky flags.
     */
    private fun hideSystemBars() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.let { ctrl ->
                ctrl.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                ctrl.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    private fun showSystemBars() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * Stops the tick first so updateProgress never reads a released player, and detaches the view
     * before release.
     */
    private fun releasePlayer() {
        handler.removeCallbacks(tickRunnable)
        playerView.player = null
        player?.stop()
        player?.release()
        player = null
    }

    /**
     * Tears down both playback paths, the WebView page and ExoPlayer.
     */
    private fun stopPlayback() {
        player?.playWhenReady = false
        player?.pause()
        player?.stop()
        hideGuest()
        releasePlayer()
    }

    private fun exitPlayer() {
        stopPlayback()
        finish()
    }

    /**
     * Order of checks: an open panel closes, the back button exits, television with visible chrome
     * hides it, fullscreen is left, and otherwise the activity exits. On television with the
     * chrome shown, the first Back hides the controls and the second exits.
     */
    private fun handleBack(fromBackButton: Boolean = false) {
        when {
            sourcesPanel.visibility == View.VISIBLE -> closeSources()
            fromBackButton -> exitPlayer()
            Devices.isTelevision(this) && chromeVisible -> {
                setChrome(false)
            }
            fullscreen -> {
                fullscreen = false
                showSystemBars()
            }
            else -> exitPlayer()
        }
    }

    /**
     * Television only, and key-down only. While the chrome is hidden, the first D-pad, confirm or
     * play/pause press only reveals the controls, so the press is not lost on an invisible
     * control.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!Devices.isTelevision(this)) return super.dispatchKeyEvent(event)
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)

        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                val handled = super.dispatchKeyEvent(event)
                // Posted so the hint is checked after the key has been handled.
                handler.post { updateMuteHint() }
                return handled
            }
            // Returning true consumes the key; only the chrome and the hint are refreshed.
            KeyEvent.KEYCODE_MUTE, KeyEvent.KEYCODE_VOLUME_MUTE -> {
                setChrome(true)
                updateMuteHint()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (!chromeVisible) {
                    setChrome(true)
                    btnPlay.requestFocus()
                    return true
                }
                togglePlay()
                return true
            }
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                handleBack()
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (sourcesPanel.visibility == View.VISIBLE) return super.dispatchKeyEvent(event)
                if (!chromeVisible) {
                    setChrome(true)
                    btnPlay.requestFocus()
                    return true
                }
                return super.dispatchKeyEvent(event)
            }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (sourcesPanel.visibility == View.VISIBLE) return super.dispatchKeyEvent(event)
                if (!chromeVisible) {
                    setChrome(true)
                    seekBar.requestFocus()
                    return true
                }
                // With the seek bar focused, left and right jump ±10 s through skipBy instead of
                // moving the bar's thumb.
                if (currentFocus === seekBar) {
                    skipBy(if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 10_000 else -10_000)
                    return true
                }
                return super.dispatchKeyEvent(event)
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            -> {
                // Confirm on the back button exits. While the chrome is hidden it is revealed
                // first. On the seek bar the key is swallowed, and on any other app control it
                // goes to that control. Otherwise playback toggles and focus moves to play.
                if (sourcesPanel.visibility == View.VISIBLE) return super.dispatchKeyEvent(event)
                if (currentFocus === btnBack || currentFocus?.id == R.id.btnBack) {
                    handleBack(fromBackButton = true)
                    return true
                }
                if (!chromeVisible) {
                    setChrome(true)
                    btnPlay.requestFocus()
                    return true
                }
                if (currentFocus === seekBar) return true
                if (isPlayerControl(currentFocus)) return super.dispatchKeyEvent(event)
                togglePlay()
                btnPlay.requestFocus()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Non-television only, since television keys are handled in dispatchKeyEvent. Confirm on a
     * Button, a SeekBar or either play button goes to that view. Elsewhere it shows the chrome and
     * toggles playback.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (Devices.isTelevision(this)) return super.onKeyDown(keyCode, event)
        return when (keyCode) {
            KeyEvent.KEYCODE_MUTE, KeyEvent.KEYCODE_VOLUME_MUTE -> {
                setChrome(true)
                updateMuteHint()
                true
            }
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                val handled = super.onKeyDown(keyCode, event)
                handler.post { updateMuteHint() }
                handled
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (currentFocus is Button || currentFocus is SeekBar) return super.onKeyDown(keyCode, event)
                if (currentFocus === btnPlay || currentFocus === btnPlayBar) return super.onKeyDown(keyCode, event)
                setChrome(true)
                togglePlay()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Saves the trial time before pausing. The player is paused, not released, so it is still
     * there when the activity comes back.
     */
    override fun onStop() {
        stopTrialWatchdog()
        super.onStop()
        player?.pause()
    }

    /**
     * The isInitialized check covers the live redirect, where onCreate returned before bindViews.
     */
    override fun onDestroy() {
        stopTrialWatchdog()
        PlayGate.endSession(this, lifecycleScope)
        if (::playerView.isInitialized) {
            stopPlayback()
            guestWeb.destroy()
        }
        super.onDestroy()
    }

    /** Exposed to the guest page as "IxvoLor". */
    private inner class GuestBridge {
        /**
         * JavascriptInterface methods are called on a WebView background thread, not the main
         * thread.
         */
        @JavascriptInterface
        fun isLocked(): Boolean = application.asBanana().license.isLocked()

        /**
         * Hops to the main thread before the lock check, since PlayGate and pauseLocked work with
         * views and the player.
         */
        @JavascriptInterface
        fun onMediaStartedPlaying() {
            runOnUiThread { enforceLock() }
        }
    }

    companion object {
        const val EXTRA_LIVE_FLAG = "live_flag"
        const val EXTRA_MODE = "mode"
        const val EXTRA_URL = "url"
        const val EXTRA_LIVE = "live"
        const val EXTRA_SOURCES = "sources"

        const val MODE_HLS = "hls"
        const val MODE_ITEM = "item"
        const val MODE_LIVE = "live"
        const val MODE_URL = "url"
        const val MODE_SOURCES = "sources"
        const val EXTRA_ITEM = "item"
        const val EXTRA_PAGE = "page"
        const val EXTRA_TITLE = "title"
        const val EXTRA_PREFERRED = "preferred"
        const val EXTRA_NATIVE_HLS = "native_hls"
        /**
         * Delay before the chrome auto-hides during playback.
         */
        const val HIDE_MS = 4200L
        const val OVERLAY_VERSION = 28
        private const val STREAM_LOG = "BananaStream"
        private const val STREAM_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        private const val PLAYER_UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 IxvoLor/2.1.0"
        /**
         * Period of the trial watchdog tick.
         */
        const val TRIAL_WATCHDOG_MS = 15_000L
        /**
         * Minimum gap between server refreshes of the trial expiry.
         */
        const val TRIAL_REFRESH_MS = 75_000L
        /** Upper bound for the one-shot expiry timer; the watchdog still ticks every 15s. */
        const val TRIAL_ONESHOT_MAX_MS = 600_000L

        /**
         * Plain URL mode; playSource decides whether to play it directly or resolve it.
         */
        fun startUrl(context: Context, url: String) {
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
                    .putExtra(EXTRA_MODE, MODE_URL)
                    .putExtra(EXTRA_URL, url),
            )
        }

        /**
         * Plain HLS that is not a hoster URL goes to LivePlayerActivity when there is no page, the
         * page is an open live channel, or the page needs no hoster referer. Otherwise this
         * activity plays it as non-live native HLS. The page is passed only when it needs a hoster
         * referer, so streamHeaders can add Referer and Origin.
         */
        fun startHls(context: Context, url: String, pageUrl: String? = null, title: String? = null) {
            if (HosterPolicy.isHls(url) &&
                !HosterPolicy.isHosterUrl(url) &&
                (pageUrl.isNullOrBlank() ||
                    HosterPolicy.isLiveChannelOpen(pageUrl) ||
                    !HosterPolicy.needsHosterReferer(pageUrl))
            ) {
                LivePlayerActivity.startHls(context, url, title)
                return
            }
            val page = pageUrl?.takeIf { HosterPolicy.needsHosterReferer(it) }
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
                    .putExtra(EXTRA_MODE, MODE_HLS)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_NATIVE_HLS, true)
                    .putExtra(EXTRA_LIVE_FLAG, false)
                    .putExtra(EXTRA_TITLE, title.orEmpty())
                    .apply { page?.let { putExtra(EXTRA_PAGE, it) } },
            )
        }

        /**
         * Like the fallback path of startHls, but it always plays here and never passes a page.
         */
        fun startFilmHls(context: Context, url: String, title: String? = null) {
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
                    .putExtra(EXTRA_MODE, MODE_HLS)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_NATIVE_HLS, true)
                    .putExtra(EXTRA_LIVE_FLAG, false)
                    .putExtra(EXTRA_TITLE, title.orEmpty()),
            )
        }

        fun startItem(context: Context, itemId: String) {
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
                    .putExtra(EXTRA_MODE, MODE_ITEM)
                    .putExtra(EXTRA_ITEM, itemId),
            )
        }

        fun startLive(context: Context, channelId: String) {
            LivePlayerActivity.startChannel(context, channelId)
        }

        /**
         * Sources travel in the intent as a JSON string. preferred may be null, in which case the
         * first source plays.
         */
        fun startSources(context: Context, sources: List<CatalogSource>, preferred: String?) {
            context.startActivity(
                Intent(context, PlayerActivity::class.java)
                    .putExtra(EXTRA_MODE, MODE_SOURCES)
                    .putExtra(EXTRA_SOURCES, packSources(sources))
                    .putExtra(EXTRA_PREFERRED, preferred),
            )
        }

        /**
         * Builds an array of {url, name} objects in list order.
         */
        private fun packSources(sources: List<CatalogSource>): String {
            val array = JSONArray()
            sources.forEach { source ->
                array.put(JSONObject().put("url", source.url).put("name", source.name))
            }
            return array.toString()
        }

        /**
         * Entries that are not objects are skipped. A missing url becomes an empty string, and a
         * blank name becomes "Quelle". Malformed JSON throws JSONException, which the catch in
         * startFromIntent handles.
         */
        private fun unpackSources(json: String): List<CatalogSource> {
            if (json.isBlank()) return emptyList()
            val array = JSONArray(json)
            val out = mutableListOf<CatalogSource>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                out.add(CatalogSource(obj.optString("url"), obj.optString("name").ifBlank { "Quelle" }))
            }
            return out
        }

        /**
         * Hours appear only when nonzero. Example: 3725000 ms is 3725 s and gives "1:02:05"; 65000
         * ms gives "1:05".
         */
        private fun formatTime(ms: Long): String {
            val total = (ms / 1000).toInt()
            val h = total / 3600
            val m = (total % 3600) / 60
            val s = total % 60
            return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
        }
    }
}
