/*
 * Describes one catalog entry, with a default for every property so it can be built with no
 * arguments.
 */
package app.ixvolor.live

data class CatalogItem(
    val type: String? = null,
    val ids: CatalogIds? = null,
    val url: String = "",
    val name: String = "",
    val group: String? = null,
    val logo: String? = null
)
