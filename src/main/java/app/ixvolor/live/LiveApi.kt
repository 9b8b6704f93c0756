/*
 * Posts JSON to a catalog endpoint and a resolve endpoint, and turns the replies into catalog
 * pages and lists of streams. listChannels sends one page request and parses the reply with Gson.
 * resolve sends a sequence of posts. The server may answer one with a fetch task, which
 * runFetchTask performs on a shorter-timeout client; the result is then sent back as the next
 * payload. Stream urls found in any reply go through harvestUrls, which keeps only urls that
 * StreamUrls.playableHlsOrNull accepts and skips duplicates using a shared seen set. All calls
 * block and run on Dispatchers.IO, and a non-2xx reply to a post raises LiveHttpException.
 */
package app.ixvolor.live

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * LiveTV API — the catalog (`mediaurl-catalog.json`) + line resolver. Its calls go
 * through `LiveHttpClients.apiClient`.
 */
class LiveApi(private val gson: Gson = Gson()) {

    /**
     * Media type for post bodies; post also sets the Content-Type header explicitly from
     * LiveHeaders.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Built from the shared api client through newBuilder, but each phase and the whole call are
     * capped at 8 seconds; it is lazy, so it is built only when the first fetch task runs.
     */
    private val fetchClient: OkHttpClient by lazy {
        LiveHttpClients.apiClient.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * One catalog page. [cursor] is null for the first page, then the cursor of
     * the previous page. [germanyOnly] restricts the listing to the "Germany" group.
     */
    suspend fun listChannels(
        cursor: Any? = null,
        search: String = "",
        germanyOnly: Boolean = true,
        sort: String = "trending"
    ): CatalogResponse = withContext(Dispatchers.IO) {
        val body = JsonObject().apply {
            addProperty("language", "de")
            addProperty("region", "DE")
            addProperty("catalogId", "iptv")
            addProperty("id", "")
            addProperty("adult", false)
            addProperty("search", search)
            addProperty("sort", sort)
            add("filter", JsonObject().apply {
                // When germanyOnly is false, the filter is still sent, as an empty object.
                if (germanyOnly) addProperty("group", "Germany")
            })
            // A null cursor is sent as an explicit JSON null, a Number is truncated to a long
            // (20.0 becomes 20), and anything else is sent as its string form.
            if (cursor == null) add("cursor", null)
            else if (cursor is Number) addProperty("cursor", cursor.toLong())
            else addProperty("cursor", cursor.toString())
        }
        // A non-2xx status makes post throw LiveHttpException, which escapes this call.
        val resp = post(LiveHeaders.CATALOG_URL, gson.toJson(body))
        gson.fromJson(resp, CatalogResponse::class.java)
    }

    /**
     * Resolve provider stream urls for an item page, following the page-fetch
     * handshake:
     *
     *   · taskRequest loop (bounded to [MAX_ROUNDS] rounds: a round that gets a
     *     taskRequest answers it and posts the reply back),
     *   · tolerant harvesting of ANY response shape (single object, list, arrays,
     *     wrapped keys) plus a regex sweep for literal stream urls,
     *   · playability filter — a list response is narrowed to playable urls; if it
     *     had none of them the unfiltered list is returned.
     */
    suspend fun resolve(itemUrl: String): List<ResolvedStream> = withContext(Dispatchers.IO) {
        // Both live across all rounds; seen stops the same normalized url from being collected
        // twice.
        val collected = ArrayList<ResolvedStream>()
        val seen = HashSet<String>()

        // Payload for the first round; a taskRequest replaces it with a taskResponse for the next
        // round.
        var payload: JSONObject = JSONObject()
            .put("language", "de")
            .put("region", "DE")
            .put("url", itemUrl)

        // One post per iteration. If every round is a taskRequest, the loop ends and the empty
        // collected list is returned.
        repeat(MAX_ROUNDS) {
            val resp = post(LiveHeaders.RESOLVE_URL, payload.toString())
            val text = resp.trim()

            // 1) Best case: a list of {name,url} straight away.
            if (text.startsWith("[")) {
                val listType = object : TypeToken<List<ResolvedStream>>() {}.type
                val list: List<ResolvedStream> = gson.fromJson(resp, listType) ?: emptyList()
                // Example: of three streams only one passes, so that one is returned. If none
                // pass, all three come back unnormalized. An empty list falls through to
                // harvesting, which finds nothing, so the same payload is posted again.
                val playable = list.filter { StreamUrls.playableHlsOrNull(it.url) != null }
                if (playable.isNotEmpty()) return@withContext playable
                if (list.isNotEmpty()) return@withContext list   // surface SOMETHING (even non-playable)
                // empty list → fall through to other harvesting
            }

            // A malformed object yields null instead of throwing, so its text still reaches the
            // harvest step.
            val json = runCatching { if (text.startsWith("{")) JSONObject(text) else null }.getOrNull()

            // 2) The handshake: a taskRequest the provider script wants answered.
            if (json != null && json.optString("kind") == "taskRequest") {
                // A taskRequest without an id or a data object is not answered; it is harvested
                // like any other reply.
                val id = json.optString("id")
                val data = json.optJSONObject("data")
                if (id.isNotBlank() && data != null) {
                    val result = runFetchTask(data)
                    // The id is echoed so the server can match this reply to its request.
                    payload = JSONObject().put("kind", "taskResponse").put("id", id).put("data", result)
                    return@repeat                       // answer it, then try again
                }
            }

            // 3) Anything else: harvest whatever stream urls we can find.
            harvestUrls(text, collected, seen)
            // Returns on the first round that yields any url, so later rounds never run.
            if (collected.isNotEmpty()) return@withContext collected
        }
        // Reached only when all rounds are used without finding a url.
        collected
    }

    /** Walk a response and pull every `.m3u8` url out of it (object, list, wrapped keys, or raw scan). */
    private fun harvestUrls(
        raw: String,
        out: MutableList<ResolvedStream>,
        seen: HashSet<String>
    ) {
        // Adds only urls that playableHlsOrNull accepts, in their normalized form, and drops
        // repeats through seen.
        fun add(name: String?, url: String?) {
            val u = StreamUrls.playableHlsOrNull(url.orEmpty()) ?: return
            if (seen.add(u)) out.add(ResolvedStream(name = name, url = u))
        }
        try {
            if (raw.trim().startsWith("[")) {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                    add(it.optString("name").takeIf { s -> s.isNotBlank() }, it.optString("url"))
                }
            } else if (raw.trim().startsWith("{")) {
                val o = JSONObject(raw)
                add(o.optString("name").takeIf { s -> s.isNotBlank() }, o.optString("url"))
                // "streams" takes precedence; "urls" is read only when "streams" is absent or not
                // an array.
                val arr = o.optJSONArray("streams") ?: o.optJSONArray("urls")
                if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                    add(it.optString("name").takeIf { s -> s.isNotBlank() }, it.optString("url"))
                }
            }
        } catch (_: Exception) { /* fall through to the regex sweep */ }
        // Regex sweep (covers any shape we didn't structurally recognise).
        Regex("""https?://[^\s"'<>]+?\.m3u8[^\s"'<>]*""", RegexOption.IGNORE_CASE)
            .findAll(raw)
            .forEach { add(null, it.value.replace(Regex("""[),.;]+$"""), "")) }
    }

    /**
     * Execute the provider script's `fetch` task on this device. Returns the response
     * in the shape `{type, status, url, headers: {k: "v"}, text}`; a failed request
     * is reported as status 408.
     */
    private fun runFetchTask(data: JSONObject): JSONObject {
        val type = data.optString("type")
        // A non-fetch task is answered with an error object and no request is made.
        if (type != "fetch") {
            return JSONObject().put("type", type.ifBlank { "fetch" }).put("error", "unsupported task")
        }
        val url = data.optString("url")
        val params = data.optJSONObject("params")
        val method = params?.optString("method")?.takeIf { it.isNotBlank() } ?: "GET"
        // With body false, the reply still carries status, url and headers, but its text is empty.
        val wantBody = data.optBoolean("body", true)

        // Copy the non-blank headers; an array value contributes its first entry.
        val reqBuilder = Request.Builder().url(url)
        params?.optJSONObject("headers")?.let { h ->
            for (key in h.keys()) {
                val v = h.opt(key)
                // Example: {"Accept": ["a", "b"]} sends "Accept: a". header() replaces, so each
                // key is set once.
                val value = if (v is JSONArray) v.optString(0) else v?.toString()
                if (!key.isNullOrBlank() && !value.isNullOrBlank()) reqBuilder.header(key, value)
            }
        }
        val body = params?.optString("body")
        when {
            // OkHttp forbids a body on GET and HEAD and requires one on other methods, so those
            // always get a text/plain body, empty when none was given.
            method.equals("GET", true) || method.equals("HEAD", true) -> reqBuilder.method(method.uppercase(), null)
            else -> reqBuilder.method(
                method.uppercase(),
                (body ?: "").toRequestBody("text/plain; charset=utf-8".toMediaType())
            )
        }

        // Any failure or timeout during execution is reported as status 408 with empty fields, so
        // the resolve loop keeps going.
        return try {
            fetchClient.newCall(reqBuilder.build()).execute().use { resp ->
                val text = if (wantBody) (resp.body?.string() ?: "").take(MAX_FETCH_CHARS) else ""
                val hs = JSONObject()
                // Response.header returns the last value of a repeated header, so multi-valued
                // headers collapse to one entry.
                for (name in resp.headers.names()) hs.put(name, resp.header(name))
                // The request url taken from the response is the final url after any redirects.
                JSONObject()
                    .put("type", "fetch").put("status", resp.code).put("url", resp.request.url.toString())
                    .put("headers", hs).put("text", text)
            }
        } catch (e: Exception) {
            JSONObject().put("type", "fetch").put("status", 408).put("url", "")
                .put("headers", JSONObject()).put("text", "")
        }
    }

    /**
     * Synchronous post on the shared api client, without the 8-second caps, returning the raw body
     * text.
     */
    private fun post(url: String, jsonBody: String): String {
        val reqBody = jsonBody.toRequestBody(jsonMedia)
        val request = Request.Builder()
            .url(url).post(reqBody)
            .header("Content-Type", LiveHeaders.JSON_CONTENT_TYPE)
            .build()

        LiveHttpClients.apiClient.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            // The error body is cut to 400 characters and replaced by "(empty)" when blank.
            if (!response.isSuccessful) throw LiveHttpException(
                response.code,
                url,
                body.take(400).ifBlank { "(empty)" }
            )
            return body
        }
    }

    companion object {
        /** Cap on resolve round-trips (initial request + taskResponse replies). */
        const val MAX_ROUNDS = 12
        /** Cap on a page-fetch response body. */
        const val MAX_FETCH_CHARS = 1_500_000
    }
}
