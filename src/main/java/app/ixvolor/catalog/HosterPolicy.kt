/*
 * Classifies URLs with substring and path tests and extracts channel and item ids. Hoster
 * detection matches marker names against the host and the whole URL. Live-channel detection
 * accepts a live query parameter, an IPTV play path or a "/live/slug" route. Parsing goes through
 * java.net.URI: on failure, path helpers fall back to the raw URL and query lookups return null.
 * The object keeps no mutable state.
 */
package app.ixvolor.catalog

import java.net.URI
import java.net.URLDecoder

/** Welche URLs gehören ins Overlay — welche niemals. */
object HosterPolicy {

    /** Namensteile bekannter Video-Hoster. */
    private val HOSTER_MARKERS = listOf(
        "dood", "dooodster", "doply", "byse",
        "streamtape", "watchadsontape", "mixdrop", "filemoon",
        "vidmoly", "vidoza", "streamwish", "embedwish", "vidhide", "vidguard",
        "supervideo", "playmogo", "playerd.xyz", "vidcloud.pro",
        "vidlox", "upstream.to", "vupload", "rabbitstream",
        "fembed", "femax20", "hd-stream.to", "evoload", "hexload", "hexupload",
        "vinovo", "lulustream", "vidara", "emturbovid", "turbovidhls",
        "vidsonic", "kinoger", "veev.to", "poophg", "listeamed", "bembed",
        "vidply", "myplyvid", "vide0.net", "hglink", "flaswish", "sfastwish",
        "dintezuvio"
    )

    fun isCatalogHost(urlOrHost: String) = CatalogHost.isCat(urlOrHost)

    /**
     * Fremd-Hoster anhand von Hostname oder URL erkennen.
     */
    fun isHosterUrl(url: String): Boolean {
        if (url.isBlank()) return false
        if (CatalogHost.isCat(url)) return false
        val u = url.lowercase()
        val host = CatalogHost.hostname(url)
        return HOSTER_MARKERS.any { host.contains(it) || u.contains(it) }
    }

    /**
     * Katalog-Pfad, der ein Live-Kanal sein kann.
     */
    fun isCatalogLivePath(url: String): Boolean {
        if (!CatalogHost.isCat(url)) return false
        val path = pathOnly(url).lowercase()
        // The prefix tests also accept paths like "/watchlist" or "/streams". "/live" must be
        // exact or followed by a slash, so "/lively" is rejected.
        return path == "/watch" || path.startsWith("/watch") ||
            path == "/stream" || path.startsWith("/stream") ||
            path == "/live" || path.startsWith("/live/") ||
            isIptvPlay(url)
    }

    /** HLS-Stream erkennen. */
    fun isHls(url: String): Boolean {
        val u = url.lowercase()
        // Lowercasing makes ".M3U8" match too.
        return ".m3u8" in u || "/hls/" in u || "mpegurl" in u
    }

    fun isDirectStream(url: String): Boolean {
        val u = url.lowercase()
        // ".mp4" may appear anywhere, but ".mkv" must end the URL, so "a.mkv?x=1" is not a direct
        // stream.
        return isHls(u) || ".mp4" in u || u.endsWith(".mkv")
    }

    /**
     * Fremd-Hoster-URL außerhalb des Katalogs.
     */
    fun needsHosterReferer(sourceUrl: String): Boolean =
        sourceUrl.isNotBlank() && !CatalogHost.isCat(sourceUrl) &&
            !isCatalogLivePath(sourceUrl) && !isIptvPlay(sourceUrl) &&
            isHosterUrl(sourceUrl)

    /**
     * pathOf includes the query, so the markers can also match inside query parameters.
     */
    fun isIptvPlay(url: String): Boolean =
        pathOf(url).contains(CatalogHost.iptvPlayPath()) || pathOf(url).contains("/iptv/play/")

    fun isWatchUrl(url: String): Boolean {
        val p = pathOnly(url)
        // This comparison is case-sensitive, unlike the lowercased one in isCatalogLivePath.
        return p == "/watch" || p.startsWith("/watch")
    }

