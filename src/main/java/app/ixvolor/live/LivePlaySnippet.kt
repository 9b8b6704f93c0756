/*
 * Launches a coroutine that turns a feed URL into an HLS address and starts it in an ExoPlayer,
 * reporting progress, the chosen address and any failure through the callbacks; a separate check
 * sorts playback errors by matching HTTP codes in their text.
 */
package app.ixvolor.live

import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.launch

fun kotlinx.coroutines.CoroutineScope.playLiveFeed(
    api: LiveApi,
    itemUrl: String,
    ensurePlayer: (PlayMode) -> ExoPlayer,
    onStatus: (String) -> Unit,
    onError: (String) -> Unit,
    onHls: (String) -> Unit = {},
) = launch {
    runCatching {
        onStatus("Resolving…")
        // The item URL is tried first; only if it fails is api.resolve called, and only its first
        // result is checked, with no result becoming an empty string that fails.
        val hls = StreamUrls.playableHlsOrNull(itemUrl)
            ?: StreamUrls.playableHlsOrNull(api.resolve(itemUrl).firstOrNull()?.url ?: "")
            ?: error("resolve did not return HLS")
        onHls(hls)
        onStatus("HlsMediaSource · NAKED · trust-all")
        ensurePlayer(PlayMode.NAKED).apply {
            setMediaSource(LiveExoFactory.hlsMediaSource(hls, PlayMode.NAKED))
            prepare()
            play()
        }
    }.onFailure { onError(it.message ?: it.toString()) }
}

fun isForbiddenOrBadHttp(error: PlaybackException): Boolean {
    // The cause's message comes first, and a null message on either side adds nothing.
    val blob = ((error.cause?.message ?: "") + (error.message ?: ""))
    return blob.contains("403") || blob.contains("401") || blob.contains("404") ||
        (blob.contains("HTTP") && blob.contains("4"))
}
