/*
 * Builds LiveTV endpoint urls from CatalogHost.originBare(). They are getters rather than stored
 * values, so each read uses the currently configured host. playPageUrl trims whitespace and
 * slashes from the channel id before appending it.
 */
package app.ixvolor.live

import app.ixvolor.catalog.CatalogHost

/** Constants for LiveTV endpoints; provider urls are derived from the configured host. */
object LiveHeaders {
    val ORIGIN: String get() = CatalogHost.originBare()
    val REFERER_LIVE: String get() = CatalogHost.originBare() + "/live"
    val CATALOG_URL: String get() = CatalogHost.originBare() + "/mediaurl-catalog.json"
    val RESOLVE_URL: String get() = CatalogHost.originBare() + "/mediaurl-resolve.json"
    /** Play-page url for a channel slug/id. */
    fun playPageUrl(channelId: String): String =
        CatalogHost.originBare() + CatalogHost.iptvPlayPath() + channelId.trim().trim('/')
    const val API_UA = "MediaHubMX/2"
    const val JSON_CONTENT_TYPE = "application/json; charset=utf-8"
}
