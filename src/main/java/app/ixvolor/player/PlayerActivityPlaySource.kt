package app.ixvolor.player

import android.util.Log

import app.ixvolor.R
import app.ixvolor.asBanana
import app.ixvolor.catalog.CatalogHost
import app.ixvolor.catalog.HosterPolicy
import app.ixvolor.resolve.CatalogSource
import app.ixvolor.resolve.ResolvedStream
import app.ixvolor.resolve.StreamUrls

/**
 * Resolve + Playback start for one catalog source.
 */
internal suspend fun PlayerActivity.playSource(source: CatalogSource, title: String?) {
    try {
        // Direct streams and native HLS play the source URL as given, with no hoster resolve.
        if (HosterPolicy.isDirectStream(source.url) || nativeHls) {
            val stream = ResolvedStream(source.url)
            lastStream = stream
            Log.i("BananaStream", "path=direct scheme=" + StreamUrls.schemeOf(stream.url))
            runOnUiThread { attachPlayer(stream, title ?: source.name) }
            return
        }
        // Live paths are never resolved through the hoster.
        if (live || HosterPolicy.isCatalogLivePath(source.url) || CatalogHost.isCat(source.url)) {
            // The throw ends in the catch below, which shows a status for live sources instead of
            // opening the guest.
            throw IllegalStateException(getString(R.string.error_resolve))
        }
        val stream = application.asBanana().media.resolveFirst(source.url)
        lastStream = stream
        Log.i("BananaStream", "path=exo scheme=" + StreamUrls.schemeOf(stream.url) + " hoster=" + StreamUrls.schemeOf(source.url))
        runOnUiThread { attachPlayer(stream, title ?: source.name) }
    } catch (e: Exception) {
        // Only sources that are not live, catalog or native HLS fall back to the guest.
        runOnUiThread {
            val liveOrNativeHls = live || CatalogHost.isCat(source.url) || nativeHls
            if (!liveOrNativeHls) openInGuest(source)
            else showStatus(e.message ?: getString(R.string.error_resolve), false, true)
        }
    }
}
