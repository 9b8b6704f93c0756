/*
 * Calls the CatalogJsBridge that CatalogActivity registers on its WebView under the name
 * "IxvoLor", from a separate thread as page scripts do, then idles the main looper and checks the
 * outcome: the player intent the catalogue started, the paywall, or the phone chrome's visibility.
 * catalog is built lazily on first use in each test, with its start address saved first. One test
 * drives the WebViewClient directly and checks which script was evaluated on a finished page.
 */
package app.ixvolor

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import app.ixvolor.catalog.CatalogActivity
import app.ixvolor.catalog.CatalogHost
import app.ixvolor.catalog.CatalogJsBridge
import app.ixvolor.catalog.SavedSources
import app.ixvolor.player.LivePlayerActivity
import app.ixvolor.player.PlayerActivity
import app.ixvolor.stubs.StubServers
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

/** The page scripts' `IxvoLor.*` calls, made off the UI thread as on a device. */
@RunWith(RobolectricTestRunner::class)
class PageBridgeTest {

    @get:Rule val stubs = StubServers.rule

    private val app get() = RuntimeEnvironment.getApplication()
    private val catalog: Activity by lazy {
        // Saved before AppHost builds the activity.
        SavedSources.setStart(app, "https://example.org")
        AppHost.start(Intent(app, CatalogActivity::class.java))
    }

    @After
    fun closeDialogs() = ShadowDialog.getShownDialogs().forEach { it.dismiss() }

    @Test
    fun finishedPagesGetThePageScripts() {
        val web = catalog.findViewById<WebView>(R.id.catalogWeb)
        // The host's part: the WebView reports a finished catalogue page.
        shadowOf(web).webViewClient.onPageFinished(web, CatalogHost.origin() + "/")
        val guard = app.assets.open("trial-nag-guard.js").use { it.bufferedReader().readText() }
        // The script evaluated last is exactly the text of the asset.
        assertEquals(guard, shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun pageHandOffsReachTheirPlayers() {
        // playSources takes the sources as JSON array text, plus a preferred address, which is
        // null here.
        page { playSources("""[{"url":"https://streamtape.com/e/abc","name":"Streamtape"}]""", null) }
        started(PlayerActivity::class.java).let {
            assertEquals(PlayerActivity.MODE_SOURCES, it.getStringExtra(PlayerActivity.EXTRA_MODE))
            // The sources reach the player as JSON array text in EXTRA_SOURCES.
            val source = JSONArray(it.getStringExtra(PlayerActivity.EXTRA_SOURCES)).getJSONObject(0)
            assertEquals("https://streamtape.com/e/abc", source.getString("url"))
        }
        page { playItem("item-7") }
        assertEquals("item-7", started(PlayerActivity::class.java).getStringExtra(PlayerActivity.EXTRA_ITEM))
        page { playLive("42") }
        // The live player gets plain string extras: "channel", or "url" with "title".
        assertEquals("42", started(LivePlayerActivity::class.java).getStringExtra("channel"))
        page { playStream("https://cdn.example.net/live/news.m3u8", "live", "News") }
        started(LivePlayerActivity::class.java).let {
            assertEquals("https://cdn.example.net/live/news.m3u8", it.getStringExtra("url"))
            assertEquals("News", it.getStringExtra("title"))
        }
    }

    @Test
    fun sitePlaybackOnAUsedUpTrialShowsThePaywall() {
        catalog.application.asBanana().license.persistPlayRemainingMs(0)
        page { onSitePlayback(true) }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog?.isShowing == true && dialog.findViewById<View>(R.id.paywallEmail) != null)
        // With the trial used up, the paywall shows and no activity is started.
        assertNull(shadowOf(catalog).nextStartedActivity)
    }

    @Test
    fun sitePlayerOpenHidesThePhoneChromeWhenIdleAndCloseRestoresIt() {
        val chrome = listOf(R.id.urlBarInclude, R.id.nav)
        page { onSitePlayerOpen(true) }
        // Still visible after 2 s, gone by 3.5 s: the chrome hides after an idle time that falls
        // in between.
        AppHost.idle(2_000)
        chrome.forEach { assertEquals(View.VISIBLE, catalog.findViewById<View>(it).visibility) }
        AppHost.idle(1_500)
        chrome.forEach { assertEquals(View.GONE, catalog.findViewById<View>(it).visibility) }
        // Closing the site player brings the chrome back.
        page { onSitePlayerOpen(false) }
        chrome.forEach { assertEquals(View.VISIBLE, catalog.findViewById<View>(it).visibility) }
    }

    /** Runs [call] on the bridge the catalogue registered, from a page thread, then idles. */
    private fun page(call: CatalogJsBridge.() -> Unit) {
        val web = catalog.findViewById<WebView>(R.id.catalogWeb)
        // The bridge object is taken from the WebView under the same name the page scripts use.
        val bridge = shadowOf(web).getJavascriptInterface("IxvoLor") as CatalogJsBridge
        // join() waits for the call on its own thread to finish, so whatever it posted to the main
        // looper is queued before idle() runs it.
        thread { bridge.call() }.join()
        AppHost.idle()
    }

    private fun started(activity: Class<*>): Intent =
        AppHost.nextIntent(catalog).also { assertEquals(activity.name, it.component?.className) }
}
