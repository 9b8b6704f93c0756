/*
 * A live channel with id, name, stream url and optional group.
 */
package app.ixvolor.resolve

data class LiveChannel(
    val id: String,
    val name: String,
    val url: String,
    val group: String? = null,
)
