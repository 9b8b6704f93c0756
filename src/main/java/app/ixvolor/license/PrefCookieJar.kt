package app.ixvolor.license

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cookie jar backed by SharedPreferences. Cookies are stored as a JSON array under [key],
 * each entry rebuilt from its Set-Cookie wire form.
 */
class PrefCookieJar(
    private val prefs: SharedPreferences,
    private val key: String = "cookies",
) : CookieJar {

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        // One cookie per (domain, path, name) slot, newest wins.
        val merged = load().toMutableMap()
        for (c in cookies) merged[slot(c)] = c
        persist(merged.values)
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        return load().values
            .filter { it.expiresAt > now || !it.persistent }
            .filter { it.matches(url) }
    }

    /** Drop every stored cookie. */
    fun clear() = prefs.edit().remove(key).apply()

    private fun load(): Map<String, Cookie> {
        val raw = prefs.getString(key, null) ?: return emptyMap()
        val arr = try {
            JSONArray(raw)
        } catch (e: Exception) {
            return emptyMap()
        }
        val out = mutableMapOf<String, Cookie>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val url = o.optString("url").toHttpUrlOrNull() ?: continue
            val cookie = Cookie.parse(url, o.optString("cookie")) ?: continue
            out[slot(cookie)] = cookie
        }
        return out
    }

    private fun persist(cookies: Collection<Cookie>) {
        val arr = JSONArray()
        for (c in cookies) {
            // Store under a request URL of the cookie's own host so it round-trips through
            // Cookie.parse().
            val url = "https://${c.domain.trimStart('.')}${c.path}".toHttpUrlOrNull() ?: continue
            arr.put(JSONObject().put("url", url.toString()).put("cookie", c.toString()))
        }
        prefs.edit().putString(key, arr.toString()).apply()
    }

    private fun slot(c: Cookie) = "${c.domain}|${c.path}|${c.name}"
}
