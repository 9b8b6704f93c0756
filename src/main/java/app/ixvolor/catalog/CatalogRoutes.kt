package app.ixvolor.catalog

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Catalogue routes. Every URL is built on [CatalogHost.origin].
 */
object CatalogRoutes {
    /**
     * Read on every access, so every route follows the current CatalogHost.origin().
     */
    private fun origin() = CatalogHost.origin()

    /**
     * These are getters, not stored values, so each read rebuilds the string.
     */
    val HOME get() = "${origin()}/"
    val MOVIES get() = "${origin()}/movies"
    val SERIES get() = "${origin()}/series"
    val LIVE get() = "${origin()}/live"
    val SEARCH get() = "${origin()}/search"

    /** Search with the trimmed query as the `q` parameter; plain search page when it is empty. */
    fun search(query: String): String {
        val q = query.trim()
        return if (q.isEmpty()) SEARCH
        else "$SEARCH?q=${URLEncoder.encode(q, StandardCharsets.UTF_8.name())}"
    }

    /** Item detail page by id. */
    fun item(id: String): String =
        "${origin()}/item?id=${URLEncoder.encode(id, StandardCharsets.UTF_8.name())}"

    /**
     * The id is form-encoded, so a space becomes "+" and "&" becomes "%26".
     */
    fun watchLive(id: String): String =
        "${origin()}/watch?live=${URLEncoder.encode(id, StandardCharsets.UTF_8.name())}"
}