    /** URL mit live-Parameter. */
    fun isWatchLive(url: String): Boolean = liveId(url) != null

    fun isLiveChannelOpen(url: String): Boolean {
        if (url.isBlank()) return false
        if (isWatchLive(url) || isIptvPlay(url)) return true
        val p = pathOnly(url).lowercase()
        // Kurz-Route /live/slug — nur mit echtem Slug, nicht nur "/live".
        return p.startsWith("/live/") && p.length > "/live/".length
    }

    /**
     * Stabiler Schlüssel zum Deduplizieren derselben Kanal-Seite.
     */
    fun livePageKey(url: String): String {
        if (url.isBlank()) return ""
        return try {
            val uri = URI(url)
            val live = query(url, "live").orEmpty()
            buildString {
                append(uri.host?.lowercase().orEmpty())
                append(uri.path ?: "/")
                if (live.isNotEmpty()) append("?live=").append(live)
            }
        } catch (e: Exception) {
            // An unparsable URL, e.g. one containing spaces, falls back to its lowercased text
            // before "?".
            url.substringBefore('?').lowercase()
        }
    }

    /**
     * Stabile Kanal-ID der Live-Seite — gleiche ID = gleicher Kanal.
     */
    fun liveChannelId(url: String): String? {
        // Priority is the live parameter, then the IPTV play id, then the last segment of a
        // "/live/" route; "/live/news/" gives "news".
        liveId(url)?.let { return it }
        iptvPlayId(url)?.let { return it }
        return pathOnly(url).trimEnd('/')
            .takeIf { it.lowercase().startsWith("/live/") && it.length > "/live/".length }
            ?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
    }

    fun iptvPlayId(url: String): String? {
        val u = pathOf(url)
        val marker = CatalogHost.iptvPlayPath()
        val idx = u.indexOf(marker)
        // Everything after the marker, with slashes trimmed, is the id; "/iptv/play/42/" gives
        // "42", and an empty rest gives null.
        if (idx >= 0) return u.substring(idx + marker.length).trim('/').takeIf { it.isNotBlank() }
        val alt = "/iptv/play/"
        val i2 = u.indexOf(alt)
        if (i2 >= 0) return u.substring(i2 + alt.length).trim('/').takeIf { it.isNotBlank() }
        return null
    }

    /** Video.js-Dateien erkennen. */
    fun isVideoJsAsset(url: String): Boolean {
        val u = url.lowercase()
        return "videojs" in u || "video.js" in u || "vjs.zencdn" in u
    }

    fun liveId(url: String): String? =
        query(url, "live")

    fun itemId(url: String): String? =
        query(url, "id")

    fun watchLink(url: String): String? =
        query(url, "link")

    fun isItemPage(url: String): Boolean {
        val p = pathOnly(url)
        return p.startsWith("/item")
    }

    /** Navigation innerhalb des Katalogs ohne Player-Seite. */
    fun isSameCatalogNav(url: String): Boolean =
        CatalogHost.isCat(url) &&
            !isWatchUrl(url) && !isIptvPlay(url)

    /**
     * Returns the decoded value of the first parameter whose raw name equals key. A parameter
     * without "=" yields an empty string.
     */
    private fun query(url: String, key: String): String? {
        val query = try {
            URI(url).rawQuery ?: return null
        } catch (_: Exception) {
            return null
        }
        return query.split("&").firstNotNullOfOrNull { param ->
            val i = param.indexOf('=')
            val k = if (i < 0) param else param.substring(0, i)
            if (k == key) {
                val v = if (i < 0) "" else param.substring(i + 1)
                URLDecoder.decode(v, "UTF-8")
            } else null
        }
    }

    private fun pathOnly(url: String): String =
        try {
            // Opaque URIs such as "mailto:x" have no path and map to "/".
            URI(url).path ?: "/"
        } catch (_: Exception) {
            url
        }

    private fun pathOf(url: String): String =
        try {
            val u = URI(url)
            val path = u.path ?: "/"
            val q = u.rawQuery
            // The path is decoded but the query is appended raw.
            if (q.isNullOrBlank()) path else "$path?$q"
        } catch (_: Exception) {
            url
        }
}
