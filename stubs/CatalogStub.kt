// Stand-in for the catalogue server (CatalogHost.host(), www. and altHost()), the hoster pages its
// sources point at and the HLS hosts, used by tests and the start command. Each reply is computed from
// the request: sources from the item's type/ids/episode, resolve rounds from the page the app fetched,
// the IPTV list filtered and paged by search/filter/cursor, pages and playlists from the path.
package app.ixvolor.stubs

import app.ixvolor.catalog.CatalogHost
import app.ixvolor.live.LiveHeaders
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

object CatalogStub {
    /** Hoster hosts: pages `/embed-KEY.html` and `/e/KEY`, film HLS `/hls/KEY/index.m3u8` (needs a hoster Referer). */
    val HOSTERS = listOf("vidoza.net", "videzz.net", "playmogo.com")
    /** Live HLS host: `/live/ID/index.m3u8`, a window of 3 segments moving one on per reload. */
    const val TV = "tv.example"
    /** Known items `type.tmdbId` -> whether their hoster pages hold a stream; other ids have no sources. */
    val ITEMS = mapOf("movie.603" to true, "series.1399" to true, "movie.550" to false)
    /** IPTV channels (id, name, group) in catalogue order, 3 to a page. */
    val CHANNELS = listOf("nord" to "Nord Eins", "sued" to "Süd Zwei", "city" to "City News", "kultur" to "Kultur Vier",
        "sport" to "Sport Fünf", "kids" to "Kids Sechs", "musik" to "Musik Sieben")
        .map { (id, n) -> Triple(id, n, mapOf("city" to "UK", "kids" to "Austria")[id] ?: "Germany") }
    /** Its live media answer 403 unless User-Agent is LiveHeaders.API_UA. */
    const val UA_ONLY = "sport"

    fun liveUrl(id: String) = "https://$TV/live/$id/index.m3u8"

    private val tasks = ConcurrentHashMap<String, String>()
    private val reloads = ConcurrentHashMap<String, AtomicInteger>()
    private val taskSeq = AtomicInteger()
    fun reset() { tasks.clear(); reloads.clear() }

    private val segs by lazy {
        val dir = listOfNotNull(System.getProperty("basedir"), System.getProperty("user.dir"))
            .map { File(it, "stubs/media") }.firstOrNull { it.isDirectory } ?: error("stubs/media not found")
        (0..2).map { File(dir, "seg$it.ts").readBytes() }
    }

    fun handle(r: Req): Res {
        val play = CatalogHost.iptvPlayPath()
        return when {
            r.host in HOSTERS -> hoster(r)
            r.host == TV -> live(r)
            r.path == "/mediaurl-source.json" -> sources(r.json())
            r.path == "/mediaurl-resolve.json" -> resolve(r.json())
            r.path == "/mediaurl-catalog.json" -> catalog(r.json())
            r.path.startsWith(play) && CHANNELS.any { it.first == r.path.substring(play.length) } ->
                page("<video id=\"live\"></video><script>var src = \"${liveUrl(r.path.substring(play.length))}\";</script>")
            else -> notFound
        }
    }

    private fun page(body: String) = text("<html><body>$body</body></html>")
    private fun err(msg: String) = json(JSONObject().put("error", msg))
    private fun origin(url: String) = URI(url).let { "${it.scheme}://${it.host}" }

    /** Whether the item of a page key (`m603`, `s1399e1x2`) has a stream; null for no such item. */
    private fun item(key: String): Boolean? {
        val m = Regex("m(\\d+)|s(\\d+)e(\\d+)x(\\d+)").matchEntire(key)?.groupValues ?: return null
        return if (m[1].isNotEmpty()) ITEMS["movie.${m[1]}"] else ITEMS["series.${m[2]}"].takeIf { m[3].toInt() > 0 && m[4].toInt() > 0 }
    }

    private fun sources(j: JSONObject): Res {
        val id = j.optJSONObject("ids")?.optString("tmdb_id")
        val ep = j.optJSONObject("episode")
        val key = when (j.optString("type")) {
            "movie" -> "m$id"
            "series" -> ep?.let { "s${id}e${it.optInt("season")}x${it.optInt("episode")}" }
            else -> null
        }
        val pages = when (key?.let(::item)) {
            true -> listOf("https://vidoza.net/embed-$key.html", "https://playmogo.com/e/$key")
            false -> listOf("https://playmogo.com/e/$key")
            null -> emptyList()
        }
        val arr = JSONArray()
        pages.forEachIndexed { i, url ->
            arr.put(JSONObject().put("type", "url").put("url", url).put("name", URI(url).host.substringBefore('.').replaceFirstChar { it.uppercase() })
                .put("languages", JSONArray().put(if (i == 0) "de" else "en")).put("tag", if (i == 0) "1080p" else "720p"))
        }
        return json(JSONObject().put("sources", arr))
    }

