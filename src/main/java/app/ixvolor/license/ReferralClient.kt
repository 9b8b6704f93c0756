/*
 * Posts a referral to the server and turns the answer into a Reply. assign normalizes the input
 * with ReferralJson.extractRef, builds a POST to base's /api/referral with the session attached by
 * the injected callback, and runs it synchronously; parse reads the body and takes the waiver,
 * free-month and checkout effects from MeJson.applyAssign.
 */
package app.ixvolor.license

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Session-authed referral calls. Pure OkHttp + org.json.
 */
class ReferralClient(
    private val base: String,
    private val client: OkHttpClient,
    private val userAgent: String,
    /** Attaches the session to a request. */
    private val attachSession: (Request.Builder) -> Unit,
) {

    /**
     * Result of an assign call; error is null exactly when ok is true.
     */
    data class Reply(
        val ok: Boolean,
        val attached: Boolean,
        val setupWaived: Boolean,
        val freeMonth: Boolean,
        val checkoutHint: String?,
        val error: String?,
    )

    /**
     * Attach a referral to the signed-in account. Accepts any shape [ReferralJson.extractRef]
     * understands; blocking — call off the main thread.
     */
    fun assign(ref: String): Reply {
        /**
         * Input that is neither a 4–8 digit pin nor a /r/<pin> link fails here, with no network
         * call.
         */
        val extracted = ReferralJson.extractRef(ref)
            ?: return Reply(
                ok = false, attached = false, setupWaived = false, freeMonth = false,
                checkoutHint = null, error = "Gutscheincode ungültig",
            )
        val body = JSONObject().put("ref", extracted).put("code", extracted)
        val request = Request.Builder()
            .url("${base.trimEnd('/')}/api/referral")
            .header("Accept", "application/json")
            .header("User-Agent", userAgent)
            .apply { attachSession(this) }
            .post(body.toString().toRequestBody(JSON))
            .build()
        /**
         * use closes the response; an I/O failure from execute propagates as an exception, not a
         * Reply.
         */
        client.newCall(request).execute().use { resp ->
            return parse(resp.body?.string().orEmpty(), resp.code)
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        fun parse(text: String, http: Int = 200): Reply {
            val o = try {
                JSONObject(text)
            } catch (e: Exception) {
                // A non-JSON body becomes the error text itself, or "HTTP <status>" when it is
                // blank, so an empty 502 body gives "HTTP 502".
                return Reply(false, false, false, false, null, text.ifBlank { "HTTP $http" })
            }
            val effects = MeJson.applyAssign(o)
            // A code field counts as an error only when it is not a valid pin, so an echoed
            // "12345" is not shown as an error.
            val err = o.optString("error").takeIf { it.isNotBlank() }
                ?: o.optString("code").takeIf { it.isNotBlank() && !ReferralJson.isPin(it) }
            return Reply(
                ok = o.optBoolean("ok", false),
                attached = o.optBoolean("attached", false),
                setupWaived = effects.setupWaived,
                freeMonth = effects.freeMonth,
                checkoutHint = effects.checkoutHint,
                error = if (o.optBoolean("ok", false)) null else (err ?: "Gutscheincode fehlgeschlagen."),
            )
        }
    }
}
