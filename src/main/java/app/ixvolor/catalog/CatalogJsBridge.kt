package app.ixvolor.catalog

import android.webkit.JavascriptInterface

/**
 * JavaScript bridge for the catalogue page; every call is forwarded to [Host].
 */
class CatalogJsBridge(private val host: Host) {

    interface Host {
        fun playUrl(url: String)
        fun playSources(json: String, preferredUrl: String?)
        /** Play a catalogue item by catalogue id. */
        fun playItem(itemId: String)
        /** Play a catalogue IPTV channel by catalogue id. */
        fun playLive(channelId: String)
        /** Play a site-resolved HLS manifest. */
        fun playHls(url: String)
        /**
         * Play a site-resolved direct media URL. [kind] is the site's url kind;
         * [title] labels the player item.
         */
        fun playStream(url: String, kind: String, title: String)
        /** A site player started (`true`) / stopped (`false`). */
        fun onSitePlayback(playing: Boolean)
        /** The catalogue's own player opened (`true`) / closed (`false`). */
        fun onSitePlayerOpen(open: Boolean)
        /**
         * Receives the page's URL, not a media URL.
         */
        fun playCurrent(pageUrl: String)
        /** Bring up the TV transport. */
        fun showTvChrome()
        /** The TV content is (or is no longer) scrolled to the top. */
        fun setTvAtTop(atTop: Boolean)
        fun isLocked(): Boolean
        fun isPremium(): Boolean
        /** Page media started playing. */
        fun onMediaStartedPlaying()
    }

    /** Play an arbitrary media URL natively. */
    @JavascriptInterface
    fun playUrl(url: String) { host.playUrl(url) }

    /** Play the page's resolved sources, with a preferred one first. */
    @JavascriptInterface
    fun playSources(json: String, preferredUrl: String?) {
        // preferredUrl may arrive as null from JavaScript and is passed on unchanged.
        host.playSources(json, preferredUrl)
    }

    /** Play a catalogue item by id. */
    @JavascriptInterface
    fun playItem(itemId: String) { host.playItem(itemId) }

    /** Play a catalogue IPTV channel by catalogue channel id. */
    @JavascriptInterface
    fun playLive(channelId: String) { host.playLive(channelId) }

    /** Play a site-resolved HLS manifest natively. */
    @JavascriptInterface
    fun playHls(url: String) { host.playHls(url) }

    /**
     * Play a site-resolved direct media URL natively. [kind] = site url kind;
     * [title] = player item label. Missing values are passed on as "".
     */
    @JavascriptInterface
    fun playStream(url: String, kind: String?, title: String?) {
        // JavaScript null or undefined arrives here as Kotlin null; orEmpty turns it into ""
        // because the Host takes non-null strings.
        host.playStream(url, kind.orEmpty(), title.orEmpty())
    }

    /** The site announces playback start/stop. */
    @JavascriptInterface
    fun onSitePlayback(playing: Boolean) { host.onSitePlayback(playing) }

    /** The site's player opened (true) / closed (false). */
    @JavascriptInterface
    fun onSitePlayerOpen(open: Boolean) { host.onSitePlayerOpen(open) }

    /** Play the media of the given page natively. */
    @JavascriptInterface
    fun playCurrent(pageUrl: String) { host.playCurrent(pageUrl) }

    /** Reveal the TV transport. */
    @JavascriptInterface
    fun showTvChrome() { host.showTvChrome() }

    /** Page scrolled to the top (`true`) or away from it (`false`). */
    @JavascriptInterface
    fun setTvAtTop(atTop: Boolean) { host.setTvAtTop(atTop) }

    /** True when [url] is a hoster URL. */
    @JavascriptInterface
    fun isHoster(url: String): Boolean = HosterPolicy.isHosterUrl(url)

    /**
     * Synchronous: the page receives this Boolean as the return value of the call.
     */
    @JavascriptInterface
    fun isLocked(): Boolean = host.isLocked()

    /**
     * Synchronous like isLocked; the page reads the result directly.
     */
    @JavascriptInterface
    fun isPremium(): Boolean = host.isPremium()

    /** The page's media started playing. */
    @JavascriptInterface
    fun onMediaStartedPlaying() { host.onMediaStartedPlaying() }
}
