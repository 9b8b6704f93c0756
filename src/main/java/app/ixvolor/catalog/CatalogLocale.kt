package app.ixvolor.catalog

import java.net.URI
import java.util.Locale

/**
 * Single source of truth for the catalogue UI language. Every consumer below
 * derives from [locale].
 */
object CatalogLocale {

    /** The active catalogue locale: the system default, or German when it has no language. */
    fun locale(): Locale {
        val def = Locale.getDefault()
        // A locale with a blank language, such as Locale.ROOT, falls back to German so every
        // derived value has a language.
        return if (def.language.isNotBlank()) def else Locale.GERMAN
    }

    /** Lowercase language code ("de", "en", "fr", …); "de" for a blank language. */
    fun languageCode(): String =
        locale().language.lowercase().ifBlank { "de" }

    /** Region for regional spellings. */
    fun region(): String =
        locale().country.uppercase().ifBlank {
            // Used only when the locale carries no country: a bare "fr" becomes "FR" and "en"
            // becomes "US".
            when (languageCode()) {
                "de" -> "DE"
                "fr" -> "FR"
                "es" -> "ES"
                "it" -> "IT"
                "en" -> "US"
                else -> languageCode().uppercase()
            }
        }

    /** Language-region tag, e.g. "de-DE". */
    fun tag(): String = "${languageCode()}-${region()}"

    /**
     * A human-readable name of the language. Falls back to the locale's own
     * display name, or the code when that is blank.
     */
    fun displayName(): String {
        val code = languageCode()
        return when (code) {
            "de" -> "Deutsch"
            "fr" -> "Français"
            "es" -> "Español"
            "it" -> "Italiano"
            "en" -> "English"
            else -> locale().getDisplayLanguage(locale()).ifBlank { code }
        }
    }

    /** Accept-Language string for the embedded WebView's requests. */
    fun acceptLanguage(): String {
        val code = languageCode()
        val full = tag() // e.g. "de-DE"
        // Germany gives "de-DE,de;q=0.9,en;q=0.8". English omits the duplicate en entry, e.g.
        // "en-GB,en;q=0.9".
        return if (code == "en") "$full,$code;q=0.9" else "$full,$code;q=0.9,en;q=0.8"
    }

    /** (name, value) language cookie pairs for the catalogue. */
    fun cookiePairs(): List<Pair<String, String>> {
        val code = languageCode()
        val full = tag()
        // Three cookies carry the bare code; only "locale" gets the full tag.
        return listOf(
            "language" to code,
            "lang" to code,
            "locale" to full,
            "i18nextLng" to code,
        )
    }

    /** Request headers for the embedded WebView's loads (Accept-Language). */
    fun requestHeaders(): Map<String, String> = mapOf("Accept-Language" to acceptLanguage())

    /**
     * Adds `lang=<code>` to the query of a catalogue URL that has no language
     * parameter yet. Returns [url] unchanged for non-catalogue targets or on error.
     */
    fun withLangQuery(url: String): String {
        if (url.isBlank() || url == "about:blank") return url
        if (!CatalogHost.isCat(url)) return url
        return try {
            val u = URI(url)
            val q = u.rawQuery.orEmpty()
            val hasLang = q.contains("lang=") || q.contains("language=")
            if (hasLang) return url
            val newQ = if (q.isBlank()) "lang=${languageCode()}" else "$q&lang=${languageCode()}"
            // Only the query changes; it and the fragment keep their escapes, so an escaped & or =
            // stays inside its value.
            URI(u.scheme, u.authority, u.path, null, null).toString() + "?$newQ" + (u.rawFragment?.let { "#$it" } ?: "")
        } catch (e: Exception) {
            // Malformed URLs are returned untouched rather than failing the load.
            url
        }
    }
}
