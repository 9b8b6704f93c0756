package app.ixvolor.catalog

import java.net.URI
import java.nio.charset.StandardCharsets

/**
 * Build identity of the embedded catalogue. The domain is stored base64 so it does
 * not sit as a plain string in the APK strings table; decoded at runtime.
 * Everything downstream derives from [host]/[origin].
 */
object CatalogHost {
    private const val HOST_B64 = "aHVodS50bw=="
    // Alternate host; recognised by isCat() so its URLs are treated as catalogue URLs.
    private const val ALT_B64 = "aHVodS5ieg=="

    /** The catalogue hostname (single source of truth). */
    fun host(): String = decode(HOST_B64)

    /** The alternate catalogue host — recognised for routing/links. */
    fun altHost(): String = decode(ALT_B64)

    /** https://www.<host> — the base every internal route uses. */
    fun origin(): String = "https://www.${host()}"

    /** https://<host> (bare, no www). */
    fun originBare(): String = "https://${host()}"

    /** True when [urlOrHost] is the catalogue host, the alternate host, or a subdomain of either. */
    fun isCat(urlOrHost: String): Boolean {
        val h = hostname(urlOrHost).removePrefix("www.")
        if (h.isEmpty()) return false
        val cat = host()
        val alt = altHost()
        // The leading dot in ".$cat" stops lookalikes such as "x$cat" from matching; only real
        // subdomains pass.
        return h == cat || h == alt || h.endsWith(".$cat") || h.endsWith(".$alt")
    }

    /** The IPTV player's path prefix; its slug is derived from the first label of [host]. */
    fun iptvPlayPath(): String = "/${host().substringBefore('.')}-iptv/play/"

    /**
     * The domain shown for a loaded URL. Anything on the catalogue's own host
     * (current or alternate) is blanked; other URLs show their domain.
     */
    fun displayDomain(url: String?): String {
        if (url.isNullOrBlank()) return ""
        if (isCat(url)) return ""
        return hostname(url).removePrefix("www.")
    }

    /**
     * What the address bar should show for a loaded URL. Same rule as
     * [displayDomain] — anything on the catalogue's own host is blanked; other
     * URLs show the full address.
     */
    fun displayAddress(url: String?): String {
        if (url.isNullOrBlank()) return ""
        if (isCat(url)) return ""
        return url
    }

    /** Hostname of a URL or bare host string, lowercased; "" if it has none. */
    fun hostname(urlOrHost: String): String {
        val s = urlOrHost.trim()
        if (s.isEmpty()) return ""
        return try {
            // A bare host gets a scheme so URI parses it as an authority rather than a path.
            val candidate = if ("://" in s) s else "https://$s"
            (URI(candidate).host ?: "").lowercase()
        } catch (e: Exception) {
            // Unparseable input has no host.
            ""
        }
    }

    /** Base64 → UTF-8 string. */
    fun decode(token: String): String = String(decodeB64(token), StandardCharsets.UTF_8)

    /** Tiny inline base64 decoder; padding, whitespace and unknown characters are skipped. */
    internal fun decodeB64(src: String): ByteArray {
        val clean = src.filterNot { it == '=' || it.isWhitespace() }
        val out = ArrayList<Byte>(clean.length)
        var buffer = 0
        var bits = 0
        for (c in clean) {
            val v = when (c) {
                in 'A'..'Z' -> c - 'A'
                in 'a'..'z' -> c - 'a' + 26
                in '0'..'9' -> c - '0' + 52
                '+' -> 62
                '/' -> 63
                else -> continue
            }
            // Each character adds 6 bits. Older bits shift out of the Int, which is harmless
            // because only the lowest bits+8 bits are ever read.
            buffer = (buffer shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                // Emits the top 8 pending bits and keeps the rest, e.g. four characters give 24
                // bits, three bytes.
                out.add(((buffer shr bits) and 0xFF).toByte())
            }
        }
        return out.toByteArray()
    }
}
