/*
 * Plays a live channel or HLS address behind the licence gate. start shows a loading status and
 * asks PlayGate for permission. play resolves the feed and lets playLiveFeed obtain players
 * through ensurePlayer. The player listener drives the status box, the diagnostic line, the
 * licence re-checks while playing, and a single fallback retry. player, mode, hlsUrl, sawFrame and
 * errorLabel are shared between these callbacks on the main thread, and every path out of playback
 * goes through releasePlayer.
 */
package app.ixvolor.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.ixvolor.R
import app.ixvolor.catalog.CatalogController
import app.ixvolor.databinding.ActivityLivePlayerBinding
import app.ixvolor.license.PlayGate
import app.ixvolor.live.LiveApi
import app.ixvolor.live.LiveExoFactory
import app.ixvolor.live.LiveHeaders
import app.ixvolor.live.PlayMode
import app.ixvolor.live.isForbiddenOrBadHttp
import app.ixvolor.live.playLiveFeed

/**
 * Live TV: a channel (through its play page) or a live HLS address, played over the shared
 * clients; a 403-like failure retries once with the add-on user agent.
 */
class LivePlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLivePlayerBinding
    private val api = LiveApi()
    private val handler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    /**
     * This is the client mode the current player was built with, reset to NAKED on every play, so
     * each start allows one fallback retry.
     */
    private var mode = PlayMode.NAKED
    /**
     * Filled by playLiveFeed's onHls callback. While it is blank, a 403-like error fails at once
     * instead of retrying.
     */
    private var hlsUrl = ""
    /**
     * Set once the first frame renders and cleared on each play; the verdict text reads it.
     */
    private var sawFrame = false
    private var errorLabel = ""

    /** While playing, the licence is checked again every [ENFORCE_MS]. */
    private val enforceRunnable = object : Runnable {
        override fun run() {
            // The chain stops as soon as playback stops; onIsPlayingChanged starts a fresh one
            // when playback resumes.
            if (player?.isPlaying != true) return
            // It reposts itself only while the licence still allows play. For example, 45 s of
            // playback is checked at 0, 15, 30 and 45 s, and the first check that pauses the
            // player ends the chain.
            if (!enforceLock()) handler.postDelayed(this, ENFORCE_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLivePlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // With no title extra, the channel id, or an empty string, is shown instead.
        binding.liveTitle.text = intent.getStringExtra(EXTRA_TITLE)
            ?: intent.getStringExtra(EXTRA_CHANNEL).orEmpty()
        binding.btnLiveBack.setOnClickListener { leave() }
        // Retry goes through start again, so it passes the play gate again.
        binding.statusRetry.setOnClickListener { start() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = leave()
        })
        start()
    }

    /** Every start goes through the play gate. */
    private fun start() {
        showStatus(getString(R.string.live_loading), progress = true)
        PlayGate.requestPlay(
            activity = this,
            scope = lifecycleScope,
            onAllowed = { play() },
            onDenied = {
                releasePlayer()
                hideStatus()
            },
        )
    }

    private fun play() {
        val channel = intent.getStringExtra(EXTRA_CHANNEL).orEmpty()
        // A channel id takes precedence over a URL and is turned into its play page address.
        val feed = if (channel.isNotBlank()) LiveHeaders.playPageUrl(channel) else intent.getStringExtra(EXTRA_URL).orEmpty()
        mode = PlayMode.NAKED
        sawFrame = false
        errorLabel = ""
        // playLiveFeed gets players only through ensurePlayer, reports progress to the diagnostic
        // line, reports failures through fail, and delivers the resolved HLS address to hlsUrl.
        lifecycleScope.playLiveFeed(
            api = api,
            itemUrl = feed,
            ensurePlayer = { ensurePlayer(it) },
            onStatus = { showDiag(it) },
            onError = { fail(it) },
            onHls = { hlsUrl = it },
        )
    }

    private fun ensurePlayer(wanted: PlayMode): ExoPlayer {
        // An existing player is reused only when it was built for the wanted mode.
        player?.takeIf { mode == wanted }?.let { return it }
        // Any old player, and its pending licence check, is released first, so at most one
        // ExoPlayer exists at a time.
        releasePlayer()
        mode = wanted
        return LiveExoFactory.create(this, wanted).also { p ->
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) hideStatus()
                    // The verdict is refreshed on every state change, including buffering and
                    // ended.
                    showVerdict()
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // Any pending check is cancelled first, so at most one is ever queued.
                    handler.removeCallbacks(enforceRunnable)
                    // A check runs as soon as playback starts, and the next is queued only if that
                    // check let playback continue.
                    if (isPlaying && !enforceLock()) handler.postDelayed(enforceRunnable, ENFORCE_MS)
                }

                override fun onRenderedFirstFrame() {
                    sawFrame = true
                    showVerdict()
                }

                override fun onPlayerError(error: PlaybackException) {
                    errorLabel = LiveDiag.classifyError(error.errorCodeName, error.message.orEmpty())
                    showVerdict()
                    // One retry with the add-on user agent after a 403-like answer.
                    if (isForbiddenOrBadHttp(error) && mode == PlayMode.NAKED && hlsUrl.isNotBlank()) {
                        errorLabel = ""
                        showDiag("HlsMediaSource · ADDON_UA_FALLBACK · trust-all")
                        // This releases the player that raised the error and builds a
                        // fallback-mode one that reloads the stored HLS address.
                        ensurePlayer(PlayMode.ADDON_UA_FALLBACK).apply {
                            setMediaSource(LiveExoFactory.hlsMediaSource(hlsUrl, PlayMode.ADDON_UA_FALLBACK))
                            prepare()
                            play()
                        }
                        return
                    }
                    fail(errorLabel)
                }
            })
            // The new player is attached to the view before it becomes the current player.
            binding.liveExo.player = p
            player = p
        }
    }

    /** Pauses playback when the licence no longer allows it; true when it did. */
    private fun enforceLock(): Boolean = PlayGate.enforceWhilePlaying(this) { player?.pause() }

    private fun showVerdict() {
        val p = player ?: return
        // Any state other than READY, BUFFERING or ENDED, including STATE_IDLE, is labelled IDLE.
        val state = when (p.playbackState) {
            Player.STATE_READY -> "READY"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_ENDED -> "ENDED"
            else -> "IDLE"
        }
        // The verdict is built from the state label, buffered duration, first-frame flag and error
        // label; a blank verdict leaves the last diagnostic text in place.
        LiveDiag.verdict(state, p.totalBufferedDuration, sawFrame, errorLabel)
            .takeIf { it.isNotBlank() }?.let { showDiag(it) }
    }

    private fun showDiag(text: String) {
        binding.liveDiag.text = text
        binding.liveDiag.visibility = View.VISIBLE
    }

    private fun fail(message: String) {
        showDiag(message)
        // Failures keep the diagnostic text and add a status box with a retry button and no
        // spinner.
        showStatus(getString(R.string.error_playback), progress = false, retry = true)
    }

    private fun showStatus(text: String, progress: Boolean, retry: Boolean = false) {
        binding.statusBox.visibility = View.VISIBLE
        binding.statusText.text = text
        binding.statusProgress.visibility = if (progress) View.VISIBLE else View.GONE
        binding.statusRetry.visibility = if (retry) View.VISIBLE else View.GONE
    }

    private fun hideStatus() {
        binding.statusBox.visibility = View.GONE
    }

    private fun releasePlayer() {
        // The pending licence check is removed before release, so none runs after the player is
        // gone.
        handler.removeCallbacks(enforceRunnable)
        // The view is detached before release, so it never holds a released player.
        binding.liveExo.player = null
        player?.release()
        player = null
    }

    /** Back to the catalogue, which returns to its live list. */
    private fun leave() {
        // This static flag is what makes the catalogue reopen its live list on return.
        CatalogController.pendingReturnToLiveTab = true
        finish()
    }

    override fun onStop() {
        super.onStop()
        // On stop the player is paused but kept, so the same player is still there on return.
        player?.pause()
    }

    override fun onDestroy() {
        releasePlayer()
        // The gate session ends only on destroy, after the player is released.
        PlayGate.endSession(this, lifecycleScope)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_CHANNEL = "channel"
        private const val EXTRA_TITLE = "title"
        /**
         * Interval between licence checks while playing, in milliseconds.
         */
        private const val ENFORCE_MS = 15_000L

        /**
         * Opens the player on a direct live HLS address; the title may be null.
         */
        fun startHls(context: Context, url: String, title: String? = null) {
            context.startActivity(
                Intent(context, LivePlayerActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title),
            )
        }

        /**
         * Opens the player on a channel id, which is resolved through its play page.
         */
        fun startChannel(context: Context, channelId: String, title: String? = null) {
            context.startActivity(
                Intent(context, LivePlayerActivity::class.java)
                    .putExtra(EXTRA_CHANNEL, channelId)
                    .putExtra(EXTRA_TITLE, title),
            )
        }
    }
}
