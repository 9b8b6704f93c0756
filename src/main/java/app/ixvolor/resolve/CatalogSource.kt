/*
 * A pickable source: url, display label, optional language and quality.
 */
package app.ixvolor.resolve

data class CatalogSource(
    val url: String,
    val name: String,
    val language: String? = null,
    val quality: String? = null,
)
