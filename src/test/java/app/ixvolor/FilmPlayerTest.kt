/*
 * Drives PlayerActivity through each of its start helpers (catalogue item, hoster page, list of
 * sources, film playlist) against the stub servers, and also checks its transport controls, its
 * trial watchdog and its fallback to the guest WebView. Each test goes through start(), which
 * fires a helper from a plain activity, takes the intent Robolectric recorded and builds the
 * player from it through AppHost. playing() then idles until ExoPlayer holds the expected URL and
 * the stub has served that playlist and one of its segments. Assertions read StubServers.log(),
 * the requests served so far, to prove which lookups ran and which were skipped.
 */
package app.ixvolor

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.ixvolor.catalog.CatalogHost
import app.ixvolor.player.PlayerActivity
import app.ixvolor.resolve.CatalogSource
import app.ixvolor.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The film player and its trial watchdog, each way in started as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class FilmPlayerTest {

    /**
     * Every test reads StubServers.log() to see which requests the player made, so the stub
     * servers come from this shared rule.
     */
    @get:Rule val stubs = StubServers.rule

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The same film reached three ways: this hoster page, the alternative page in alt603, and the
     * playlist in film, where resolving page603 ends.
     */
    private val page603 = "https://vidoza.net/embed-m603.html"
    private val alt603 = "https://playmogo.com/e/m603"
    private val film = "https://vidoza.net/hls/m603/index.m3u8"

    @Test
    fun itemResolvesItsSourcesPlaysTheBestAndSwitchesSource() {
        // An item id holds no address, so the player must first look up the item's sources and
        // resolve one before anything plays.
        val player = start { PlayerActivity.startItem(it, "movie.603") }
        playing(player, film)
        // Host and path are joined so the counts below can tell the stub hosts apart.
        val paths = StubServers.log().map { it.host + it.path }
        // The source list is fetched once, even though resolving takes two rounds.
        assertEquals(1, paths.count { it.endsWith("/mediaurl-source.json") })
        // Round 1 asks for the page, round 2 answers the fetch task with its text.
        assertEquals(2, paths.count { it.endsWith("/mediaurl-resolve.json") })
        // The hoster page itself is requested from its own host.
        assertTrue("vidoza.net/embed-m603.html" in paths)

        player.findViewById<View>(R.id.btnSources).performClick()
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.sourcesPanel).visibility)
        val list = player.findViewById<RecyclerView>(R.id.sourcesList)
        // Idles so the adapter's rows are bound and laid out before childCount is read.
        AppHost.idle()
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // The rows are ordered best quality first, 1080p before 720p, and the playing source is
        // the one on top.
        assertEquals(listOf("Vidoza · 1080p", "Playmogo · 720p"), rows.map { it.findViewById<TextView>(R.id.sourceName).text.toString() })
        // Only the row of the source now playing is selected.
        assertEquals(listOf(true, false), rows.map { it.isSelected })

        // Picking the other row closes the panel and resolves that source from its own page,
        // /e/m603, before it plays.
        rows[1].performClick()
        assertEquals(View.GONE, player.findViewById<View>(R.id.sourcesPanel).visibility)
        playing(player, "https://playmogo.com/hls/m603/index.m3u8")
        assertTrue(StubServers.log().any { it.host == "playmogo.com" && it.path == "/e/m603" })
    }

    @Test
    fun hosterPagePlays() {
        val player = start { PlayerActivity.startUrl(it, page603) }
        playing(player, film)
    }

    @Test
    fun pageSourceListPlaysThePreferredSource() {
        val sources = listOf(CatalogSource(page603, "Vidoza"), CatalogSource(alt603, "Playmogo"))
        val player = start { PlayerActivity.startSources(it, sources, alt603) }
        playing(player, "https://playmogo.com/hls/m603/index.m3u8")
        assertTrue(StubServers.log().none { it.host == "vidoza.net" })
    }

    @Test
    fun filmPlaylistPlaysWithoutResolving() {
        // A playlist address is handed straight to ExoPlayer, so no /mediaurl- lookup may appear
        // in the log.
        val player = start { PlayerActivity.startFilmHls(it, film) }
        playing(player, film)
        assertTrue(StubServers.log().none { it.path.startsWith("/mediaurl-") })
    }

    @Test
    fun skipSeekPlayPauseAndBackWorkOnALoadedStream() {
        val player = start { PlayerActivity.startFilmHls(it, film) }
        val exo = playing(player, film)
        // The duration only becomes positive once the playlist is loaded, and the skips below are
        // clamped to it.
        AppHost.idleUntil { exo.duration > 0 }
        val fwd = player.findViewById<TextView>(R.id.btnSkipFwd)
        // Each tap seeks and then relabels the button with the next, larger step: +10 becomes +20,
        // then +40, then +5:00, which is the largest and stays.
        val labels = (1..4).map { fwd.performClick(); fwd.text.toString() }
        assertEquals(listOf("+20", "+40", "+5:00", "+5:00"), labels)
        // Together the taps run past the end of the stream, and the seek is clamped to within a
        // millisecond of its duration.
        assertTrue(exo.currentPosition >= exo.duration - 1)
        // After 1.3 s without a tap, the step falls back to the first one, +10.
        AppHost.idle(1_300)
        assertEquals("+10", fwd.text.toString())

        val seekBar = player.findViewById<SeekBar>(R.id.seekBar)
        // Setting progress does not seek by itself; only the listener's stop-tracking call does. A
        // value of 500 lands on exactly half the duration.
        seekBar.progress = 500
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(exo.duration / 2, exo.currentPosition)
        // Skipping back from half way lands at 0 rather than below it.
        player.findViewById<View>(R.id.btnSkipBack).performClick()
        assertEquals(0L, exo.currentPosition)

        val play = player.findViewById<View>(R.id.btnPlay)
        // Play toggles playWhenReady, and the button's description switches to the pause text
        // while playing.
        play.performClick()
        assertTrue(exo.playWhenReady)
        assertEquals(player.getString(R.string.pause), play.contentDescription)
        play.performClick()
        assertFalse(exo.playWhenReady)

        // Back finishes the activity and detaches the player from its view.
        player.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(player.isFinishing)
        assertNull(player.findViewById<PlayerView>(R.id.playerView).player)
    }

    @Test
    fun trialCountsOnlyWhilePlayingAndAtZeroStopsPlaybackWithThePaywall() {
        val license = app.asBanana().license
        // Ten seconds of trial are saved before the player starts, so the watchdog counts down
        // from that.
        license.persistPlayRemainingMs(10_000)
        val player = start { PlayerActivity.startFilmHls(it, film) }
        val exo = playing(player, film)
        // A phone start waits paused for the user: once the watchdog has seen it paused, time
        // passes and none of it counts.
        AppHost.idle(PlayerActivity.TRIAL_WATCHDOG_MS)
        // The first watchdog pass has already saved the remainder, somewhere between 1 and 10,000
        // ms.
        val paused = saved()
        assertTrue(paused in 1..10_000)
        // Wall-clock time really passes here, so any counting while paused would show in the next
        // save.
        Thread.sleep(1_000)
        AppHost.idle(PlayerActivity.TRIAL_WATCHDOG_MS)
        assertEquals(paused, saved())

        // The next playing tick asks the licence server (its 75 s throttle made due); it refuses,
        // reports no expiry, and the local clock goes on.
        val asked = StubServers.log().count { it.path == "/api/usage" }
        player.trialLastRefreshAtMs = 0L
        player.findViewById<View>(R.id.btnPlay).performClick()
        // Waits for both the new usage request and the in-flight flag to clear, so the refusal has
        // been fully handled before the lock is checked.
        AppHost.idleUntil { StubServers.log().count { it.path == "/api/usage" } > asked && !player.trialWatchInFlight }
        assertFalse(license.isLocked())

        // The rest of the ten seconds runs out while playing, and the paywall dialog appears.
        AppHost.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.paywallEmail) != null)
        // At zero the remainder is saved as 0, and playback is stopped and emptied rather than
        // just paused.
        assertEquals(0L, saved())
        assertEquals(Player.STATE_IDLE, exo.playbackState)
        assertEquals(0, exo.mediaItemCount)
        assertFalse(exo.playWhenReady)
    }

    @Test
    fun sourceThatDoesNotResolveOpensInTheGuestButACatalogueAddressDoesNot() {
        // This item's only source does not resolve, so its page opens in the guest WebView and the
        // player view is hidden.
        val player = start { PlayerActivity.startItem(it, "movie.550") }
        val guest = player.findViewById<WebView>(R.id.guestWeb)
        AppHost.idleUntil { guest.visibility == View.VISIBLE }
        assertEquals("https://playmogo.com/e/m550", shadowOf(guest).lastLoadedUrl)
        assertEquals(View.GONE, player.findViewById<View>(R.id.playerView).visibility)

        // A catalogue address given as a page gets no guest fallback; the player shows the resolve
        // error and its retry button instead.
        val site = start { PlayerActivity.startUrl(it, CatalogHost.origin() + "/watch/603") }
        AppHost.idleUntil { site.findViewById<View>(R.id.statusRetry).visibility == View.VISIBLE }
        assertEquals(site.getString(R.string.error_resolve), site.findViewById<TextView>(R.id.statusText).text.toString())
        assertEquals(View.GONE, site.findViewById<View>(R.id.guestWeb).visibility)
    }

    /** The trial remainder the licence has saved. */
    private fun saved() = app.getSharedPreferences("banana.license", 0).getLong("trialRemainingMs", -1)

    /** Starts the player through [how] from a screen, as the app does, and builds it. */
    private fun start(how: (Context) -> Unit): PlayerActivity {
        // A set-up plain activity to start from, so the helper's intent is only recorded as
        // nextStartedActivity and not run.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        how(screen)
        // The cast fails if the helper started some activity other than the player.
        return AppHost.start(shadowOf(screen).nextStartedActivity) as PlayerActivity
    }

    /** Waits until ExoPlayer prepares [url] and the stand-in served its playlist and a segment. */
    private fun playing(activity: PlayerActivity, url: String): Player {
        val view = activity.findViewById<PlayerView>(R.id.playerView)
        val host = url.substringAfter("://").substringBefore('/')
        val dir = url.substringAfter(host).substringBeforeLast('/')
        AppHost.idleUntil {
            // Both conditions must hold: the right item is loaded, and a segment from that folder
            // was served with status 200.
            view.player?.currentMediaItem?.localConfiguration?.uri.toString() == url &&
                StubServers.log().any { it.host == host && it.path.startsWith("$dir/") && it.path.endsWith(".ts") && it.status == 200 }
        }
        // The playlist itself was also served with status 200.
        assertTrue(StubServers.log().any { it.host == host && it.path == url.substringAfter(host) && it.status == 200 })
        val player = view.player!!
        AppHost.idleUntil { player.playbackState == Player.STATE_READY }
        // Once the player is READY, the loading and error box is gone.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.statusBox).visibility)
        return player
    }
}
