/*
 * Starts LivePlayerActivity through startChannel and startHls, from a plain screen or from the
 * catalogue, and checks against the stub servers which catalogue pages, play pages and stream
 * files were fetched. open() fires the start helper, checks that the recorded intent resolves to a
 * declared activity, builds the player from it and keeps its controller in started. close() tears
 * every kept controller down after each test. assertPlays() waits for READY with a segment served,
 * then compares the stream URI, the title and the diagnostic text.
 */
package app.ixvolor

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import app.ixvolor.catalog.CatalogActivity
import app.ixvolor.catalog.CatalogHost
import app.ixvolor.catalog.SavedSources
import app.ixvolor.live.LiveHeaders
import app.ixvolor.player.LiveDiag
import app.ixvolor.player.LivePlayerActivity
import app.ixvolor.stubs.CatalogStub
import app.ixvolor.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The live player, started through its own entry points from a screen of the app. */
@RunWith(RobolectricTestRunner::class)
class LivePlayerTest {

    @get:Rule val stubs = StubServers.rule

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every controller a test builds, in start order, so close() can destroy them.
     */
    private val started = ArrayList<ActivityController<out Activity>>()

    /** Destroys what the test started, so no player goes on loading into the next test's log. */
    @After
    fun close() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // Reversed, so the player goes down before the screen it was started from.
        started.reversed().forEach { it.pause().stop().destroy() }
    }

    @Test
    fun liveChannelIsFoundOnTheSecondCataloguePage() {
        // findLiveChannel is a suspending call, so runBlocking runs it to the end. Finding "sport"
        // takes two catalogue requests, one for each page.
        val channel = runBlocking { app.asBanana().media.findLiveChannel("sport") }
        assertEquals(CatalogStub.liveUrl("sport"), channel.url)
        assertEquals(2, StubServers.log().count { it.path == "/mediaurl-catalog.json" })
    }

    @Test
    fun channelPlaysThroughItsPlayPage() {
        val live = open { LivePlayerActivity.startChannel(it, "nord", "Nord") }
        assertPlays(live, "nord", "Nord")
        // A channel start fetches that channel's play page from the catalogue host.
        assertTrue(StubServers.log().any { it.host == "catalog" && it.path.endsWith("/play/nord") })
    }

    @Test
    fun liveHlsAddressPlaysDirectly() {
        val live = open { LivePlayerActivity.startHls(it, CatalogStub.liveUrl("kultur"), "Kultur") }
        assertPlays(live, "kultur", "Kultur")
        // A stream address plays without asking the catalogue at all.
        assertTrue(StubServers.log().none { it.host == "catalog" })
    }

    @Test
    fun refusedStreamPlaysThroughTheAddOnFallback() {
        val live = open { LivePlayerActivity.startChannel(it, "sport", "Sport") }
        assertPlays(live, "sport", "Sport")
        val media = StubServers.log().filter { it.host == CatalogStub.TV }
        // The log is in request order: the first stream request, made without API_UA, is refused
        // with 403.
        assertEquals(403, media.first().status)
        assertTrue(media.first().userAgent != LiveHeaders.API_UA)
        // After the refusal, every successful stream request carries API_UA.
        assertTrue(media.filter { it.status == 200 }.all { it.userAgent == LiveHeaders.API_UA })
    }

    @Test
    fun usedUpTrialShowsThePaywallAndRequestsNothing() {
        // Saving a zero remainder means the trial is used up before the player even starts.
        app.asBanana().license.persistPlayRemainingMs(0)
        val live = open { LivePlayerActivity.startChannel(it, "nord", "Nord") }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog?.isShowing == true && dialog.findViewById<View>(R.id.paywallEmail) != null)
        // Even after a second of idling, no player is attached and neither the catalogue nor the
        // stream host was asked for anything.
        AppHost.idle(1_000)
        assertNull(live.findViewById<PlayerView>(R.id.liveExo).player)
        assertTrue(StubServers.log().none { it.host == "catalog" || it.host == CatalogStub.TV })
    }

    @Test
    fun backFinishesAndTheCatalogueShowsTheLiveList() {
        // The catalogue origin is saved as the start address before CatalogActivity is built.
        SavedSources.setStart(app, CatalogHost.origin())
        val catalog = Robolectric.buildActivity(CatalogActivity::class.java).setup().also { started += it }
        val web = shadowOf(catalog.get().findViewById<WebView>(R.id.catalogWeb))
        // Paused as when the player covers it; the resume below is the return to it.
        catalog.pause()
        val live = open(catalog.get()) { LivePlayerActivity.startChannel(it, "nord", "Nord") }
        live.onBackPressedDispatcher.onBackPressed()
        assertTrue(live.isFinishing)
        catalog.resume()
        // On its return, the catalogue loads its live list with lang=en.
        assertEquals("${CatalogHost.origin()}/live?lang=en", web.lastLoadedUrl)
    }

    /** Lets [start] start the live player from the screen [from]; runs it as Android would. */
    private fun open(from: Activity = screen(), start: (Context) -> Unit): LivePlayerActivity {
        start(from)
        val intent = shadowOf(from).nextStartedActivity
        // resolveActivity returns null for an activity the manifest does not declare, which fails
        // here with that message.
        assertNotNull("registered in the manifest", app.packageManager.resolveActivity(intent, 0))
        // setup() runs the player through create, start and resume with the captured intent.
        return Robolectric.buildActivity(LivePlayerActivity::class.java, intent).setup().also { started += it }.get()
    }

    /** A screen to start from (the app's callers all start it from an activity). */
    private fun screen(): Activity = Robolectric.buildActivity(Activity::class.java).setup().also { started += it }.get()

    /** ExoPlayer prepared [channel]'s stand-in stream (playlist and segments fetched); title and verdict show. */
    private fun assertPlays(live: Activity, channel: String, title: String) {
        val view = live.findViewById<PlayerView>(R.id.liveExo)
        AppHost.idleUntil {
            view.player?.playbackState == Player.STATE_READY &&
                StubServers.log().any { it.host == CatalogStub.TV && it.path.endsWith(".ts") && it.status == 200 }
        }
        val paths = StubServers.log().filter { it.host == CatalogStub.TV && it.status == 200 }.map { it.path }
        // The channel's own playlist was served, not only some segment.
        assertTrue(paths.any { it == "/live/$channel/index.m3u8" })
        assertEquals(CatalogStub.liveUrl(channel), view.player!!.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(title, live.findViewById<TextView>(R.id.liveTitle).text.toString())
        // Ready with data buffered; Robolectric renders no frame, so the verdict is a black surface.
        assertEquals(LiveDiag.SURFACE_BLACK, live.findViewById<TextView>(R.id.liveDiag).text.toString())
    }
}