    /** Round 1: a fetch task for the page URL. Round 2 (taskResponse): the stream in the fetched page text. */
    private fun resolve(j: JSONObject): Res {
        if (j.optString("kind") == "taskResponse") {
            val page = tasks.remove(j.optString("id")) ?: return err("Unbekannte Aufgabe")
            val d = j.optJSONObject("data") ?: JSONObject()
            val status = d.optInt("status")
            if (status !in 200..299) return err("Seite nicht erreichbar (HTTP $status)")
            val at = d.optString("url").ifBlank { page }
            val url = Regex("https://[^\\s\"'<>]+\\.m3u8").find(d.optString("text"))?.value ?: return err("Kein Stream auf der Seite")
            val stream = JSONObject().put("url", url).put("name", "HLS").put("quality", "auto")
                .put("headers", JSONObject().put("Referer", at).put("Origin", origin(at)))
            return json(JSONObject().put("streams", JSONArray().put(stream)))
        }
        val url = j.optString("url")
        if (!url.startsWith("http")) return err("Keine URL")
        val id = "t${taskSeq.incrementAndGet()}"
        tasks[id] = url
        val params = JSONObject().put("method", "GET").put("headers", JSONObject().put("Referer", origin(url) + "/"))
        return json(JSONObject().put("kind", "taskRequest").put("id", id)
            .put("data", JSONObject().put("type", "fetch").put("url", url).put("body", true).put("params", params)))
    }

    private fun catalog(j: JSONObject): Res {
        val q = j.optString("search").trim().lowercase()
        val group = j.optJSONObject("filter")?.optString("group").orEmpty()
        val all = CHANNELS.filter { (id, name, g) -> (group.isEmpty() || g.equals(group, true)) && (q in name.lowercase() || q in id) }
        val from = j.optInt("cursor", 0).coerceAtLeast(0)
        val items = JSONArray()
        for ((id, name, g) in all.drop(from).take(3)) {
            items.put(JSONObject().put("type", "iptv").put("ids", JSONObject().put("id", id)).put("url", LiveHeaders.playPageUrl(id))
                .put("name", name).put("group", g).put("stream", JSONObject().put("url", liveUrl(id))))
        }
        return json(JSONObject().put("items", items).put("nextCursor", if (from + 3 < all.size) from + 3 else JSONObject.NULL))
    }

    private fun hoster(r: Req): Res {
        Regex("/(?:e/|embed-)([a-z0-9]+)(?:\\.html)?").matchEntire(r.path)?.let { m ->
            val key = m.groupValues[1]
            return when (item(key)) {
                true -> page("<video id=\"v\"></video><script>player.setup({file: \"https://${r.host}/hls/$key/index.m3u8\"});</script>")
                false -> page("<p>Dieses Video wurde entfernt.</p>")
                null -> notFound
            }
        }
        val m = Regex("/hls/([a-z0-9]+)/(index\\.m3u8|(\\d+)\\.ts)").matchEntire(r.path)
        if (m == null || item(m.groupValues[1]) != true) return notFound
        if (HOSTERS.none { r.header("Referer").orEmpty().startsWith("https://$it/") }) return text("no referer", "text/plain", 403)
        return media(m.groupValues[3], 0, true)
    }

    private fun live(r: Req): Res {
        val m = Regex("/live/([a-z]+)/(index\\.m3u8|(\\d+)\\.ts)").matchEntire(r.path)
        val id = m?.groupValues?.get(1)
        if (CHANNELS.none { it.first == id }) return notFound
        if (id == UA_ONLY && r.header("User-Agent") != LiveHeaders.API_UA) return text("forbidden", "text/plain", 403)
        return media(m!!.groupValues[3], reloads.getOrPut(id!!) { AtomicInteger() }.let { if (m.groupValues[3].isEmpty()) it.getAndIncrement() else 0 }, false)
    }

    /** Segment [seg] (1 s MPEG-TS, cycling through the 3 files) or, if blank, a 3-segment playlist from [first]. */
    private fun media(seg: String, first: Int, vod: Boolean): Res {
        if (seg.isNotEmpty()) return Res(200, "video/mp2t", segs[seg.toInt() % 3])
        val s = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$first\n")
        s.append(if (vod) "#EXT-X-PLAYLIST-TYPE:VOD\n" else "#EXT-X-DISCONTINUITY-SEQUENCE:${(first - 1) / 3}\n")
        for (k in first until first + 3) {
            // Each new pass through the 3 files restarts their timestamps.
            if (k > 0 && k % 3 == 0) s.append("#EXT-X-DISCONTINUITY\n")
            s.append("#EXTINF:1.0,\n$k.ts\n")
        }
        if (vod) s.append("#EXT-X-ENDLIST\n")
        return text(s.toString(), "application/vnd.apple.mpegurl")
    }
}
