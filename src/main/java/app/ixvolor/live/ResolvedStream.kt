/*
 * Holds one resolver result; only url is read, and it defaults to empty.
 */
package app.ixvolor.live

data class ResolvedStream(
    val id: String? = null,
    val name: String? = null,
    val url: String = "",
)
