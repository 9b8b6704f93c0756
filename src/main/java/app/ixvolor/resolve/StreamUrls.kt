/*
 * Classifies URLs by a case-insensitive http or https prefix and ranks streams: HTTPS first, then
 * HTTP, then other schemes. Each group keeps input order, and blank or repeated URLs are dropped.
 * The pick is the first ranked .m3u8 URL, else the first ranked stream.
 */
package app.ixvolor.resolve

object StreamUrls {

    fun isHttp(url: String): Boolean = url.startsWith("http://", ignoreCase = true)

    fun isHttps(url: String): Boolean = url.startsWith("https://", ignoreCase = true)

    fun isHttpOrHttps(url: String): Boolean = isHttp(url) || isHttps(url)

    fun upgradeToHttps(url: String): String? {
        if (!isHttp(url)) return null
        return "https://" + url.substring(7)
    }

    fun schemeOf(url: String): String = when {
        isHttps(url) -> "https"
        isHttp(url) -> "http"
        else -> "other"
    }

    fun preferSecure(streams: List<ResolvedStream>): List<ResolvedStream> {
        if (streams.isEmpty()) return streams
        val out = ArrayList<ResolvedStream>(streams.size)
        val seen = HashSet<String>()
        fun add(s: ResolvedStream) {
            if (s.url.isNotBlank() && seen.add(s.url)) out.add(s)
        }
        streams.filter { isHttps(it.url) }.forEach(::add)
        streams.filter { isHttp(it.url) }.forEach(::add)
        streams.filter { !isHttpOrHttps(it.url) }.forEach(::add)
        return out
    }

    fun pickPreferred(streams: List<ResolvedStream>): ResolvedStream? {
        val ranked = preferSecure(streams)
        return ranked.firstOrNull { it.url.contains(".m3u8", ignoreCase = true) }
            ?: ranked.firstOrNull()
    }
}
