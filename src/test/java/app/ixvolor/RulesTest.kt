/*
 * Plain JUnit checks, with no Robolectric, of the pure rules the app rests on: URL classes in
 * HosterPolicy, ids taken out of catalogue routes, the first stream found by HlsHarvest, referral
 * codes and links, and which plans MeJson counts as paid. Most checks pair an accepted input with
 * a near miss, so a loosened or tightened rule shows up.
 */
package app.ixvolor

import app.ixvolor.catalog.CatalogHost
import app.ixvolor.catalog.CatalogRoutes
import app.ixvolor.catalog.HlsHarvest
import app.ixvolor.catalog.HosterPolicy
import app.ixvolor.license.MeJson
import app.ixvolor.license.ReferralJson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The URL, referral and plan rules the jobs rest on. */
class RulesTest {

    /**
     * Taken from CatalogHost so the checks follow the configured catalogue host.
     */
    private val origin = CatalogHost.origin()

    @Test
    fun hosterPolicyClassifiesUrls() {
        assertTrue(HosterPolicy.isHls("https://cdn.example/live/master.m3u8?t=1"))
        // A path under /hls/ counts as HLS even without the .m3u8 ending, and a query after .m3u8
        // does not stop it.
        assertTrue(HosterPolicy.isHls("https://cdn.example/hls/ch1/index"))
        assertFalse(HosterPolicy.isHls("https://cdn.example/film.mp4"))
        assertTrue(HosterPolicy.isDirectStream("https://cdn.example/film.mp4"))
        assertFalse(HosterPolicy.isDirectStream("https://cdn.example/page.html"))
        assertTrue(HosterPolicy.isHosterUrl("https://vidoza.net/embed-abc.html"))
        assertFalse(HosterPolicy.isHosterUrl("https://news.example/article"))
        // The catalogue's own pages are never hosters.
        assertFalse(HosterPolicy.isHosterUrl("$origin/movies"))
        val foreign = "https://news.example/tips for www.${CatalogHost.host()}"
        // A link that only mentions the catalogue host in its text is shown unchanged.
        assertEquals(foreign, CatalogHost.displayAddress(foreign))
        assertFalse(HosterPolicy.isVideoJsAsset("https://cdn.example/app.js"))
        assertTrue(HosterPolicy.isVideoJsAsset("https://vjs.zencdn.net/video.min.js"))
    }

    @Test
    fun liveAndItemIdsComeOutOfCatalogueUrls() {
        // The id loses its trailing slash: "ard-1/" gives "ard-1".
        val play = CatalogHost.originBare() + CatalogHost.iptvPlayPath() + "ard-1/"
        assertTrue(HosterPolicy.isIptvPlay(play))
        assertEquals("ard-1", HosterPolicy.iptvPlayId(play))
        assertEquals("zdf", HosterPolicy.iptvPlayId("$origin/iptv/play/zdf"))
        assertEquals("arte", HosterPolicy.liveChannelId("$origin/live/arte/"))
        // /live/ with nothing after it gives no id.
        assertNull(HosterPolicy.liveChannelId("$origin/live/"))
        // An id with a space survives building the route and parsing it again.
        assertEquals("ch 7", HosterPolicy.liveChannelId(CatalogRoutes.watchLive("ch 7")))
        assertEquals("movie.603", HosterPolicy.itemId(CatalogRoutes.item("movie.603")))
    }

    @Test
    fun hlsHarvestFindsFirstStreamInPageAndJsonText() {
        val page = """<video src="https://cdn.example/a/index.m3u8?x=1"></video> https://cdn.example/b.m3u8"""
        // Of two stream URLs, the first wins, and its query is kept.
        assertEquals("https://cdn.example/a/index.m3u8?x=1", HlsHarvest.firstUrl(page))
        val json = JSONObject().put("url", "https://cdn.example/live/ch.m3u8").toString()
        assertEquals("https://cdn.example/live/ch.m3u8", HlsHarvest.firstUrl(json))
        // The final period of the sentence is not part of the URL.
        assertEquals("https://cdn.example/hls/ch9", HlsHarvest.firstUrl("see https://cdn.example/hls/ch9."))
        assertNull(HlsHarvest.firstUrl("no stream here https://cdn.example/page.html"))
    }

    @Test
    fun referralPinAndLinkRoundTrip() {
        // The code becomes a link under the given base, and extractRef takes it back out of the
        // link.
        val ref = ReferralJson.parse(JSONObject().put("code", "482913"), "https://app.example/")!!
        assertEquals("482913", ReferralJson.extractRef(ref.link))
        // Surrounding spaces are trimmed from a bare code.
        assertEquals("482913", ReferralJson.extractRef(" 482913 "))
        assertTrue(ReferralJson.isPin(ref.link + "/"))
        assertFalse(ReferralJson.isPin("hello"))
        // The same code under a different path is not a pin.
        assertFalse(ReferralJson.isPin("https://app.example/other/482913"))
        // A code such as "x" yields no referral at all.
        assertNull(ReferralJson.parse(JSONObject().put("code", "x"), "https://app.example"))
        // A body with ok false is rejected even though it has a valid code.
        assertNull(ReferralJson.parseBody("""{"ok":false,"code":"482913"}""", "https://app.example"))
    }

    @Test
    fun onlyPaidPlansEntitle() {
        assertTrue(MeJson.isEntitled(JSONObject().put("plan", "monthly")))
        // Plan names are matched regardless of case.
        assertTrue(MeJson.isEntitled(JSONObject().put("plan", "Yearly")))
        assertFalse(MeJson.isEntitled(JSONObject().put("plan", "trial")))
        assertFalse(MeJson.isEntitled(JSONObject().put("plan", "free")))
    }
}
