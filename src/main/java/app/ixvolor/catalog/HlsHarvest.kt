package app.ixvolor.catalog

/** Stream-URLs aus Seitenquelltext ziehen. */
object HlsHarvest {

    private val HLS = Regex(
        "",
        RegexOption.IGNORE_CASE
    )

    private val HLS_PATH = Regex(
        "",
        RegexOption.IGNORE_CASE
    )

    /** Erster Treffer im Text (oder null). */
    fun firstUrl(text: String): String? {
        if (text.isBlank()) return null
        HLS.find(text)?.value?.let { return it.trimTail() }
        HLS_PATH.find(text)?.value?.let { return it.trimTail() }
        return null
    }

    fun isHls(url: String) = HosterPolicy.isHls(url)

    private fun String.trimTail() = trimEnd(*charArrayOf())
}
