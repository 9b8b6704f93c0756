/*
 * Turns response text into org.json values and extracts playable streams or pickable sources from
 * them. parse yields the root that collectHttpsUrls or sourcesFrom then reads. collectHttpsUrls
 * visits every nested object via walk and filters with looksLikeStream, while sourcesFrom reads
 * only a top-level array, a "sources" list or a single object. string is the shared reader that
 * treats missing, JSON null and blank values alike.
 */
package app.ixvolor.resolve

import app.ixvolor.catalog.CatalogHost
import org.json.JSONArray
import org.json.JSONObject

object JsonWalk {
    /**
     * Numbers or booleans come back as trimmed text. A quoted string is unescaped by parsing it as
     * a one-element array, and malformed JSON throws from the org.json constructors.
     */
    fun parse(text: String): Any? {
        val trimmed = text.trim()
        if (trimmed.isEmpty() || trimmed == "null") return null
        return when (trimmed.first()) {
            '{' -> JSONObject(trimmed)
            '[' -> JSONArray(trimmed)
            '"' -> JSONArray("[$trimmed]").getString(0)
            else -> trimmed
        }
    }

    fun asObject(value: Any?): JSONObject? = value as? JSONObject
    fun asArray(value: Any?): JSONArray? = value as? JSONArray

    fun string(obj: JSONObject?, key: String): String? =
        if (obj?.has(key) == true && !obj.isNull(key)) obj.optString(key).takeIf { it.isNotBlank() } else null

    fun collectHttpsUrls(root: Any?): List<ResolvedStream> {
        val found = mutableListOf<ResolvedStream>()
        walk(root) { obj ->
            val url = string(obj, "url") ?: return@walk
            if (!StreamUrls.isHttpOrHttps(url)) return@walk
            if (url.contains(CatalogHost.iptvPlayPath(), ignoreCase = true)) return@walk
            if (!looksLikeStream(url, obj)) return@walk

            val headers = mutableMapOf<String, String>()
            obj.optJSONObject("headers")?.let { h ->
                h.keys().forEach { key ->
                    val value = h.optString(key)
                    if (value.isNotBlank()) headers[key] = value
                }
            }
            found.add(
                ResolvedStream(
                    url = url,
                    name = string(obj, "name") ?: string(obj, "id"),
                    headers = headers,
                    quality = string(obj, "quality") ?: string(obj, "tag"),
                ),
            )
        }
        // Duplicates keep their first hit in walk order, where a parent object comes before its
        // nested ones.
        return found.distinctBy { it.url }
    }

    fun sourcesFrom(root: Any?): List<CatalogSource> {
        val arr: JSONArray = when (root) {
            is JSONArray -> root
            is JSONObject -> when {
                // A "sources" value that is not an array yields null here, so the result is empty.
                root.has("sources") -> root.optJSONArray("sources")
                root.has("url") -> JSONArray().put(root)
                else -> null
            }
            else -> null
        } ?: return emptyList()

        val list = mutableListOf<CatalogSource>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val type = obj.optString("type")
            val url = string(obj, "url") ?: continue
            // Skips entries whose type is anything but "url", whose url lacks an http prefix in
            // any case, or that point at one excluded host.
            if ((type.isNotBlank() && type != "url") || !url.startsWith("http", true) || url.contains("://bs.to/", true)) continue

            val languages = obj.optJSONArray("languages")
            val language = when {
                languages != null && languages.length() > 0 -> languages.optString(0)
                else -> string(obj, "language")
            }
            val host = string(obj, "name")
            val label = SourceNames.label(
                host,
                string(obj, "tag"),
                language,
            ).ifBlank { if (!host.isNullOrBlank()) "" else "Quelle" }
            if (label.isBlank() || !SourceNames.usable(label)) continue

            list.add(CatalogSource(url, label, language, string(obj, "tag") ?: string(obj, "quality")))
        }
        return list
    }

    private fun looksLikeStream(url: String, obj: JSONObject): Boolean {
        val lower = url.lowercase()
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") ||
            lower.endsWith(".webp") || lower.endsWith(".gif") || "/logo" in lower
        ) return false
        if (lower.contains(".m3u8") || "/hls/" in lower || lower.endsWith(".mp4") || ".mp4?" in lower || lower.endsWith(".mkv")) return true
        return obj.has("headers") || obj.has("quality") || obj.has("format") ||
            obj.has("name") || obj.has("id")
    }

    private fun walk(node: Any?, onObject: (JSONObject) -> Unit) {
        when (node) {
            is JSONObject -> {
                onObject(node)
                node.keys().forEach { key -> walk(node.opt(key), onObject) }
            }
            is JSONArray -> for (i in 0 until node.length()) walk(node.opt(i), onObject)
        }
    }
}
