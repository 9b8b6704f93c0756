/*
 * Talks to the catalog's media-url actions over HTTP, turning item ids into sources, hoster URLs
 * into playable streams and channel ids into live entries. Every action goes through postAction,
 * which POSTs a JSON body, rejects non-2xx replies and object replies carrying an "error" key, and
 * returns whatever JSON value came back. Resolving is a loop: the resolver may answer with a
 * taskRequest, which runFetchTask performs on a separate short-timeout client and sends back as a
 * taskResponse in the next round. resolveFirst adds mirror fallback on top of that loop, and
 * applyDefaultReferer decides which Referer and Origin headers each resulting stream carries.
 */
package app.ixvolor.resolve

import app.ixvolor.catalog.CatalogHost
import app.ixvolor.catalog.CatalogLocale
import app.ixvolor.catalog.HlsHarvest
import app.ixvolor.catalog.HosterPolicy
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the catalog's `/mediaurl-*.json` actions. Fetch tasks issued by the
 * resolver are answered in-process.
 */
class MediaUrlClient(
    private val base: String = CatalogHost.origin(),
    private val defaultReferer: String = "https://playmogo.com/",
) {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Used only for action POSTs; it has per-phase timeouts but no overall call timeout.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Answers resolver fetch tasks; callTimeout caps the whole call, redirects included, at
     * FETCH_TIMEOUT_S (8 s).
     */
    private val fetchClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(FETCH_TIMEOUT_S, TimeUnit.SECONDS)
        .readTimeout(FETCH_TIMEOUT_S, TimeUnit.SECONDS)
        .writeTimeout(FETCH_TIMEOUT_S, TimeUnit.SECONDS)
        .callTimeout(FETCH_TIMEOUT_S, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /** Sources for an item id of the form `type.tmdbId[.season.episode]`, e.g. movie.603 or series.1399.1.2. */
    suspend fun sourcesForItem(itemId: String): List<CatalogSource> = withContext(Dispatchers.IO) {
        // For "series.1399.1.2", itemRequest sends type "series", tmdb_id "1399", season 1 and
        // episode 2.
        JsonWalk.sourcesFrom(postAction("source", itemRequest(itemId)))
    }

    /**
     * Runs `/mediaurl-resolve.json` rounds, answering fetch tasks in between,
     * until the resolver returns stream URLs.
     */
    suspend fun resolveUrl(url: String): List<ResolvedStream> = withContext(Dispatchers.IO) {
        // The first round sends the URL; every later round replaces this body with a taskResponse
        // that is tied to the pending task only by its id.
        var req: JSONObject = JSONObject()
            .put("language", CatalogLocale.languageCode())
            .put("region", CatalogLocale.region())
            .put("url", url)

        // Only task replies advance the counter, and any other reply ends the loop. After the
        // twelfth task is answered, the loop exits without sending that answer, and the limit
        // error is thrown.
        var round = 0
        while (round < MAX_ROUNDS) {
            val parsed = postAction("resolve", req)
            val task = asTaskRequest(parsed)
            if (task != null) {
                req = JSONObject()
                    .put("kind", "taskResponse")
                    .put("id", task.id)
                    .put("data", runFetchTask(task.data))
                round++
                continue
            }
            // Falls back to a bare http(s) string reply when the walk finds no URLs. preferSecure
            // then filters the list, and an empty result throws.
            val direct = JsonWalk.collectHttpsUrls(parsed).ifEmpty { stringUrl(parsed) }
                .let(StreamUrls::preferSecure)
                .ifEmpty { throw ResolveException("Kein abspielbarer Stream") }
            // The referer decision depends on the URL passed in, not on each stream's own URL.
            return@withContext direct.map { applyDefaultReferer(it, url) }
        }
        throw ResolveException("Resolver hat das Limit von $MAX_ROUNDS Runden erreicht")
    }

    /**
     * Tries resolve + ranked pick for [url], then each alternate hoster mirror
     * not tried yet, until one yields a preferred stream. Throws the last error
     * when none does.
     */
    suspend fun resolveFirst(url: String): ResolvedStream {
        // Catalog site URLs are not resolvable; only direct streams pass.
        if (CatalogHost.isCat(url) && !HosterPolicy.isDirectStream(url)) {
            throw ResolveException("Kein abspielbarer Stream")
        }
        // Direct streams without a hoster referer need no resolver round-trip.
        if (HosterPolicy.isDirectStream(url) && !HosterPolicy.needsHosterReferer(url)) {
            return ResolvedStream(url)
        }

        // Remembers each URL already attempted, so a mirror chain that cycles (A to B to A) stops
        // after B.
        val tried = LinkedHashSet<String>()
        var lastErr: Exception? = null
        var candidate: String? = url
        // Stops when HostMirror.alternate returns null or blank, or returns a URL already tried.
        while (!candidate.isNullOrBlank() && candidate !in tried) {
            tried += candidate
            try {
                val streams = resolveUrl(candidate)
                // A null pick becomes an exception and is recorded the same way as a resolve
                // failure, so the loop moves on to the next mirror.
                try {
                    return StreamUrls.pickPreferred(streams)
                        ?: throw ResolveException("Kein abspielbarer Stream")
                } catch (e: Exception) {
                    lastErr = e
                }
            } catch (e: Exception) {
                lastErr = e
            }
            candidate = HostMirror.alternate(candidate)
        }
        // lastErr stays null only when the loop never ran, which happens for a blank url.
        throw lastErr ?: ResolveException("Kein abspielbarer Stream")
    }

    /**
     * Finds a live IPTV entry by global channel id, paging through at most 8
     * pages of the iptv catalog listing.
     */
    suspend fun findLiveChannel(channelId: String): LiveChannel = withContext(Dispatchers.IO) {
        // org.json drops a key put with a null value, so the first page request carries no cursor.
        var cursor: Any? = null
        // Caps the search at 8 pages. If page 8 has no match but still has a nextCursor, control
        // falls through to the final throw.
        repeat(8) {
            val req = JSONObject()
                .put("language", CatalogLocale.languageCode())
                .put("region", CatalogLocale.region())
                .put("catalogId", "iptv")
                .put("id", "")
                .put("adult", false)
                .put("search", "")
                .put("sort", "trending-region")
                .put("filter", JSONObject())
                .put("cursor", cursor)
            val obj = postAction("catalog", req) as? JSONObject
                ?: throw ResolveException("Live-Katalog ungültig")
            val items = obj.optJSONArray("items")
            if (items != null) {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val id = item.optJSONObject("ids")?.optString("id").orEmpty()
                    if (id != channelId) continue
                    val primary = item.optString("url").ifBlank { item.optString("stream") }
                        .ifBlank { item.optJSONObject("stream")?.optString("url").orEmpty() }
                    val harvested = HlsHarvest.firstUrl(item.toString()).orEmpty()
                    val fromWalk = JsonWalk.collectHttpsUrls(item).map { it.url }
                    // Tries primary, then harvested, then walked URLs, and takes the first that is
                    // HLS and not a hoster page. If none qualifies, the channel is still returned
                    // with an empty url.
                    val best = (listOf(primary, harvested) + fromWalk).firstOrNull { url ->
                        HosterPolicy.isHls(url) && !HosterPolicy.isHosterUrl(url)
                    }.orEmpty()
                    return@withContext LiveChannel(
                        id = id,
                        name = item.optString("name").ifBlank { "LIVE" },
                        url = best,
                        group = item.optString("group").ifBlank { null },
                    )
                }
            }
            // isNull is true for a missing key as well as a JSON null, so the listing's last page
            // ends the search here.
            if (obj.isNull("nextCursor")) throw ResolveException("Sender nicht gefunden")
            cursor = obj.opt("nextCursor")
        }
        throw ResolveException("Sender nicht gefunden")
    }

    private fun applyDefaultReferer(stream: ResolvedStream, sourceUrl: String): ResolvedStream {
        if (!HosterPolicy.needsHosterReferer(sourceUrl)) {
            // No hoster referer wanted: drop any Referer/Origin headers.
            return stream.copy(
                headers = stream.headers.filterKeys { !it.equals("referer", true) && !it.equals("origin", true) },
            )
        }
        // Works on a copy, so the original stream's map is left untouched. Headers already
        // supplied by the resolver win, and keys are compared case-insensitively.
        val headers = LinkedHashMap(stream.headers)
        if (headers.keys.none { it.equals("referer", true) }) headers["Referer"] = sourceUrl
        val origin = originOf(sourceUrl)
        if (origin.isNotBlank() && headers.keys.none { it.equals("origin", true) }) headers["Origin"] = origin
        return stream.copy(headers = headers)
    }

    /**
     * The inline runCatching lets `return ""` leave originOf directly. A malformed URI, or one
     * without a scheme or host, yields "", and then no Origin header is added.
     */
    private fun originOf(url: String): String = runCatching {
        val uri = URI(url)
        val scheme = uri.scheme ?: return ""
        val host = uri.host ?: return ""
        "$scheme://$host"
    }.getOrDefault("")

    // ── internals ────────────────────────────────────────────────────────

    private fun itemRequest(itemId: String): JSONObject {
        // Missing or non-numeric season and episode parts become 0. Movies ignore everything after
        // the second part.
        val parts = itemId.split('.')
        val type = parts.getOrNull(0).orEmpty()
        val tmdb = parts.getOrNull(1).orEmpty()
        val json = JSONObject()
            .put("language", CatalogLocale.languageCode())
            .put("region", CatalogLocale.region())
            .put("type", type)
            .put("ids", JSONObject().put("tmdb_id", tmdb))
            .put("name", "")
        if (type == "series") {
            // Season and episode numbers travel together in the "episode" object.
            json.put(
                "episode",
                JSONObject()
                    .put("ids", JSONObject())
                    .put("season", parts.getOrNull(2)?.toIntOrNull() ?: 0)
                    .put("episode", parts.getOrNull(3)?.toIntOrNull() ?: 0),
            )
        }
        return json
    }

    /** POST action → parsed JSON (object/array/string/number/bool/null). */
    private fun postAction(action: String, body: JSONObject): Any {
        // Example: action "resolve" posts to "$base/mediaurl-resolve.json".
        val request = Request.Builder()
            .url("$base/mediaurl-$action.json")
            .header("User-Agent", USER_AGENT)
            .header("Accept", "application/json")
            .header("Accept-Language", CatalogLocale.acceptLanguage())
            .post(body.toString().toRequestBody(JSON))
            .build()
        // The body is read before the status check; `use` closes the response on every path.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ResolveException("HTTP ${response.code} ($action)")
            }
            val parsed = JsonWalk.parse(text)
            val obj = JsonWalk.asObject(parsed)
            // Any object reply with an "error" key fails the action, even a blank one, which is
            // reported as "Resolver-Fehler".
            if (obj != null && obj.has("error")) {
                throw ResolveException(obj.optString("error").ifBlank { "Resolver-Fehler" })
            }
            // A null parse result becomes JSONObject.NULL, so callers always get a non-null value.
            // resolveUrl then finds no task and no URL, and throws.
            return parsed ?: JSONObject.NULL
        }
    }

    private data class TaskReq(val id: String, val data: JSONObject)

    /**
     * A reply counts as a task only with kind "taskRequest", a non-blank id and an object "data";
     * anything else is treated as the final answer.
     */
    private fun asTaskRequest(parsed: Any): TaskReq? {
        val obj = JsonWalk.asObject(parsed) ?: return null
        if (obj.optString("kind") != "taskRequest") return null
        val id = obj.optString("id")
        val data = obj.optJSONObject("data") ?: return null
        return if (id.isBlank()) null else TaskReq(id, data)
    }

    /** Performs a resolver `fetch` task; returns the data object for a `taskResponse`. */
    private fun runFetchTask(data: JSONObject): JSONObject {
        val type = data.optString("type")
        // Other task types are answered with an error object instead of throwing, so the resolve
        // loop keeps going.
        if (type != "fetch") {
            return JSONObject().put("type", type.ifBlank { "fetch" }).put("error", "unsupported task")
        }

        val url = data.optString("url")
        val params = data.optJSONObject("params")
        val method = params?.optString("method").orEmpty().ifBlank { "GET" }
        // The body flag defaults to true; when it is false, "text" is sent empty.
        val wantBody = data.optBoolean("body", true)

        // Single request/response round — captures (code, final URL, headers, text); failures map to 408.
        fun executeFetch(builder: Request.Builder): FetchResult = try {
            // response.request.url is the final URL after redirects, not necessarily the one
            // requested.
            fetchClient.newCall(builder.build()).execute().use { response ->
                val body = if (wantBody) response.body?.string().orEmpty().take(MAX_FETCH_CHARS) else ""
                val headers = JSONObject()
                for (name in response.headers.names()) {
                    // For a repeated header, OkHttp's header(name) returns only the last value.
                    headers.put(name, response.header(name))
                }
                FetchResult(response.code, response.request.url.toString(), headers, body)
            }
        } catch (_: Exception) {
            // Timeouts, DNS errors and other failures all report 408, which falls in the 4xx range
            // and so also triggers the mirror retry below.
            FetchResult(408, "", JSONObject(), "")
        }

        fun buildRequest(target: String): Request.Builder {
            val builder = Request.Builder().url(target)
            val headers = params?.optJSONObject("headers")
            if (headers != null) {
                val keys = headers.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = headers.opt(key)
                    // For an array value, only its first element is sent.
                    val headerValue = when (value) {
                        is JSONArray -> value.optString(0)
                        else -> value?.toString().orEmpty()
                    }
                    if (key.isBlank() || headerValue.isBlank()) continue
                    builder.header(key, headerValue)
                }
            }
            val body = params?.optString("body")
            // Example: "post" becomes "POST" and gets a text/plain body. optString yields "" when
            // params has no "body", so the body is empty rather than absent.
            val m = method.uppercase()
            if (m == "GET" || m == "HEAD") {
                builder.method(m, null)
            } else {
                builder.method(m, (body ?: "").toRequestBody("text/plain; charset=utf-8".toMediaType()))
            }
            return builder
        }

        // First attempt: the URL the resolver issued.
        val first = executeFetch(buildRequest(url))

        // On a 4xx, retry once against the mirror host; its result wins unless it is a 4xx too.
        if (first.status in 400..499) {
            // Example: the first attempt gets 403 and the mirror gets 200, so the mirror's result
            // is returned. If the mirror gets 404, the original 403 is returned.
            val mirror = HostMirror.alternate(url)
            if (!mirror.isNullOrBlank()) {
                val mirrored = executeFetch(buildRequest(mirror))
                if (mirrored.status !in 400..499) return mirrored.toJson()
            }
        }

        return first.toJson()
    }

    /** Outcome of a handled fetch task, rendered as the `taskResponse` data object. */
    private fun FetchResult.toJson(): JSONObject = JSONObject()
        .put("type", "fetch")
        .put("status", status)
        .put("url", url)
        .put("headers", headers)
        .put("text", text)

    /**
     * Keeps the fields of one fetch attempt, so both attempts can be compared before either is
     * serialized.
     */
    private data class FetchResult(
        val status: Int,
        val url: String,
        val headers: JSONObject,
        val text: String,
    )

    /**
     * Accepts only a top-level JSON string that passes the http/https check, and wraps it as a
     * stream with no headers.
     */
    private fun stringUrl(parsed: Any): List<ResolvedStream> {
        val s = parsed as? String ?: return emptyList()
        if (!StreamUrls.isHttpOrHttps(s)) return emptyList()
        return listOf(ResolvedStream(s))
    }

    companion object {
        /**
         * Sent on action POSTs only. Fetch-task requests carry whatever headers the task supplies.
         */
        const val USER_AGENT = "MediaUrl/2"
        // Timeout in seconds for each fetch-task request.
        const val FETCH_TIMEOUT_S = 8L
        // Cap on the response text kept from a fetch task.
        const val MAX_FETCH_CHARS = 1_500_000
        /**
         * Upper bound on the taskRequest rounds that resolveUrl answers before giving up.
         */
        const val MAX_ROUNDS = 12
    }
}
