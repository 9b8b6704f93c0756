/*
 * A playable stream url with optional name, quality and headers.
 */
package app.ixvolor.resolve

data class ResolvedStream(
    val url: String,
    val name: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val quality: String? = null,
)
