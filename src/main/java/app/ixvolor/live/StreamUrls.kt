/*
 * Filters URLs down to those playable as HLS: after trimming and lowercasing, the URL must look
 * like HLS and must not be a catalog-host page.
 */
package app.ixvolor.live

import app.ixvolor.catalog.CatalogHost
import java.util.Locale

object StreamUrls {

    fun looksLikeHls(url: String): Boolean {
        val l = url.trim().lowercase(Locale.ROOT)
        if (l.isBlank()) return false
        return l.contains(".m3u8") || l.contains("/hls/") || l.contains("mpegurl")
    }

    fun isCatalogOrSitePage(url: String): Boolean {
        val l = url.trim().lowercase(Locale.ROOT)
        // A catalog-host URL that looks like HLS is never treated as a page, so a .m3u8 under
        // /live still passes.
        if (CatalogHost.isCat(l) && !looksLikeHls(l)) {
            return l.contains("/live") ||
                l.contains(CatalogHost.iptvPlayPath()) ||
                l.contains("/iptv/play/") ||
                l.contains("/mediaurl-")
        }
        return false
    }

    /** Accept only HLS URLs, never catalog/site pages. */
    fun playableHlsOrNull(url: String): String? {
        val t = url.trim()
        // The returned URL is trimmed but keeps its original case.
        if (!looksLikeHls(t) || isCatalogOrSitePage(t)) return null
        return t
    }
}
