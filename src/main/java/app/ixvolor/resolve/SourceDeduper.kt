/*
 * Keeps the first source for each trimmed, case-insensitive URL and drops blank URLs. A repeated
 * non-blank name also drops a source, but its URL stays marked as seen.
 */
package app.ixvolor.resolve

object SourceDeduper {

    fun unique(list: List<CatalogSource>): List<CatalogSource> {
        val seenUrl = HashSet<String>()
        val seenName = HashSet<String>()
        val out = ArrayList<CatalogSource>()
        for (s in list) {
            val url = s.url.trim().lowercase()
            val name = s.name.trim().lowercase()
            if (url.isBlank() || !seenUrl.add(url)) continue
            if (name.isNotBlank() && !seenName.add(name)) continue
            out.add(s)
        }
        return out
    }
}
