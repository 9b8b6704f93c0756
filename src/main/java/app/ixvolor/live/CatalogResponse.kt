/*
 * Wraps one page of catalog items with raw Gson feature data and an untyped next cursor.
 */
package app.ixvolor.live

import com.google.gson.JsonObject

data class CatalogResponse(
    val features: JsonObject? = null,
    val nextCursor: Any? = null,
    val items: List<CatalogItem> = emptyList()
)
