/*
 * Builds a display label from a name, tag and language. It strips leading arrow, dot and bar
 * marks, empties values that are only such marks or just DE around them, and joins the rest with a
 * middle dot.
 */
package app.ixvolor.resolve

object SourceNames {

    fun label(name: String?, tag: String? = null, language: String? = null): String {
        val cleanName = sanitize(name)
        val cleanTag = sanitize(tag)
        val lang = language?.trim()?.uppercase().orEmpty()
        return buildList {
            if (cleanName.isNotEmpty()) add(cleanName)
            // A tag equal to the name ignoring case is skipped, so name "Foo" with tag "foo" gives
            // just "Foo".
            if (cleanTag.isNotEmpty() && !any { it.equals(cleanTag, ignoreCase = true) }) {
                add(cleanTag)
            }
            // The language is used only when name and tag both come out empty.
            if (cleanName.isEmpty() && cleanTag.isEmpty() && lang.isNotEmpty() && lang != "DE") {
                add(lang)
            }
        }.joinToString(" · ")
    }

    fun usable(name: String): Boolean {
        val s = name.trim()
        if (s.isEmpty()) return false
        if (s == ">" || s == "·" || s == ">>" || s == "›") return false
        if (s.matches(Regex("^[>›·\\s]+$"))) return false
        if (s.matches(Regex("^[>›·\\s]*DE[>›·\\s]*$", RegexOption.IGNORE_CASE))) return false
        return true
    }

    private fun sanitize(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        val cleaned = s.trimStart('>', '›', '·', '|', ' ').trim()
        return if (usable(cleaned)) cleaned else ""
    }
}
