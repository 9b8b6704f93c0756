package app.ixvolor.catalog

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Local source URLs: one **start** URL + a bookmark list. */
object SavedSources {

  /** Нормализует ввод в http(s):// url. Пусто/без хоста → null. */
  fun normalize(typed: String): String? {
    val trimmed = typed.trim()
    if (trimmed.isEmpty()) return null
    val url = when {
      trimmed.startsWith("https://", ignoreCase = true) ->
          "https://" + trimmed.substring("https://".length)
      trimmed.startsWith("http://", ignoreCase = true) ->
          "http://" + trimmed.substring("http://".length)
      else -> "https://$trimmed"
    }
    val host = url.substringAfter("://").trim()
    if (host.isEmpty() || host == "/") return null
    return url
  }

  /** The saved start URL, or null if none or not an http(s) URL. */
  fun startUrl(context: Context): String? =
      prefs(context).getString(KEY_START, null)?.takeIf { it.startsWith("http") }

  /** Sets the start URL. */
  fun setStart(context: Context, url: String) {
    // Input that does not normalize leaves the start URL and the bookmarks unchanged.
    val normalized = normalize(url) ?: return
    prefs(context).edit().putString(KEY_START, normalized).apply()
    add(context, normalized) // ensure it's also a bookmark
  }

  /** Ordered list of bookmarked URLs (no user-facing name). */
  fun bookmarks(context: Context): List<String> = entries(context).map { it.url }

  /** URL + название. `name` may be blank. */
  data class Bookmark(val url: String, val name: String = "")

  /** Полный список закладок (новые сверху); читает и старый формат-массив строк. */
  fun entries(context: Context): List<Bookmark> {
    /**
     * A missing key reads as an empty array; unparsable JSON falls to the catch and yields an
     * empty list.
     */
    val raw = prefs(context).getString(KEY_BOOKMARKS, "[]") ?: ""
    return try {
      val array = JSONArray(raw)
      val out = mutableListOf<Bookmark>()
      for (i in 0 until array.length()) {
        val obj = array.optJSONObject(i)
        // Entries are either {url, name} objects or plain URL strings from the older format;
        // anything not starting with "http" is dropped.
        val bookmark = if (obj != null) {
          val url = obj.optString("url")
          if (url.startsWith("http")) Bookmark(url = url, name = obj.optString("name")) else null
        } else {
          array.optString(i).takeIf { it.startsWith("http") }?.let { Bookmark(url = it) }
        }
        if (bookmark != null) out.add(bookmark)
      }
      // For a duplicate URL the first, newest, entry wins.
      out.distinctBy { it.url }
    } catch (_: Exception) {
      emptyList()
    }
  }

  /** Adds a bookmark on top, replacing one with the same URL; becomes the start if none is set. */
  fun add(context: Context, url: String, name: String = "") {
    val normalized = normalize(url) ?: return
    val trimmed = name.trim()
    // Re-adding an existing URL moves it to the top and replaces its name.
    val list = (listOf(Bookmark(normalized, trimmed)) + entries(context).filterNot { it.url == normalized })
    write(context, list)
    // An existing start URL is never replaced here; only setStart() changes it.
    if (startUrl(context).isNullOrBlank()) {
      prefs(context).edit().putString(KEY_START, normalized).apply()
    }
  }

  /** Удаляет закладку; если это была старт — переключается на первую оставшуюся (или никуда). */
  fun remove(context: Context, url: String) {
    // The URL is compared as given, without normalize(), so it must match the stored form exactly.
    val rest = entries(context).filterNot { it.url == url }
    write(context, rest)
    if (startUrl(context) == url) {
      // Entries are re-read after the write, so the new start is the first remaining bookmark;
      // with none left, null clears the start.
      prefs(context).edit().putString(KEY_START, entries(context).firstOrNull()?.url).apply()
    }
  }

  /** Есть ли сохранённый стартовый URL. */
  fun hasAny(context: Context): Boolean = startUrl(context)?.isNotBlank() == true

  private fun write(context: Context, list: List<Bookmark>) {
    val array = JSONArray()
    // Always written as objects, so old string entries are converted on the next write.
    list.forEach { bookmark -> array.put(JSONObject().put("url", bookmark.url).put("name", bookmark.name)) }
    prefs(context).edit().putString(KEY_BOOKMARKS, array.toString()).apply()
  }

  private fun prefs(context: Context): SharedPreferences =
      context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private const val PREFS = "banana.sources"
  private const val KEY_START = "start_url"
  private const val KEY_BOOKMARKS = "bookmarks"
}
