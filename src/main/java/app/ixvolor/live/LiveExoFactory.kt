/*
 * Builds ExoPlayer instances and HLS media sources whose network traffic goes through one of
 * LiveHttpClients' OkHttp clients, chosen by PlayMode. create and hlsMediaSource share the same
 * client choice, so a source built later for a player uses the same headers as the player's
 * default factory.
 */
package app.ixvolor.live

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import okhttp3.OkHttpClient

/**
 * ExoPlayer + HlsMediaSource over the shared OkHttp clients of [LiveHttpClients].
 */
@OptIn(UnstableApi::class)
object LiveExoFactory {

    /**
     * The player takes audio focus itself, pauses when headphones are unplugged, and holds a
     * network wake lock during playback.
     */
    fun create(context: Context, mode: PlayMode): ExoPlayer {
        val audio = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(hlsMediaSourceFactory(mode))
            .setAudioAttributes(audio, /* handleAudioFocus= */ true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
    }

    /**
     * Builds a ready source for one HLS address; LivePlayerActivity uses it to reload the known
     * stream after switching modes.
     */
    fun hlsMediaSource(hlsUrl: String, mode: PlayMode): HlsMediaSource =
        hlsMediaSourceFactory(mode).createMediaSource(MediaItem.fromUri(hlsUrl))

    private fun hlsMediaSourceFactory(mode: PlayMode): HlsMediaSource.Factory {
        // This when covers every PlayMode, so adding a mode will not compile until it is given a
        // client.
        val client: OkHttpClient = when (mode) {
            PlayMode.NAKED -> LiveHttpClients.nakedMediaClient
            PlayMode.ADDON_UA_FALLBACK -> LiveHttpClients.addonUaMediaClient
        }
        return HlsMediaSource.Factory(OkHttpDataSource.Factory(client))
    }
}
