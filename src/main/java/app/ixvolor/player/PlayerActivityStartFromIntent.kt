package app.ixvolor.player

import app.ixvolor.R
import app.ixvolor.catalog.CatalogHost
import app.ixvolor.catalog.HosterPolicy
import app.ixvolor.resolve.CatalogSource

private suspend fun PlayerActivity.startFromIntent(mode: String) {
    try {
        when (mode) {
            "sources" -> loadPackedSources()
            "hls" -> {
                nativeHls = true
                // HLS mode counts as live unless the intent sets live_flag to false.
                live = intent.getBooleanExtra("live_flag", true)
                loadUrl(intent.getStringExtra("url").orEmpty())
            }
            "live" -> loadLive(intent.getStringExtra("live").orEmpty())
            "item" -> loadItem(intent.getStringExtra("item").orEmpty())
            else -> {
                nativeHls = intent.getBooleanExtra("native_hls", false)
                // Native HLS from the default mode is always handled as live.
                if (nativeHls) live = true
                loadUrl(intent.getStringExtra("url").orEmpty())
            }
        }
    } catch (e: Exception) {
        // With no current source, the intent URL is wrapped so the fallback can still run.
        val source = currentSource ?: CatalogSource(intent.getStringExtra("url").orEmpty(), "Quelle")
        val liveOrNativeHls = live || CatalogHost.isCat(source.url) || HosterPolicy.isCatalogLivePath(source.url)
        // The guest is only opened for URLs starting with "http".
        if (!liveOrNativeHls && source.url.startsWith("http")) runOnUiThread { openInGuest(source) }
        else showStatus(e.message ?: getString(R.string.error_resolve), false, true)
    }
}
