/*
 * Keeps a single-active-session lease by posting empty JSON bodies to the start, heartbeat and end
 * paths and mapping each HTTP response to a SessionResult. Only an OK start marks the lease
 * active, and end clears it. startHeartbeat, used after a successful start, posts a main-thread
 * runnable every 50 seconds that launches a heartbeat in the caller's scope. A SESSION_TAKEN or
 * DEVICE_LIMIT reply fires onLeaseLost and stops the loop. releaseAsync stops the loop and ends an
 * active lease in the background.
 */
package app.ixvolor.license

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Single-active-session lease.
 * POST /api/session/start|heartbeat|end.
 */
class SessionClient(
    private val base: String,
    private val client: OkHttpClient,
    private val userAgent: String,
    private val deviceId: () -> String,
    private val attachSession: (Request.Builder) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var heartbeatScope: CoroutineScope? = null
    /**
     * Volatile because start and end write it on IO threads, while the main-thread runnable and
     * releaseAsync read it.
     */
    @Volatile private var leaseActive: Boolean = false
    @Volatile var onLeaseLost: ((SessionResult) -> Unit)? = null

    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            // A null scope means stopHeartbeat ran, and an inactive lease also ends the loop. Both
            // returns skip the reschedule at the bottom.
            val scope = heartbeatScope ?: return
            if (!leaseActive) return
            scope.launch {
                val r = heartbeat()
                // Only these two results count as losing the lease. SOFT_FAIL and ERROR leave the
                // loop running.
                if (r == SessionResult.SESSION_TAKEN || r == SessionResult.DEVICE_LIMIT) {
                    onLeaseLost?.invoke(r)
                    stopHeartbeat()
                }
            }
            // Reschedules without waiting for the reply. A later stopHeartbeat removes this post
            // or makes the next run return.
            handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    suspend fun start(): SessionResult {
        val r = withContext(Dispatchers.IO) {
            postSession("/api/session/start")
        }
        when (r) {
            SessionResult.OK -> leaseActive = true
            // A soft failure also leaves the lease inactive, so no heartbeat runs and releaseAsync
            // sends no end.
            SessionResult.SOFT_FAIL -> leaseActive = false
            else -> leaseActive = false
        }
        return r
    }

    suspend fun heartbeat(): SessionResult = withContext(Dispatchers.IO) {
        postSession("/api/session/heartbeat")
    }

    suspend fun end(): SessionResult = withContext(Dispatchers.IO) {
        val r = postSession("/api/session/end")
        leaseActive = false
        r
    }

    fun startHeartbeat(scope: CoroutineScope) {
        heartbeatScope = scope
        // Removing any pending post first keeps repeated calls from stacking loops. The first beat
        // comes one full interval later.
        handler.removeCallbacks(heartbeatRunnable)
        handler.postDelayed(heartbeatRunnable, HEARTBEAT_MS)
    }

    fun stopHeartbeat() {
        handler.removeCallbacks(heartbeatRunnable)
        heartbeatScope = null
    }

    fun releaseAsync(scope: CoroutineScope) {
        stopHeartbeat()
        if (!leaseActive) return
        scope.launch {
            try {
                end()
            } catch (_: Exception) {
            }
        }
    }

    private fun postSession(path: String): SessionResult {
        val url = base.trimEnd('/') + path
        val body = "{}".toRequestBody(JSON)
        val b = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", userAgent)
            .header("X-Device-Id", deviceId())
        // Runs after the fixed headers, so the lambda can add to or replace them on the same
        // builder.
        attachSession(b)
        val request = b.post(body).build()
        return try {
            // This is a blocking execute, which is why each caller runs it on Dispatchers.IO. use
            // closes the response after the body is read.
            client.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                when {
                    resp.code == 404 -> {
                        Log.i(TAG, "$path soft-fail 404")
                        SessionResult.SOFT_FAIL
                    }
                    resp.code in 200..299 -> SessionResult.OK
                    resp.code == 403 || resp.code == 409 -> parseConflict(raw, resp.code)
                    else -> {
                        Log.d(TAG, "$path http=${resp.code}")
                        SessionResult.ERROR
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception while calling or reading yields SOFT_FAIL, so a network failure never
            // reports a lost lease.
            Log.d(TAG, "$path unreachable: ${e.message}")
            SessionResult.SOFT_FAIL
        }
    }

    private fun parseConflict(raw: String, code: Int): SessionResult {
        // An empty or non-JSON body becomes an empty object, leaving the result to the status code
        // fallback.
        val json = try {
            JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
        // optString gives empty strings for missing keys, and mapNotNull drops missing nested
        // objects. The first matching token in this order wins, so {"status":"SESSION_TAKEN"} with
        // a 403 yields SESSION_TAKEN.
        val tokens = listOf(
            json.optString("code"),
            json.optString("status"),
            json.optString("error"),
            json.optJSONObject("session")?.optString("blockReason"),
            json.optJSONObject("limits")?.optString("blockReason"),
            json.optJSONObject("deviceLimit")?.optString("code")
        ).mapNotNull { it }.map { it.lowercase(Locale.ROOT) }
        val hit = tokens.firstOrNull {
            it == "device_limit" || it == "session_taken" || it == "concurrent_limit"
        }
        return when (hit) {
            "device_limit" -> SessionResult.DEVICE_LIMIT
            "session_taken", "concurrent_limit" -> SessionResult.SESSION_TAKEN
            else -> if (code == 403) SessionResult.DEVICE_LIMIT else SessionResult.SESSION_TAKEN
        }
    }

    companion object {
        private const val TAG = "BananaSession"
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val HEARTBEAT_MS = TimeUnit.SECONDS.toMillis(50)
    }
}
