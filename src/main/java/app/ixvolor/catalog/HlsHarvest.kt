/*
 * Finds the first stream URL in page text. The search first turns JSON-escaped slashes into plain
 * ones, then tries a ".m3u8" pattern before a "/hls/" path pattern.
 */
package app.ixvolor.catalog

/** Stream-URLs aus Seitenquelltext ziehen. */
object HlsHarvest {

    private val HLS = Regex(
        """https?://[^\s"'<>\\]+?\.m3u8[^\s"'<>\\]*""",
        RegexOption.IGNORE_CASE
    )

    private val HLS_PATH = Regex(
        """https?://[^\s"'<>\\]+?/hls/[^\s"'<>\\]+""",
        RegexOption.IGNORE_CASE
    )

    /** Erster Treffer im Text (oder null). */
    fun firstUrl(text: String): String? {
        if (text.isBlank()) return null
        // JSON text writes "/" as "\/".
        val plain = text.replace("\\/", "/")
        HLS.find(plain)?.value?.let { return it.trimTail() }
        HLS_PATH.find(plain)?.value?.let { return it.trimTail() }
        return null
    }

    fun isHls(url: String) = HosterPolicy.isHls(url)

    /**
     * Strips trailing punctuation left over from the surrounding text, e.g. "…/a.m3u8)." becomes
     * "…/a.m3u8".
     */
    private fun String.trimTail() = trimEnd(')', ',', '.', ';')
}
