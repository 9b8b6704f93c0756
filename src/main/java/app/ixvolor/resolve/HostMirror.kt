/*
 * Rewrites video URLs onto a mirror host. The same host table decides whether guest fallback is
 * allowed, and hostname normalizes every host before lookup.
 */
package app.ixvolor.resolve

import java.net.URI
import kotlin.text.Regex

object HostMirror {
    private val PAIRS = mapOf(
        "videzz.net" to "vidoza.net",
        "vidoza.net" to "videzz.net",
        "videzz.to" to "vidoza.net",
        "vidoza.co" to "videzz.net",
        "vidoza.org" to "videzz.net",
    )

    fun alternate(url: String): String? {
        val host = hostname(url) ?: return null
        val alt = PAIRS[host] ?: return null
        return swapHost(url, host, alt)
    }

    fun allowGuestFallback(url: String): Boolean {
        val host = hostname(url) ?: return false
        return PAIRS.containsKey(host)
    }

    private fun hostname(url: String): String? {
        return try {
            val s = if (url.contains("://")) url else "https://$url"
            val host = URI(s).host?.lowercase() ?: return null
            host.removePrefix("www.")
        } catch (_: Exception) {
            null
        }
    }

    private fun swapHost(url: String, from: String, to: String): String {
        return Regex("(?i)(https?://)(www\\.)?${Regex.escape(from)}")
            .replaceFirst(url, "\$1$to")
    }
}
