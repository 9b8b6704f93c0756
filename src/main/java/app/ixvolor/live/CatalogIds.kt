/*
 * Holds an optional identifier for a catalog item, which is null by default.
 */
package app.ixvolor.live

data class CatalogIds(
    val id: String? = null
)
